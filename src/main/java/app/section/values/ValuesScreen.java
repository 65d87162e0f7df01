/*
 * Lists the values and folders of one folder level, and lets the user move through folders and
 * change them. The current folder is a slash-separated path with no leading slash, empty for the
 * root. reload fetches that level from ValueManager, and each command that changes something calls
 * it afterwards, so the list matches the stored state. A folder entry named ".." leads one level
 * up; it is never offered a delete command and delete ignores it. Deleting first asks
 * TemplateManager about each value affected, and removes the matching runtime states from
 * StateAwarenessManager after the values are gone.
 */
package app.section.values;

import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.section.flows.TemplateManager;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Values tab: browse the values by folder, add, edit, recolour, move, import and delete
 * values and folders. Double-click opens a folder or edits a value; the context menu has the
 * other commands. A value a flow template uses is not deleted.
 */
public class ValuesScreen extends BaseMainScreenView {

	private final ListView<ValueStructureModel> listView = new ListView<>();
	private final Label pathLabel = new Label();
	/**
	 * Empty for the root; otherwise folder names joined by "/", such as "a/b".
	 */
	private String currentPath = "";

	public ValuesScreen() {
		setPadding(new Insets(16));
		setSpacing(10);
		getStyleClass().add("generalTabBackground");

		Label title = new Label(Messages.getString("ValuesScreen.title"));
		title.getStyleClass().add("panelSubTitle");
		pathLabel.setStyle("-fx-text-fill: #aaaaaa;");

		Button addValueButton = new Button(Messages.getString("ValuesScreen.add_value"));
		addValueButton.setOnAction(event -> showValueDialog(null));
		Button addFolderButton = new Button(Messages.getString("ValuesScreen.add_folder"));
		addFolderButton.setOnAction(event -> addFolder());
		Button importButton = new Button(Messages.getString("ValuesScreen.import"));
		importButton.setOnAction(event -> importValues());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(10, title, pathLabel, spacer, addValueButton, addFolderButton, importButton);
		header.setAlignment(Pos.CENTER_LEFT);

		listView.setCellFactory(view -> new ValueCell());
		// A double click with nothing selected passes null, which open ignores.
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
		listView.getItems().setAll(ValueManager.get().getFolderedStateList(currentPath));
		// The label puts back the leading slash: "a/b" is shown as "/a/b", and the root as "/".
		pathLabel.setText("/" + currentPath);
	}

	private void open(ValueStructureModel model) {
		if (model == null) {
			return;
		}
		if (model.isFolder()) {
			if ("..".equals(model.getName())) {
				// Going up drops the last segment: "a/b" becomes "a", and "a" becomes the root "".
				currentPath = currentPath.contains("/") ? currentPath.substring(0, currentPath.lastIndexOf('/')) : "";
			} else {
				// Going down appends the name: the root gives "b", and "a" gives "a/b".
				currentPath = currentPath.isEmpty() ? model.getName() : currentPath + "/" + model.getName();
			}
			reload();
		} else if (model.getStateObject() != null) {
			showValueDialog(model.getStateObject());
		}
	}

	private void addFolder() {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(Messages.getString("ValuesScreen.add_folder"));
		dialog.setHeaderText(Messages.getString("ValuesScreen.folder_name"));
		Optional<String> result = dialog.showAndWait();
		if (result.isEmpty() || result.get().isBlank()) {
			return;
		}
		// Slashes are removed so the name stays one path segment; " my/dir " becomes "mydir". An
		// empty name, ".." and an existing folder all get the same error.
		String name = result.get().trim().replace("/", "");
		if (name.isEmpty() || "..".equals(name) || ValueManager.get().doesFolderExist(currentPath, name)) {
			showError(Messages.getString("ValuesScreen.folder_exists"));
			return;
		}
		ValueManager.get().addFolder(currentPath, name);
		// addFolder alone is followed by an explicit save here.
		ValueManager.get().save();
		reload();
	}

	/**
	 * Shows the dialog to add a value (value null) or edit one.
	 */
	private void showValueDialog(Value value) {
		boolean isNew = value == null;
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle(Messages.getString(isNew ? "ValuesScreen.add_value" : "ValuesScreen.edit_value"));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		// The id field is disabled when editing, so an existing value keeps its id.
		TextField idField = new TextField(isNew ? "" : value.getId());
		idField.setDisable(!isNew);
		TextField nameField = new TextField(isNew ? "" : value.getPrettyName());
		TextField defaultField = new TextField(isNew ? "" : value.getDefaultValue());
		ComboBox<IntStringPair> typeBox = new ComboBox<>();
		IntStringPair textType = new IntStringPair(Value.TYPE_TEXT, Messages.getString("ValuesScreen.type_text"));
		IntStringPair numberType = new IntStringPair(Value.TYPE_NUMBER, Messages.getString("ValuesScreen.type_number"));
		typeBox.getItems().addAll(textType, numberType);
		// New values and non-number values start as text.
		typeBox.setValue(!isNew && value.isNumber() ? numberType : textType);
		ComboBox<String> colorBox = new ComboBox<>();
		colorBox.getItems().addAll(ValueManager.colorNames);
		// A colour not in colorValues gives indexOf -1, which max turns into the first colour.
		colorBox.getSelectionModel().select(isNew ? 0 : Math.max(0, Arrays.asList(ValueManager.colorValues).indexOf(value.getColor())));

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.addRow(0, new Label(Messages.getString("ValuesScreen.id")), idField);
		grid.addRow(1, new Label(Messages.getString("ValuesScreen.name")), nameField);
		grid.addRow(2, new Label(Messages.getString("ValuesScreen.default_value")), defaultField);
		grid.addRow(3, new Label(Messages.getString("ValuesScreen.type")), typeBox);
		grid.addRow(4, new Label(Messages.getString("ValuesScreen.color")), colorBox);
		dialog.getDialogPane().setContent(grid);

		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isEmpty() || result.get() != ButtonType.OK) {
			return;
		}
		String id = idField.getText().trim();
		// An empty display name falls back to the id.
		String name = nameField.getText().trim().isEmpty() ? id : nameField.getText().trim();
		String color = ValueManager.colorValues[colorBox.getSelectionModel().getSelectedIndex()];
		if (isNew) {
			// Only new ids are checked: they must be non-empty, must not contain "$local{", and
			// must not exist yet.
			if (id.isEmpty() || id.contains("$local{")) {
				showError(Messages.getString("ValuesScreen.id_invalid"));
				return;
			}
			if (ValueManager.get().doesIdExist(id)) {
				showError(Messages.getString("ValuesScreen.id_exists"));
				return;
			}
			// A new value is created in the folder currently shown.
			ValueManager.get().addAndSave(id, name, defaultField.getText(), color, typeBox.getValue(), currentPath);
		} else {
			ValueManager.get().updateAndSave(value.getId(), name, defaultField.getText(), typeBox.getValue());
			ValueManager.get().updateColorAndSave(value.getId(), color);
			// After an edit, the type and colour are saved by two separate calls and the dynamic
			// vars are reloaded.
			ValueManager.get().reloadDynamicVars();
		}
		reload();
	}

	private void delete(ValueStructureModel model) {
		if (model == null || "..".equals(model.getName())) {
			return;
		}
		if (model.isFolder()) {
			// The values are collected before the folder is removed, so their runtime states can
			// still be removed afterwards. A single value in use blocks the whole folder before
			// any question is asked.
			ArrayList<Value> values = model.getValuesFlatlist();
			for (Value value : values) {
				if (TemplateManager.get().isValueInUse(value)) {
					showError(Messages.getString("ValuesScreen.value_in_use"));
					return;
				}
			}
			if (!confirm(Messages.getString("ValuesScreen.delete_folder_confirm"))) {
				return;
			}
			// The folder path is built the same way open builds it.
			String path = currentPath.isEmpty() ? model.getName() : currentPath + "/" + model.getName();
			ValueManager.get().removeFolder(path);
			ValueManager.get().save();
			ValueManager.get().reloadDynamicVars();
			for (Value value : values) {
				StateAwarenessManager.getInstance().removeState(value.getId());
			}
		} else if (model.getStateObject() != null) {
			Value value = model.getStateObject();
			if (TemplateManager.get().isValueInUse(value)) {
				showError(Messages.getString("ValuesScreen.value_in_use"));
				return;
			}
			if (!confirm(Messages.getString("ValuesScreen.delete_value_confirm"))) {
				return;
			}
			// A single value is removed by id, and its runtime state is removed as well.
			ValueManager.get().removeStateById(value.getId());
			StateAwarenessManager.getInstance().removeState(value.getId());
		}
		reload();
	}

	/**
	 * Imports the values of a chosen file, a JSON array of values or one value, into the root
	 * folder. A value whose id is taken gets a number added to its id.
	 */
	private void importValues() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getString("ValuesScreen.import"));
		File file = chooser.showOpenDialog(getScene() == null ? null : getScene().getWindow());
		if (file == null) {
			return;
		}
		ArrayList<Value> values = new ArrayList<>();
		try {
			// Text starting with "[" is read as an array; anything else is read as one object and
			// wrapped in an array, so both shapes go through one loop.
			String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
			JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
			for (int i = 0; i < array.length(); i++) {
				values.add(Value.fromJsonString(array.getJSONObject(i).toString()));
			}
		} catch (IOException | JSONException e) {
			Logger.get().logError("Values", "Could not import values from " + file + ": " + e.getMessage());
			showError(Messages.getString("ValuesScreen.import_failed"));
			return;
		}
		boolean renamed = false;
		for (Value value : values) {
			// Each value is imported even after a rename; the rename notice is shown once, after
			// the list has been reloaded.
			renamed |= ValueManager.get().importCustomState(value) == ValueManager.IMPORT_RENAMED;
		}
		ValueManager.get().reloadDynamicVars();
		Logger.get().log("Values", "Imported " + values.size() + " values from " + file);
		reload();
		if (renamed) {
			showError(Messages.getString("ValuesScreen.import_renamed"));
		}
	}

	private void moveToFolder(ValueStructureModel model) {
		ArrayList<String> paths = new ArrayList<>();
		// "/" stands for the root and is the preselected choice; the folders follow depth-first as
		// "/a", "/a/b" and so on.
		paths.add("/");
		collectFolderPaths(ValueManager.get().getRoot(), "", paths);
		ChoiceDialog<String> dialog = new ChoiceDialog<>("/", paths);
		dialog.setTitle(Messages.getString("ValuesScreen.move"));
		dialog.setHeaderText(Messages.getString("ValuesScreen.move_to"));
		Optional<String> result = dialog.showAndWait();
		if (result.isPresent()) {
			// The leading slash is dropped to match the form of currentPath: "/a/b" becomes "a/b",
			// and "/" becomes "".
			String destination = result.get().equals("/") ? "" : result.get().substring(1);
			ValueManager.get().moveToFolder(model, currentPath, destination);
			reload();
		}
	}

	private void collectFolderPaths(ValueStructureModel folder, String path, ArrayList<String> paths) {
		// A model with no children list adds no paths.
		if (folder.getChildren() == null) {
			return;
		}
		for (ValueStructureModel child : folder.getChildren()) {
			if (child.isFolder()) {
				String childPath = path.isEmpty() ? child.getName() : path + "/" + child.getName();
				paths.add("/" + childPath);
				// Recursion passes the path without its leading slash; the slash is added only to
				// the entry shown.
				collectFolderPaths(child, childPath, paths);
			}
		}
	}

	private ContextMenu createContextMenu(ValueStructureModel model) {
		ContextMenu menu = new ContextMenu();
		// Only value entries get edit, colour and move; a folder gets only delete, and ".." gets
		// an empty menu.
		if (model.getStateObject() != null) {
			MenuItem edit = new MenuItem(Messages.getString("ValuesScreen.edit_value"));
			edit.setOnAction(event -> showValueDialog(model.getStateObject()));
			Menu colors = new Menu(Messages.getString("ValuesScreen.color"));
			colors.setGraphic(new ImageView(ValueManager.get().getPaletteImage()));
			for (int i = 0; i < ValueManager.colorValues.length; i++) {
				// Copied into a local so that each menu item's handler keeps its own colour.
				String color = ValueManager.colorValues[i];
				MenuItem colorItem = new MenuItem(ValueManager.colorNames[i]);
				Label swatch = new Label("  ");
				swatch.setStyle("-fx-background-color: " + color + ";");
				colorItem.setGraphic(swatch);
				colorItem.setOnAction(event -> {
					ValueManager.get().updateColorAndSave(model.getStateObject().getId(), color);
					reload();
				});
				colors.getItems().add(colorItem);
			}
			MenuItem move = new MenuItem(Messages.getString("ValuesScreen.move"));
			move.setOnAction(event -> moveToFolder(model));
			menu.getItems().addAll(edit, colors, move);
		}
		if (!"..".equals(model.getName())) {
			MenuItem delete = new MenuItem(Messages.getString("ValuesScreen.delete"));
			delete.setOnAction(event -> delete(model));
			menu.getItems().add(delete);
		}
		return menu;
	}

	private boolean confirm(String question) {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, question, ButtonType.YES, ButtonType.NO);
		alert.setHeaderText(null);
		// Closing the dialog without choosing counts as No.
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
		// The Delete key removes the selected entry, with the same checks and confirmation as the
		// menu; no selection does nothing.
		delete(listView.getSelectionModel().getSelectedItem());
	}

	/**
	 * A folder shows its name; a value shows a colour mark, its name, id and current value.
	 */
	private class ValueCell extends ListCell<ValueStructureModel> {
		@Override
		protected void updateItem(ValueStructureModel item, boolean empty) {
			super.updateItem(item, empty);
			// Cells are reused, so an empty cell must drop the text, mark and menu of its earlier
			// item.
			if (empty || item == null) {
				setText(null);
				setGraphic(null);
				setContextMenu(null);
				return;
			}
			if (item.isFolder()) {
				// Folders get a marker character before the name and no colour mark.
				setText("\u25B8 " + item.getName());
				setGraphic(null);
			} else if (item.getStateObject() != null) {
				Value value = item.getStateObject();
				Label mark = new Label("  ");
				mark.setStyle("-fx-background-color: " + value.getColor() + ";");
				StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(value.getId());
				// When no runtime state exists, or its value is null, the value's default is shown
				// instead.
				Object current = state != null && state.get() != null ? state.get() : value.getDefaultValue();
				setText(value.getPrettyName() + "  (" + value.getId() + ")  = " + current);
				setGraphic(mark);
			}
			setContextMenu(createContextMenu(item));
		}
	}
}
