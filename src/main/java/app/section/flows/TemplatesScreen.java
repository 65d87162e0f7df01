/*
 * Lists the flow templates of one folder at a time and lets the user manage flows and folders
 * through the toolbar, double-clicks and per-row context menus. TemplateManager holds the tree,
 * stores it and answers lookups. currentPath is the state all commands share: reload lists that
 * folder and shows it in pathLabel, while open, delete and moveToFolder build paths from it. Most
 * commands change the tree through TemplateManager, save and then reload. Before deleting,
 * findUses searches other flows, global events and every page button for actions that run the
 * flows being removed.
 */
package app.section.flows;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.core.api.actions.BaseAction;
import app.core.flows.FlowStructureModel;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.events.GlobalEventManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.json.JSONObject;

/**
 * The Flows tab: browse the flow templates by folder, add, edit, rename, move, export and delete
 * flows, add, rename and delete folders, import a flow. Double-click opens a folder or edits a
 * flow; the context menu has the other commands.
 */
public class TemplatesScreen extends BaseMainScreenView {

	/** Exported flows are the JSON of one flow in a file with this extension. */
	private static final String FILE_EXTENSION = ".json";

	/**
	 * Rows are folder or flow nodes; a folder node named ".." is handled as the way up.
	 */
	private final ListView<FlowStructureModel> listView = new ListView<>();
	private final Label pathLabel = new Label();
	/**
	 * Empty for the top folder, otherwise folder names joined by "/" with no leading slash, e.g.
	 * Lights/Kitchen.
	 */
	private String currentPath = "";

	public TemplatesScreen() {
		setPadding(new Insets(16));
		setSpacing(10);
		getStyleClass().add("generalTabBackground");

		Label title = new Label(Messages.getString("TemplatesScreen.title"));
		title.getStyleClass().add("panelSubTitle");
		pathLabel.setStyle("-fx-text-fill: #aaaaaa;");

		Button addFlowButton = new Button(Messages.getString("TemplatesScreen.add_flow"));
		addFlowButton.setOnAction(event -> addFlow());
		Button addFolderButton = new Button(Messages.getString("TemplatesScreen.add_folder"));
		addFolderButton.setOnAction(event -> addFolder());
		Button importButton = new Button(Messages.getString("TemplatesScreen.import"));
		importButton.setOnAction(event -> importFlow());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(10, title, pathLabel, spacer, addFlowButton, addFolderButton, importButton);
		header.setAlignment(Pos.CENTER_LEFT);

		listView.setCellFactory(view -> new FlowCell());
		// A double-click opens a folder or edits a flow; with nothing selected, open gets null and
		// returns.
		listView.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				open(listView.getSelectionModel().getSelectedItem());
			}
		});
		VBox.setVgrow(listView, Priority.ALWAYS);

		getChildren().addAll(header, listView);
		reload();
	}

	private void reload() {
		listView.getItems().setAll(TemplateManager.get().getFolderedStateList(currentPath));
		// Lights/Kitchen shows as /Lights/Kitchen, and the top folder as /.
		pathLabel.setText("/" + currentPath);
	}

	private void open(FlowStructureModel model) {
		if (model == null) {
			return;
		}
		if (model.isFolder()) {
			if ("..".equals(model.getName())) {
				// Going up drops the last segment: Lights/Kitchen becomes Lights, and Lights
				// becomes empty.
				currentPath = currentPath.contains("/") ? currentPath.substring(0, currentPath.lastIndexOf('/')) : "";
			} else {
				// Going down appends the name: from Lights, Kitchen gives Lights/Kitchen.
				currentPath = currentPath.isEmpty() ? model.getName() : currentPath + "/" + model.getName();
			}
			reload();
		} else if (model.getFlow() != null) {
			// Copies the flow's name back to its node, so a name changed in the editor shows in
			// the list, then saves the tree.
			FlowEditorStage editor = new FlowEditorStage(model.getFlow(), false, () -> {
				model.setName(model.getFlow().getName());
				TemplateManager.get().save();
				reload();
			});
			if (MainStage.ref != null) {
				editor.initOwner(MainStage.ref);
			}
			editor.show();
		}
	}

	/**
	 * Gives null for cancel or blank input, otherwise the trimmed text.
	 */
	private String askName(String title, String initial) {
		TextInputDialog dialog = new TextInputDialog(initial);
		dialog.setTitle(title);
		dialog.setHeaderText(Messages.getString("TemplatesScreen.name"));
		Optional<String> result = dialog.showAndWait();
		if (result.isEmpty() || result.get().isBlank()) {
			return null;
		}
		return result.get().trim();
	}

	private void addFlow() {
		String name = askName(Messages.getString("TemplatesScreen.add_flow"), "");
		if (name == null) {
			return;
		}
		// The name check is made without the folder, unlike folder names, which are checked within
		// currentPath.
		if (TemplateManager.get().hasTemplateWithName(name)) {
			showError(Messages.getString("TemplatesScreen.name_exists"));
			return;
		}
		// The new flow goes into the folder being viewed.
		TemplateManager.get().addAndSave(new FlowTemplate(freshId(), name), currentPath);
		reload();
	}

	private static int freshId() {
		int id;
		do {
			// Same scheme as for global events: random ids from 1 up, drawn again while a template
			// already has that id.
			id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
		} while (TemplateManager.get().hasTemplateWithId(id));
		return id;
	}

	/**
	 * Reads a flow written by export into the top folder, under a fresh id when its id is taken and
	 * with a number added to its name when the name is.
	 */
	private void importFlow() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getString("TemplatesScreen.import"));
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.getString("TemplatesScreen.file_type"), "*" + FILE_EXTENSION));
		// A cancelled chooser gives null.
		File file = chooser.showOpenDialog(getScene().getWindow());
		if (file == null) {
			return;
		}
		FlowTemplate flow;
		try {
			flow = FlowTemplate.createFromJson(new JSONObject(Files.readString(file.toPath())));
			// createFromJson gives an empty name when the key is missing, so a file without a name
			// is refused like unreadable JSON.
			if (flow.getName().isBlank()) {
				throw new IllegalArgumentException("no flow name");
			}
		} catch (Exception e) {
			Logger.get().logError("Flows", "Could not import " + file + ": " + e.getMessage());
			showError(Messages.getString("TemplatesScreen.import_failed"));
			return;
		}
		// createFromJson gives -1 for a missing id; an id of 0 or less, or one already taken, is
		// replaced by a fresh id while the name and actions are kept.
		if (flow.getId() <= 0 || TemplateManager.get().hasTemplateWithId(flow.getId())) {
			FlowTemplate renumbered = new FlowTemplate(freshId(), flow.getName());
			renumbered.getFlow().addAll(flow.getFlow());
			flow = renumbered;
		}
		// IMPORT_RENAMED tells that the name was changed; the message shows flow's name as it
		// stands after this call.
		int result = TemplateManager.get().importFlow(flow);
		TemplateManager.get().save();
		// Switches to the top folder, where imported flows go, so the new flow is visible.
		currentPath = "";
		reload();
		if (result == TemplateManager.IMPORT_RENAMED) {
			showError(Messages.getString("TemplatesScreen.import_renamed") + " " + flow.getName());
		}
	}

	private void exportFlow(FlowTemplate flow) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getString("TemplatesScreen.export"));
		chooser.setInitialFileName(flow.getName() + FILE_EXTENSION);
		File file = chooser.showSaveDialog(getScene().getWindow());
		if (file == null) {
			return;
		}
		try {
			// Written with an indent of two; importFlow reads the same JSON back through
			// createFromJson.
			Files.writeString(file.toPath(), flow.toJson().toString(2));
		} catch (Exception e) {
			Logger.get().logError("Flows", "Could not export " + flow.getName() + " to " + file + ": " + e.getMessage());
			showError(Messages.getString("TemplatesScreen.export_failed"));
		}
	}

	private void addFolder() {
		String name = askName(Messages.getString("TemplatesScreen.add_folder"), "");
		if (name == null) {
			return;
		}
		// Slashes separate path segments, so they are removed: a/b becomes ab, and / alone becomes
		// empty and is refused.
		name = name.replace("/", "");
		// ".." is refused because that name stands for the way up.
		if (name.isEmpty() || "..".equals(name) || TemplateManager.get().doesFolderExist(currentPath, name)) {
			showError(Messages.getString("TemplatesScreen.folder_exists"));
			return;
		}
		TemplateManager.get().addFolder(currentPath, name);
		TemplateManager.get().save();
		reload();
	}

	private void rename(FlowStructureModel model) {
		String name = askName(Messages.getString("TemplatesScreen.rename"), model.getName());
		// Keeping the same name does nothing.
		if (name == null || name.equals(model.getName())) {
			return;
		}
		if (model.getFlow() != null) {
			// A flow's new name is checked against all flows, as in addFlow.
			if (TemplateManager.get().hasTemplateWithName(name)) {
				showError(Messages.getString("TemplatesScreen.name_exists"));
				return;
			}
			model.getFlow().setName(name);
		} else {
			// Folder names lose their slashes as in addFolder; ".." rows never get here, since
			// their context menu is empty.
			name = name.replace("/", "");
			if (name.isEmpty() || TemplateManager.get().doesFolderExist(currentPath, name)) {
				showError(Messages.getString("TemplatesScreen.folder_exists"));
				return;
			}
		}
		// For a flow, both the flow and its node take the new name; for a folder, only the node
		// does.
		model.setName(name);
		TemplateManager.get().save();
		reload();
	}

	/**
	 * Deletes a flow, or a folder with its flows, after asking; refused with a message while a
	 * button or a flow outside it runs one of them.
	 */
	private void delete(FlowStructureModel model) {
		if (model == null || "..".equals(model.getName())) {
			return;
		}
		// Any use from outside blocks the delete, and the message lists each use on a line of its
		// own.
		ArrayList<FindResult> uses = findUses(model);
		if (!uses.isEmpty()) {
			StringBuilder message = new StringBuilder(Messages.getString("TemplatesScreen.delete_flow_in_use"));
			for (FindResult use : uses) {
				message.append("\n").append(use);
			}
			showError(message.toString());
			return;
		}
		if (model.isFolder()) {
			if (!confirm(Messages.getString("TemplatesScreen.delete_folder_confirm"))) {
				return;
			}
			// removeFolder takes the folder's full path, built from currentPath as in open.
			TemplateManager.get().removeFolder(currentPath.isEmpty() ? model.getName() : currentPath + "/" + model.getName());
			TemplateManager.get().save();
		} else if (model.getFlow() != null) {
			if (!confirm(Messages.getString("TemplatesScreen.delete_flow_confirm"))) {
				return;
			}
			// deleteFlowModel removes a single flow; no save call follows here.
			TemplateManager.get().deleteFlowModel(model);
		}
		reload();
	}

	/**
	 * @return the actions that run a flow of the node (the flow, or every flow in the folder) from
	 *         outside it: in the buttons of every page, in other flows and in global events
	 */
	static ArrayList<FindResult> findUses(FlowStructureModel model) {
		// A folder contributes the flows from getFlowsFlatlist, a flow only itself.
		ArrayList<FlowTemplate> removed = model.isFolder() ? model.getFlowsFlatlist() : new ArrayList<>(List.of(model.getFlow()));
		ArrayList<FindResult> uses = new ArrayList<>();
		for (FlowTemplate flow : removed) {
			for (FindResult result : TemplateManager.get().findFlowReferences(flow)) {
				// References from inside the removed set are skipped: if flow A runs flow B and
				// both are in the folder, the folder can still be deleted.
				if (!removed.contains(result.getFlow())) {
					uses.add(result);
				}
			}
			// Every action of every global event is checked, its leading event included.
			for (FlowTemplate event : GlobalEventManager.get().getEvents()) {
				for (BaseAction action : event.getFlow()) {
					if (runs(action, flow)) {
						uses.add(new FindResult(event, action));
					}
				}
			}
			for (TemplatePage page : PageManager.get().getPages()) {
				// Walks every grid cell of every page and checks both the button's actions and its
				// events.
				for (int x = 0; x < page.getColumns(); x++) {
					for (int y = 0; y < page.getRows(); y++) {
						TouchObject button = page.getTouchObject(x, y);
						ArrayList<BaseAction> actions = new ArrayList<>(button.getActions());
						actions.addAll(button.getEvents());
						for (BaseAction action : actions) {
							if (runs(action, flow)) {
								uses.add(new FindResult(page, new GridLocation(x, y), action));
							}
						}
					}
				}
			}
		}
		return uses;
	}

	private static boolean runs(BaseAction action, FlowTemplate flow) {
		// A use is an ExecuteFlowTemplateAction whose flow id equals the flow's id.
		return action instanceof ExecuteFlowTemplateAction && ((ExecuteFlowTemplateAction) action).getFlowId() == flow.getId();
	}

	private void moveToFolder(FlowStructureModel model) {
		ArrayList<String> paths = new ArrayList<>();
		// / stands for the top folder; the other choices are /-prefixed paths such as
		// /Lights/Kitchen.
		paths.add("/");
		collectFolderPaths(TemplateManager.get().getRoot(), "", paths);
		ChoiceDialog<String> dialog = new ChoiceDialog<>("/", paths);
		dialog.setTitle(Messages.getString("TemplatesScreen.move"));
		dialog.setHeaderText(Messages.getString("TemplatesScreen.move_to"));
		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()) {
			// Strips the leading slash so the result has currentPath's form: /Lights gives Lights,
			// / gives empty.
			String destination = result.get().equals("/") ? "" : result.get().substring(1);
			// Choosing the folder the node is already in skips the move; the comparison ignores
			// case.
			if (!destination.equalsIgnoreCase(currentPath)) {
				TemplateManager.get().moveToFolder(model, currentPath, destination);
			}
			reload();
		}
	}

	private void collectFolderPaths(FlowStructureModel folder, String path, ArrayList<String> paths) {
		// A node without children has no subfolders to add.
		if (folder.getChildren() == null) {
			return;
		}
		for (FlowStructureModel child : folder.getChildren()) {
			if (child.isFolder()) {
				// Depth first, so each folder is listed right before its subfolders.
				String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
				paths.add("/" + childPath);
				collectFolderPaths(child, childPath, paths);
			}
		}
	}

	private ContextMenu createContextMenu(FlowStructureModel model) {
		ContextMenu menu = new ContextMenu();
		// The ".." row gets an empty menu.
		if ("..".equals(model.getName())) {
			return menu;
		}
		// Only flows get edit, move and export; folders get only rename and delete.
		if (model.getFlow() != null) {
			MenuItem edit = new MenuItem(Messages.getString("TemplatesScreen.edit"));
			edit.setOnAction(event -> open(model));
			MenuItem move = new MenuItem(Messages.getString("TemplatesScreen.move"));
			move.setOnAction(event -> moveToFolder(model));
			MenuItem export = new MenuItem(Messages.getString("TemplatesScreen.export"));
			export.setOnAction(event -> exportFlow(model.getFlow()));
			menu.getItems().addAll(edit, move, export);
		}
		MenuItem rename = new MenuItem(Messages.getString("TemplatesScreen.rename"));
		rename.setOnAction(event -> rename(model));
		MenuItem delete = new MenuItem(Messages.getString("TemplatesScreen.delete"));
		delete.setOnAction(event -> delete(model));
		menu.getItems().addAll(rename, delete);
		return menu;
	}

	private boolean confirm(String question) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ButtonType.YES, ButtonType.NO);
		alert.setHeaderText(null);
		// Closing the dialog without an answer counts as No.
		return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
	}

	private void showError(String message) {
		Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
		alert.setHeaderText(null);
		// Blocks until the user dismisses it.
		alert.showAndWait();
	}

	@Override
	public void updateVisuals() {
		// Reloads the folder being viewed to show changes made elsewhere.
		reload();
	}

	@Override
	public void handleKeyDelete() {
		// A null selection or the ".." row is ignored by delete.
		delete(listView.getSelectionModel().getSelectedItem());
	}

	/**
	 * A folder shows its name with a folder mark; a flow its name and number of actions.
	 */
	private class FlowCell extends ListCell<FlowStructureModel> {
		@Override
		protected void updateItem(FlowStructureModel item, boolean empty) {
			// Must run first so the cell's own state matches the new item.
			super.updateItem(item, empty);
			if (empty || item == null) {
				// Cells are reused, so an empty one must drop the text and menu of its last item.
				setText(null);
				setContextMenu(null);
				return;
			}
			if (item.isFolder()) {
				setText("\u25B8 " + item.getName());
			} else if (item.getFlow() != null) {
				// The number is the count of actions in the flow.
				setText(item.getName() + "  (" + item.getFlow().getFlow().size() + ")");
			}
			// Rebuilt on each update, so the menu's commands act on the item now shown.
			setContextMenu(createContextMenu(item));
		}
	}
}
