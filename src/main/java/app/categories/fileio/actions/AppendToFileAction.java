/*
 * Appends configured text to an existing file when run, and builds an inline editor row with a
 * file picker and a text area that grows with its content. The path and the text live in two
 * string fields that JSON saves and restores, and the row's controls write edits back into them
 * through change listeners. getActionLayout builds the row once and caches it, and clearVisuals
 * detaches the listeners so the row can be rebuilt. resizeHeight keeps every box in the row as
 * tall as the text area.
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

public class AppendToFileAction extends BaseAction {
	
	private static final long serialVersionUID = -6117512426726026631L;
	
	public static final String TYPE = "APPEND_TO_FILE";
	private static final String PRETTY_TYPE = "Append to file";

	public static final int THEME_COLOR_INDEX = 2;

	/**
	 * Extra pixels added, together with a further 7, to the text area's calculated height to size
	 * every box in the row.
	 */
	private static final int HEIGHT_MARGIN = 6;
	
	private static final String KEY_FILE_PATH = "KEY_FP";
	private static final String KEY_TEXT_VALUE = "KEY_TV";
	
	/**
	 * Raw path as typed or chosen, possibly with state placeholders; it is resolved only when read
	 * through getFilePath.
	 */
	private String filePath = "";
	private String textValue = "";
	
	private TextFieldWithButtonAndTag filePathController;
	private TextAreaWithTag valueTextField;
	
	private Label ifPrefix;
	private Label valuePrefix;
	
	private StackPane fileContainer;
	private StackPane valueContainer;
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public void clearVisuals() {
		// The listeners are removed before the fields are nulled, because both listeners
		// dereference these fields and would fail if they stayed attached to the old controls.
		if(filePathController != null) {
			filePathController.getTextFieldPart().textProperty().removeListener(fileChangeListener);
			filePathController = null;
		}
		if(valueTextField != null) {
			valueTextField.getTextAreaPart().textProperty().removeListener(valueChangeListener);
			valueTextField = null;
		}
		super.clearVisuals();
	}
	
	/**
	 * Keeps filePath in step with the text field and refits the field; equal values are ignored,
	 * so nothing is refitted needlessly.
	 */
	private ChangeListener<String> fileChangeListener = (observable, oldValue, newValue) -> {
		if(!oldValue.equals(newValue)) {
			setFilePath(newValue);
			filePathController.fit();
		}
	};
	
	/**
	 * Besides storing the text, resizes the whole row so that all four boxes match the text area's
	 * new height, then rechecks the error label.
	 */
	private ChangeListener<String> valueChangeListener = (observable, oldValue, newValue) -> {
		if(!oldValue.equals(newValue)) {
			setTextValue(newValue);
			resizeHeight();
			reEvaluateErrorLabel(errorLabel);
		}
	};
	
	@Override
	public void doAction(LocalStates localStates) {		
		// The path is resolved without the local states, while the text below is formatted with
		// them.
		File file = new File(getFilePath());
		// Nothing is written when the file is missing, so this action does not create files.
		if(file.exists()) {
			
			// Format with possible states in text
			String translatedData = StateStore.formatWithStateReplacement(textValue, localStates);
			
			// Swap possible inline \n (new lines) with line separators
			translatedData = translatedData.replace("\\n", System.lineSeparator());
			
			// Write data to file
			try {
				// The true flag appends to the end instead of replacing the content, and the text
				// is encoded as UTF-8.
				FileUtils.writeStringToFile(file, translatedData, "UTF-8", true);
			} catch (IOException e) {
				Logger.get().logError("Actions", "File (" + getFilePath() + ") does not exist. Cannot append to file. (Error code 2)");				
			}
			
		} else {
			Logger.get().logError("Actions", "File (" + getFilePath() + ") does not exist. Cannot append to file." );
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
		JSONObject jsonObject = new JSONObject(jsonString);
		// Only keys present in the JSON overwrite the fields, so a missing key keeps the current
		// value, which is an empty string on a new instance.
		if(jsonObject.has(KEY_FILE_PATH)) filePath = jsonObject.getString(KEY_FILE_PATH);
		if(jsonObject.has(KEY_TEXT_VALUE)) textValue = jsonObject.getString(KEY_TEXT_VALUE);
	}

	@Override
	public String toDetailedString() {
		// Shows the resolved path but the raw text, with its placeholders still in it.
		return "[" + this.getTypeString() + "] in file " + getFilePath() + " => " + textValue;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Returns the raw path, placeholders included.
		return filePath;
	}

	public String getFilePath() {
		// Passing null resolves the placeholders with no local states.
		return StateStore.formatWithStateReplacement(filePath, null);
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// The row is built once and reused, so later calls ignore their radius and margin
		// arguments.
		if (line != null)
			return line;

		line = new HBox();
		line.setSpacing(0);
		
		// The left label takes its corner radii from the override arguments, and the value box
		// closes the row on the right with 10px corners.
		ifPrefix = new Label(Messages.getString("AppendToFileAction.prefix_file")); //$NON-NLS-1$
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"-fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 11 0 0 20;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		line.getChildren().add(ifPrefix);
		ifPrefix.setAlignment(Pos.TOP_CENTER);
		
		fileContainer = new StackPane();
		fileContainer.setStyle(
			"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
			"	-fx-pref-height: 36px;" + //$NON-NLS-1$
			"-fx-padding: 6 10 0 10;" + //$NON-NLS-1$
			"-fx-background-radius: 0 0 0 0;" + //$NON-NLS-1$
			"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		fileContainer.setAlignment(Pos.TOP_CENTER);
		
		filePathController = new TextFieldWithButtonAndTag(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				final FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(
				        new FileChooser.ExtensionFilter("All files", "*.*"));
				
				// Starts the dialog in the last folder used for file actions, if that folder still
				// exists.
				String lastUsedPath = Pref.get().getLastPathFileIo();
				if(!lastUsedPath.isEmpty()) {
					File path = new File(lastUsedPath);
					if(path.exists()) {
						fileChooser.setInitialDirectory(path);
					}
				}
				
				File chosenFile = fileChooser.showOpenDialog(null);
				if (chosenFile != null) {
					// Stores the chosen absolute path in both the field and the action, then
					// remembers the parent folder for the next dialog.
					filePathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());
					
					if(chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
					
					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");
		
		// The listener is attached before the field is seeded, so seeding may run it; it then
		// writes the same path back and refits the field.
		filePathController.getTextFieldPart().textProperty().addListener(fileChangeListener);
		filePathController.setColor(colorSecond, color);
		filePathController.setText(filePath);
		filePathController.fit();
		
		fileContainer.getChildren().add(filePathController);
		
		line.getChildren().add(fileContainer);
		
		valuePrefix = new Label(Messages.getString("AppendToFileAction.prefix_text_value")); //$NON-NLS-1$
		valuePrefix.setStyle(
				"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: 0 0 0 0;" + //$NON-NLS-1$
				" -fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 11 0 0 0;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		line.getChildren().add(valuePrefix);
		valuePrefix.setAlignment(Pos.TOP_CENTER);
		
		valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"	-fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 0 10 0 10;" + //$NON-NLS-1$
				"-fx-background-radius: 0 10 10 0;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		
		valueTextField = new TextAreaWithTag();
		valueTextField.setColor(colorSecond, color);
		// Attached before setText, so seeding the area can trigger resizeHeight; all four boxes
		// that it sizes already exist at this point.
		valueTextField.getTextAreaPart().textProperty().addListener(valueChangeListener);		
		valueTextField.setText(getTextValue());
		
		// Sizes the row even when seeding left the text unchanged and the listener did not run.
		resizeHeight();
		
		valueTextField.setVisible(true);
		valueContainer.getChildren().add(valueTextField);

		line.getChildren().add(valueContainer);
		
		// Only vertical margins are set, so neighbouring boxes touch horizontally and form one
		// bar.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	
	/**
	 * Requires getActionLayout to have created the text area and all four boxes. For example, a
	 * calculated height of 23 gives 23 + 6 + 7 = 36 for each box, so the labels, the path box and
	 * the text box stay the same height.
	 */
	private void resizeHeight() {
		
		// Resize text field
		valueTextField.fit();
		
		// Set new sizes of surrounding boxes
		int height = valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + 7; // (Margin)
		JavaFXUtils.setNodeExactHeight(ifPrefix, height);
		JavaFXUtils.setNodeExactHeight(valuePrefix, height);
		JavaFXUtils.setNodeExactHeight(fileContainer, height);
		JavaFXUtils.setNodeExactHeight(valueContainer, height);
		
	}
	
	/**
	 * Before the row exists, the height is estimated from the text alone. Afterwards the measured
	 * height is used, with the same 13px that resizeHeight adds.
	 */
	public int getSizeOfActionLayout() {
		if(valueTextField == null) {
			return TextAreaWithTag.getApproximationOfHeight(getTextValue()) + HEIGHT_MARGIN + 7;
		}
		return valueTextField.getCalculatedHeight() + HEIGHT_MARGIN + 7; // Margins
	}

	@Override
	public String getActionType() {
		return TYPE;
	}
}
