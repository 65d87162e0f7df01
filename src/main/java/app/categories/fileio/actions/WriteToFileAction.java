/*
 * Runs as an action that overwrites an existing file with a block of text, after replacing state
 * placeholders in both the path and the text through StateStore.formatWithStateReplacement. The
 * path and text are kept raw in two string fields. toJson and fromJsonString persist them, and the
 * editor row built by getActionLayout updates them through two text listeners. That row holds a
 * label, a path field with a chooser button, a second label and a multi-line text area, and
 * resizeHeight keeps all four the same height as the text grows. clearVisuals detaches the
 * listeners and drops the view references, after which getSizeOfActionLayout estimates the height
 * from the stored text alone.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButtonAndTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class WriteToFileAction extends BaseAction {
	private static final long serialVersionUID = -6757513436726026631L;

	/**
	 * This should always be unique (for all actions/events)! It is used to identify Action/Event by type and convert it
	 * to/from JSON.
	 */
	public static final String TYPE = "WRITE_TO_FILE";

	private static final String PRETTY_TYPE = "Write to file";

	public static final int THEME_COLOR_INDEX = 2;

	private static final int HEIGHT_MARGIN = 6;

	/**
	 * Short JSON keys for the two persisted fields; fromJsonString reads only keys that are
	 * present, so renaming one would make earlier saved JSON load that field as its current value.
	 */
	private static final String KEY_FILE_PATH = "KEY_FP";
	private static final String KEY_TEXT_VALUE = "KEY_TV";

	/**
	 * Stored raw, possibly holding state placeholders; substitution happens only when read through
	 * getFilePath or in doAction, so the saved JSON keeps the placeholder form.
	 */
	private String filePath = "";
	private String textValue = "";

	/**
	 * Set in getActionLayout and nulled in clearVisuals; getSizeOfActionLayout checks
	 * valueTextField for null to choose between a measured and an estimated height.
	 */
	private TextFieldWithButtonAndTag filePathController;
	private TextAreaWithTag valueTextField;

	private Label ifPrefix;
	private Label valuePrefix;
	private StackPane fileContainer;
	private StackPane valueContainer;

	/**
	 * The listeners are kept in fields so clearVisuals can remove the same instances it added; a
	 * new lambda at removal time would not match and the old one would stay attached.
	 */
	private ChangeListener<String> fileChangeListener = (observable, oldValue, newValue) -> handleFileChange(observable, oldValue, newValue);

	private ChangeListener<String> valueChangeListener = (observable, oldValue, newValue) -> handleValueChange(observable, oldValue, newValue);

	@Override
	public void clearVisuals() {
		// Each control is unhooked before its reference is dropped, so further edits in it no
		// longer write back into this action.
		if(valueTextField != null) {
			valueTextField.getTextAreaPart().textProperty().removeListener(valueChangeListener);
			valueTextField = null;
		}
		if(filePathController != null) {
			filePathController.getTextFieldPart().textProperty().removeListener(fileChangeListener);
			filePathController = null;
		}

		super.clearVisuals();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The path is resolved against the current local states, so a placeholder in it can target
		// a different file on each run.
		File file = new File(getFilePath(localStates));
		// Only an existing file is written; a missing one is logged and skipped, never created.
		if(file.exists()) {
			// Placeholders in the text are replaced just before writing; textValue itself stays in
			// raw form.
			String translatedData = StateStore.formatWithStateReplacement(textValue, localStates);
			try {
				// Replaces the whole file content with the text encoded as UTF-8, without
				// appending.
				FileUtils.writeStringToFile(file, translatedData, "UTF-8");
			} catch (IOException e) {
				Logger.get().logError("Actions", "File (" + getFilePath(localStates) + ") does not exist. Cannot write to file. (Error code 2)");
			}
		} else {
			Logger.get().logError("Actions", "File (" + getFilePath(localStates) + ") does not exist. Cannot write to file.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_FILE_PATH, filePath);
		jsonObject.put(KEY_TEXT_VALUE, textValue);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Absent keys leave the current values, empty strings for a new instance, so partial JSON
		// still loads.
		JSONObject jsonObject = new JSONObject(jsonString);
		if(jsonObject.has(KEY_FILE_PATH)) {
			filePath = jsonObject.getString(KEY_FILE_PATH);
		}
		if(jsonObject.has(KEY_TEXT_VALUE)) {
			textValue = jsonObject.getString(KEY_TEXT_VALUE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + filePath + " => " + textValue;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return getFilePath(null);
	}

	/**
	 * Replacement runs on every call and never changes the stored raw path.
	 */
	public String getFilePath(LocalStates localStates) {
		return StateStore.formatWithStateReplacement(filePath, localStates);
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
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
	public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, final int overrideRadiusLeftTop,
	                            final int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// Children are added left to right: file label, path container, text label, text
		// container; the first label takes the two left-corner radius overrides and the last
		// container a fixed right-side radius of 10.
		HBox line = new HBox(0);

		line.setAlignment(Pos.TOP_LEFT);

		ifPrefix = new Label(Messages.getString("WriteToFileAction.prefix_file"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " +
			overrideRadiusLeftBottom +
			";" +
			"-fx-pref-height: 36px;" +
			"-fx-padding: 11 0 0 20;" +
			"-fx-text-fill: #ffffff;");
		line.getChildren().add(ifPrefix);
		ifPrefix.setAlignment(Pos.TOP_CENTER);

		//stackpane so the inner components behave like a border layout
		fileContainer = new StackPane();
		fileContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: " + HEIGHT_MARGIN + " 10 0 10;" +
			"-fx-background-radius: 0 0 0 0;" + "-fx-text-fill: #ffffff;");
		fileContainer.setAlignment(Pos.TOP_CENTER);

		filePathController = new TextFieldWithButtonAndTag(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");

				fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("All files", "*.*"));

				// The chooser opens in the last used folder only while that folder still exists;
				// otherwise it keeps its own default.
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if(!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if(path.exists()) {
						fileChooser.setInitialDirectory(new File(lastUsedPath));
					}
				}

				File chosenFile = fileChooser.showOpenDialog(null);
				if(chosenFile != null) {
					filePathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());

					if(chosenFile.getParent() != null) {
						// The parent folder goes into the same preference that OnFileChangesEvent
						// reads, so both choosers start in the last folder used by either.
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
				}
			}
		}, "...");

		// Attached before the initial text is set, so that setText also passes through
		// handleFileChange.
		filePathController.getTextFieldPart().textProperty().addListener(fileChangeListener);

		filePathController.setColor(colorSecond, color);
		filePathController.setText(filePath);
		filePathController.fit();

		fileContainer.getChildren().add(filePathController);
		line.getChildren().add(fileContainer);

		valuePrefix = new Label(Messages.getString("WriteToFileAction.prefix_text_value"));

		valuePrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + " -fx-pref-height: 36px;" +
			"-fx-padding: 11 0 0 0;" +
			"-fx-text-fill: #ffffff;");
		line.getChildren().add(valuePrefix);
		valuePrefix.setAlignment(Pos.TOP_CENTER);

		//stackpane so the inner components behave like a border layout
		valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 10;" +
			"-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		valueTextField = new TextAreaWithTag();
		valueTextField.setColor(colorSecond, color);
		// Registered before the saved text is filled in, so loading it also triggers a resize
		// through handleValueChange.
		valueTextField.getTextAreaPart().textProperty().addListener(valueChangeListener);

		valueTextField.setText(getTextValue());
		valueTextField.setVisible(true);

		// Sizes the row to the initial text before the controls are added to their container.
		resizeHeight();

		valueContainer.getChildren().add(valueTextField);

		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	private void resizeHeight() {
		valueTextField.fit();

		// Row height is the text area's computed height plus HEIGHT_MARGIN (6) and 7; for example
		// a computed height of 23 gives 23 + 6 + 7 = 36, matching the 36px preferred height in the
		// styles.
		int height = valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + 7;

		// All four nodes get the same exact height, so the labels and containers stay aligned as
		// one strip.
		JavaFXUtils.setNodeExactHeight(ifPrefix, height);
		JavaFXUtils.setNodeExactHeight(valuePrefix, height);
		JavaFXUtils.setNodeExactHeight(fileContainer, height);
		JavaFXUtils.setNodeExactHeight(valueContainer, height);
	}

	/**
	 * Without a built layout the height is estimated from the stored text, using the same 6 + 7
	 * addition as resizeHeight so both branches give comparable values.
	 */
	public int getSizeOfActionLayout() {
		if(valueTextField == null) {
			return TextAreaWithTag.getApproximationOfHeight(getTextValue()) + HEIGHT_MARGIN + 7;
		}
		return valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + 7;
	}

	private void handleFileChange(ObservableValue observable, String oldValue, String newValue) {
		// An unchanged value is ignored, so setting the same text again neither stores nor refits.
		if(!oldValue.equals(newValue)) {
			setFilePath(newValue);
			filePathController.fit();
		}
	}

	/**
	 * On a real edit the text is stored, the row resized to the new content, and the inherited
	 * error label rechecked.
	 */
	private void handleValueChange(ObservableValue observable, String oldValue, String newValue) {
		if(!oldValue.equals(newValue)) {
			setTextValue(newValue);
			resizeHeight();
			reEvaluateErrorLabel(errorLabel);
		}
	}
}
