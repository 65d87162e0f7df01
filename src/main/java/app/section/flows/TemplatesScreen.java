package app.section.flows;

import app.core.flows.FlowStructureModel;
import app.core.objects.FindResult;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;

import java.util.ArrayList;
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

/**
 * The Flows tab: browse the flow templates by folder, add, edit, rename, move and delete flows
 * and folders. Double-click opens a folder or edits a flow; the context menu has the other
 * commands.
 */
public class TemplatesScreen extends BaseMainScreenView {

	private final ListView<FlowStructureModel> listView = new ListView<>();
	private final Label pathLabel = new Label();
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
		// TODO(templates): import and export of flows

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(10, title, pathLabel, spacer, addFlowButton, addFolderButton);
		header.setAlignment(Pos.CENTER_LEFT);

		listView.setCellFactory(view -> new FlowCell());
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
		pathLabel.setText("/" + currentPath);
	}

	private void open(FlowStructureModel model) {
		if (model == null) {
			return;
		}
		if (model.isFolder()) {
			if ("..".equals(model.getName())) {
				currentPath = currentPath.contains("/") ? currentPath.substring(0, currentPath.lastIndexOf('/')) : "";
			} else {
				currentPath = currentPath.isEmpty() ? model.getName() : currentPath + "/" + model.getName();
			}
			reload();
		} else if (model.getFlow() != null) {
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
		if (TemplateManager.get().hasTemplateWithName(name)) {
			showError(Messages.getString("TemplatesScreen.name_exists"));
			return;
		}
		int id;
		do {
			id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
		} while (TemplateManager.get().hasTemplateWithId(id));
		TemplateManager.get().addAndSave(new FlowTemplate(id, name), currentPath);
		reload();
	}

	private void addFolder() {
		String name = askName(Messages.getString("TemplatesScreen.add_folder"), "");
		if (name == null) {
			return;
		}
		name = name.replace("/", "");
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
		if (name == null || name.equals(model.getName())) {
			return;
		}
		if (model.getFlow() != null) {
			if (TemplateManager.get().hasTemplateWithName(name)) {
				showError(Messages.getString("TemplatesScreen.name_exists"));
				return;
			}
			model.getFlow().setName(name);
		} else {
			name = name.replace("/", "");
			if (name.isEmpty() || TemplateManager.get().doesFolderExist(currentPath, name)) {
				showError(Messages.getString("TemplatesScreen.folder_exists"));
				return;
			}
		}
		model.setName(name);
		TemplateManager.get().save();
		reload();
	}

	private void delete(FlowStructureModel model) {
		if (model == null || "..".equals(model.getName())) {
			return;
		}
		if (model.isFolder()) {
			if (!confirm(Messages.getString("TemplatesScreen.delete_folder_confirm"))) {
				return;
			}
			TemplateManager.get().removeFolder(currentPath.isEmpty() ? model.getName() : currentPath + "/" + model.getName());
			TemplateManager.get().save();
		} else if (model.getFlow() != null) {
			int usedBy = 0;
			for (FindResult result : TemplateManager.get().findFlowReferences(model.getFlow())) {
				if (result.getFlow().getId() != model.getFlow().getId()) {
					usedBy++;
				}
			}
			String question = usedBy > 0
					? Messages.getString("TemplatesScreen.delete_flow_in_use_confirm")
					: Messages.getString("TemplatesScreen.delete_flow_confirm");
			if (!confirm(question)) {
				return;
			}
			TemplateManager.get().deleteFlowModel(model);
		}
		reload();
	}

	private void moveToFolder(FlowStructureModel model) {
		ArrayList<String> paths = new ArrayList<>();
		paths.add("/");
		collectFolderPaths(TemplateManager.get().getRoot(), "", paths);
		ChoiceDialog<String> dialog = new ChoiceDialog<>("/", paths);
		dialog.setTitle(Messages.getString("TemplatesScreen.move"));
		dialog.setHeaderText(Messages.getString("TemplatesScreen.move_to"));
		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()) {
			String destination = result.get().equals("/") ? "" : result.get().substring(1);
			if (!destination.equalsIgnoreCase(currentPath)) {
				TemplateManager.get().moveToFolder(model, currentPath, destination);
			}
			reload();
		}
	}

	private void collectFolderPaths(FlowStructureModel folder, String path, ArrayList<String> paths) {
		if (folder.getChildren() == null) {
			return;
		}
		for (FlowStructureModel child : folder.getChildren()) {
			if (child.isFolder()) {
				String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
				paths.add("/" + childPath);
				collectFolderPaths(child, childPath, paths);
			}
		}
	}

	private ContextMenu createContextMenu(FlowStructureModel model) {
		ContextMenu menu = new ContextMenu();
		if ("..".equals(model.getName())) {
			return menu;
		}
		if (model.getFlow() != null) {
			MenuItem edit = new MenuItem(Messages.getString("TemplatesScreen.edit"));
			edit.setOnAction(event -> open(model));
			MenuItem move = new MenuItem(Messages.getString("TemplatesScreen.move"));
			move.setOnAction(event -> moveToFolder(model));
			menu.getItems().addAll(edit, move);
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
		return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES;
	}

	private void showError(String message) {
		Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
		alert.setHeaderText(null);
		alert.showAndWait();
	}

	@Override
	public void updateVisuals() {
		reload();
	}

	@Override
	public void handleKeyDelete() {
		delete(listView.getSelectionModel().getSelectedItem());
	}

	/**
	 * A folder shows its name with a folder mark; a flow its name and number of actions.
	 */
	private class FlowCell extends ListCell<FlowStructureModel> {
		@Override
		protected void updateItem(FlowStructureModel item, boolean empty) {
			super.updateItem(item, empty);
			if (empty || item == null) {
				setText(null);
				setContextMenu(null);
				return;
			}
			if (item.isFolder()) {
				setText("\u25B8 " + item.getName());
			} else if (item.getFlow() != null) {
				setText(item.getName() + "  (" + item.getFlow().getFlow().size() + ")");
			}
			setContextMenu(createContextMenu(item));
		}
	}
}
