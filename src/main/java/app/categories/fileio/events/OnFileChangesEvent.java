/*
 * Describes an event entry that stores one file path picked or typed by the user. doAction does
 * nothing, isEvent returns true, and isEditable returns false. The path is persisted under the
 * same KEY_FP key the write action uses and is edited in the row built by getActionLayout: a
 * leading label, a text field with a chooser button, and a trailing label. A chooser pick sets
 * both the field and filePath, saves the file's folder in the shared preference, and rechecks the
 * error label. Typing updates filePath through a listener.
 */
package app.categories.fileio.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButton;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class OnFileChangesEvent extends BaseAction {
	private static final long serialVersionUID = -3814846215217417777L;

	/**
	 * Written under KEY_TYPE by toJson and also returned by getActionType.
	 */
	public static final String TYPE = "ON_FILE_CHANGE";

	public static final String PRETTY_TYPE = "When file changes";

	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_FILE_PATH = "KEY_FP";

	/**
	 * Kept exactly as entered; unlike the write action, no state placeholder replacement is
	 * applied to it anywhere in this class.
	 */
	private String filePath = "";

	private TextFieldWithButton filePathController;

	@Override
	public void doAction(LocalStates localStates) {}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_FILE_PATH, filePath);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// A missing key leaves the path unchanged, which is an empty string for a new instance.
		if(jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Returns an empty string, so toDetailedString yields only the bracketed type label
		// followed by a space.
		return "";
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, final int overrideRadiusLeftTop, final int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// Three children in order: a label with only the top-left corner rounded, the path
		// container, and a label with only the top-right corner rounded, all sharing the same top
		// and bottom margins.
		HBox line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("OnFileChangesEvent.prefix_file"));
		//Only left corner is round
		ifPrefix.setStyle(
		    "-fx-background-color: " + color + ";" +
			"-fx-background-radius: 10 0 0 0;" +
			"-fx-pref-height: 36px;" +
			"-fx-padding: 0 0 0 20;" +
			"-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		//stackpane so the inner components behave like a border layout
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle(
		    "-fx-background-color: " + color + ";" +
			"	-fx-pref-height: 36px;" +
			"-fx-padding: 0 10 0 10;" +
			"-fx-background-radius: 0 0 0 0;" +
			"-fx-text-fill: #ffffff;");

		// The path is set by a pick from the chooser or by typing in the field.
		filePathController = new TextFieldWithButton(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(
				    new FileChooser.ExtensionFilter("All files", "*.*"));

				// The chooser starts in the remembered folder only when that folder still exists
				// on disk.
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if(!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if(path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}

				File chosenFile = fileChooser.showOpenDialog(null);
				if(chosenFile != null) {
					filePathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());

					if(chosenFile.getParent() != null) {
						// Shares this preference with WriteToFileAction, so either chooser opens
						// where the other last picked a file.
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
					// The error label is rechecked after a chooser pick; typed edits reach
					// filePath only through the listener registered below.
					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");

		filePathController.setColor(colorSecond, color);
		filePathController.setText(getFilePath());
		filePathController.fit();
		// Added after the initial setText, so loading the saved path does not pass through this
		// listener; every later change to the field's text overwrites filePath.
		filePathController.getTextFieldPart().textProperty().addListener((o, oldValue, newValue) -> setFilePath(newValue));

		fileContainer.getChildren().add(filePathController);
		line.getChildren().add(fileContainer);

		Label valuePrefix = new Label(Messages.getString("OnFileChangesEvent.postfix"));
		//Only right corner is round
		valuePrefix.setStyle(
		    "-fx-background-color: " + color + ";" +
			"-fx-background-radius: 0 10 0 0;" +
			" -fx-pref-height: 36px;" +
			"-fx-padding: 0 10 0 0;" +
			"-fx-text-fill: #ffffff;");
		line.getChildren().add(valuePrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
