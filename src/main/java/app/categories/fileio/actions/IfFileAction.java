/*
 * Defines a file-based condition that can be built in a JavaFX editor row, saved as JSON and then
 * checked. Its three settings are the file path, the kind of check as an integer id and a text
 * value. fromJsonString fills them, and toJson writes them back. getActionLayout builds the row
 * once, and its change listeners write edits straight into those settings. clearVisuals detaches
 * the listeners and drops the controls. evaluate resolves state placeholders in the path and
 * value, then checks whether the file's UTF-8 contents equal or contain the value, or whether the
 * file exists.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.FileUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class IfFileAction extends BaseAction {
	
	/**
	 * Numeric ids stored under KEY_FILE_ACTION_TYPE; any other id is shown and evaluated as
	 * contents-equal by the default branches below.
	 */
	private static final long serialVersionUID = -3815137935307008611L;
	public static final String TYPE = "IF_FILE_ACTION";
	private static final String PRETTY_TYPE = "If file statement";
	public static final int THEME_COLOR_INDEX = 2;
	
	private static final String KEY_FILE_PATH = "KEY_FP";
	private static final String KEY_FILE_ACTION_TYPE = "KEY_FA";
	private static final String KEY_TEXT_VALUE = "KEY_TV";
	
	private static final int ACTION_FILE_CONTENTS_EQUAL = 1;
	private static final int ACTION_FILE_CONTAINS = 2;
	private static final int ACTION_FILE_EXISTS = 3;
	
	private static final String ACTION_FILE_CONTENTS_EQUAL_STRING = Messages.getString("IfFileAction.action_file_contents_equal");
	private static final String ACTION_FILE_CONTAINS_STRING = Messages.getString("IfFileAction.action_file_contains");
	private static final String ACTION_FILE_EXISTS_STRING = Messages.getString("IfFileAction.action_file_exists");
	
	private String filePath = "";
	private int fileAction = ACTION_FILE_CONTENTS_EQUAL;
	private String textValue = "";
	
	/**
	 * Editor controls; they are null until getActionLayout runs and again after clearVisuals.
	 */
	private TextFieldWithButtonAndTag filePathController;
	private ComboBox<String> fileActionComboBox;
	private TextField valueTextField;
	
	// Used as additional safety check
	private AtomicBoolean isClearing = new AtomicBoolean(false);
	
	@Override
	public void clearVisuals() {
		// Set first so the combo box handler, which reads fileActionComboBox and valueTextField,
		// does nothing while those fields are being cleared and set to null.
		this.isClearing.set(true);
		
		if (this.fileActionComboBox != null) {
			this.fileActionComboBox.getItems().clear();
			this.fileActionComboBox.setCellFactory(null);
			this.fileActionComboBox = null;
		}
		
		if (this.filePathController != null) {
			// Listeners are removed before the references are dropped, so later text changes on a
			// detached control no longer write into filePath or textValue.
			this.filePathController.getTextFieldPart().textProperty().removeListener(this.fileChangeListener);
			this.filePathController = null;
		}
		
		if (this.valueTextField != null) {
			this.valueTextField.textProperty().removeListener(this.valueChangeListener);
			this.valueTextField = null;
		}
		
		super.clearVisuals();
		this.isClearing.set(false);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		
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
		jsonObject.put(KEY_FILE_ACTION_TYPE, fileAction);
		jsonObject.put(KEY_TEXT_VALUE, textValue);
		
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String jsonString) {
		// Keys missing from the JSON leave the current field values, so partial JSON keeps the
		// defaults of empty path, contents-equal and empty value.
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if (jsonObject.has(KEY_FILE_PATH)) {
			this.filePath = jsonObject.getString(KEY_FILE_PATH);
		}
		
		if (jsonObject.has(KEY_FILE_ACTION_TYPE)) {
			this.fileAction = jsonObject.getInt(KEY_FILE_ACTION_TYPE);
		}
		
		if (jsonObject.has(KEY_TEXT_VALUE)) {
			this.textValue = jsonObject.getString(KEY_TEXT_VALUE);
		}
	}
	
	@Override
	public String toDetailedString() {
		// The path is shown after state replacement, but the value is shown raw, e.g. a check on
		// a.txt with value x gives "[If file statement] a.txt <label of the check> x".
		return "[" + getTypeString() + "] " + getFilePath() + " " + getActionStringFromId(this.fileAction) + " " + this.textValue;
	}
	
	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}
	
	@Override
	public String getUserDataString() {
		return getFilePath();
	}
	
	public String getFilePath() {
		// State placeholders in the stored path are resolved with a null LocalStates argument,
		// unlike getTextValue, which takes the caller's local states.
		return StateStore.formatWithStateReplacement(this.filePath, null);
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public int getFileAction() {
		return this.fileAction;
	}
	
	public void setFileAction(int fileAction) {
		this.fileAction = fileAction;
	}
	
	public String getTextValueRaw() {
		return this.textValue;
	}
	
	public String getTextValue(LocalStates localStates) {
		return StateStore.formatWithStateReplacement(this.textValue, localStates);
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
	
	/*
	 * If file [filepath] ()
	 */
	@Override
	public HBox getActionLayout(final int radius, final int topMargin, final int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// Colours are computed before the cached-row check, so they only take effect when the row
		// is first built.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// The row is built once; later calls return the same HBox until it is reset.
		if (this.line != null) {
			return this.line;
		}
		
		this.line = new HBox(0);
				
		// if file
		Label ifPrefix = new Label(Messages.getString("IfFileAction.prefix_if_file"));
		// Only the prefix rounds its top-left corner and only the value container rounds its right
		// side, so the four containers read as one joined shape.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-background-radius: 10 0 0 0;" +
				"-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 20;" +
				"-fx-text-fill: #ffffff;"
			);
		this.line.getChildren().add(ifPrefix);
		
		// filename text field WITH tag support
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;"
			);
		
		this.filePathController = new TextFieldWithButtonAndTag(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Get the last selected file path
					String lastPath = Pref.get().getLastPathFileIo();
					
					FileChooser fileChooser = new FileChooser();
		    		 
					//Set extension filter
					fileChooser.setTitle(Messages.getString("IfFileAction.open_file"));
					fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("All files", "*.*")
					);
					
					File startingPathFile = new File(lastPath);
					// The last-used directory becomes the starting folder only if it still exists;
					// otherwise the chooser opens at its default location.
					if (startingPathFile.exists()) {
						// Set initial directory
						fileChooser.setInitialDirectory(startingPathFile);
					}
					
					//Show open file dialog
					File file = fileChooser.showOpenDialog(null);
			
					if (file != null) {
						// Setting the text also fires fileChangeListener, and filePath is set
						// directly as well, so the field holds the chosen absolute path either
						// way.
						IfFileAction.this.filePathController.setText(file.getAbsolutePath());
						IfFileAction.this.setFilePath(file.getAbsolutePath());
						
						// Store the file's directory
						Pref.get().setLastPathFileIo(file.getParent());
					}
					
					// Runs whether or not a file was chosen, so a cancelled dialog still refreshes
					// the error label.
					reEvaluateErrorLabel(errorLabel);
				}
			}, "...");
		
		this.filePathController.setColor(colorSecond, color);
		// The text is set before the listener is attached, so loading the saved path does not pass
		// back through setFilePath.
		this.filePathController.setText(this.filePath);
		this.filePathController.getTextFieldPart().textProperty().addListener(this.fileChangeListener);
		this.filePathController.fit();
		fileContainer.getChildren().add(this.filePathController);
		this.line.getChildren().add(fileContainer);
		
		// Action
		StackPane fileActionContainer = new StackPane();
		fileActionContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" + 
				"-fx-text-fill: #ffffff;"
			);
				
		this.fileActionComboBox = new ComboBox<String>();
		this.fileActionComboBox.setOnAction(new EventHandler<ActionEvent>() { 
			@Override
			public void handle(ActionEvent event) {
				
				if (!IfFileAction.this.isClearing.get()) {
					IfFileAction.this.setFileAction(IfFileAction.this.getActionIdFromString(IfFileAction.this.fileActionComboBox.getValue()));
					
					// The exists check ignores textValue, so the value field is hidden for it and
					// shown for the two content checks.
					if (IfFileAction.this.fileActionComboBox.getValue().equalsIgnoreCase(ACTION_FILE_EXISTS_STRING)) {
						IfFileAction.this.valueTextField.setVisible(false);
					} else {
						IfFileAction.this.valueTextField.setVisible(true);
					}	
				}
			}
		}); 
		this.fileActionComboBox.getItems().add(ACTION_FILE_CONTENTS_EQUAL_STRING);
		this.fileActionComboBox.getItems().add(ACTION_FILE_CONTAINS_STRING);
		this.fileActionComboBox.getItems().add(ACTION_FILE_EXISTS_STRING);
		this.fileActionComboBox.setStyle(
				"-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;"
			);
		
		this.fileActionComboBox.setCellFactory(listView -> new ListCell<String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					
					if (empty || item == null) {
						setText(null);
						setStyle(null);
					} else {
						setText(item);
						// Each dropdown entry gets the darker colour; empty cells clear both text
						// and style so reused cells keep no old item.
						setStyle("-fx-background-color: " + colorSecond + ";");
					}
				}
			});
		
		// The combo box is not shown yet, so setting its value fires no action event and the
		// handler does not reach the still missing valueTextField; its visibility is set below.
		this.fileActionComboBox.setValue(this.getActionStringFromId(this.fileAction));
		fileActionContainer.getChildren().add(this.fileActionComboBox);
		this.line.getChildren().add(fileActionContainer);
		
		// Value
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-text-fill: #ffffff;"
			);
		
		this.valueTextField = new TextField();
		this.valueTextField.setStyle(
				"-fx-background-color: " + colorSecond + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;"
			);
		// The listener is attached before setText, so loading a non-empty saved value goes through
		// valueChangeListener, which stores the same text and resizes the field.
		this.valueTextField.textProperty().addListener(this.valueChangeListener);
		this.valueTextField.setText(this.getTextValueRaw());
		// Visibility is set explicitly because the combo box handler did not run for the first
		// value.
		this.valueTextField.setVisible(this.getFileAction() != ACTION_FILE_EXISTS);
		// Also sizes the field when the saved value is empty and the listener did not fire.
		Tools.autoResizeTextField(this.valueTextField);
		valueContainer.getChildren().add(this.valueTextField);
		this.line.getChildren().add(valueContainer);
        
        HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(fileActionContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
        HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
        
        return this.line;
	}
	
	/**
	 * Turns an id into its localized label; any id other than 2 or 3 maps to the contents-equal
	 * label.
	 */
	private String getActionStringFromId(int fileAction) {
		switch (fileAction) {
			case ACTION_FILE_CONTAINS:
				return ACTION_FILE_CONTAINS_STRING;
			
			case ACTION_FILE_EXISTS:
				return ACTION_FILE_EXISTS_STRING;
				
			default:
				return ACTION_FILE_CONTENTS_EQUAL_STRING;
		}
	}
	
	/**
	 * Matches labels case-insensitively, and any text that matches neither the contains label nor
	 * the exists label becomes contents-equal (1).
	 */
	private int getActionIdFromString(String fileAction) {
		if (fileAction.equalsIgnoreCase(ACTION_FILE_CONTAINS_STRING)) {
			return ACTION_FILE_CONTAINS;
		} else if (fileAction.equalsIgnoreCase(ACTION_FILE_EXISTS_STRING)) {
			return ACTION_FILE_EXISTS;
		} else {
			return ACTION_FILE_CONTENTS_EQUAL;
		}
	}
	
	private ChangeListener<String> fileChangeListener = (observable, oldValue, newValue) -> {
		// Equal old and new text is ignored, so only real edits update filePath and refit the
		// control.
		if (!oldValue.equals(newValue)) {
			setFilePath(newValue);
			this.filePathController.fit();
		}
	};
	
	private ChangeListener<String> valueChangeListener = (observable, oldValue, newValue) -> {
		if (!oldValue.equals(newValue)) {
			// Reads the field's current text rather than newValue, then resizes the field to fit.
			setTextValue(this.valueTextField.getText());
			Tools.autoResizeTextField(this.valueTextField);
		}
	};

	public boolean evaluate(LocalStates localStates) {
		boolean result = false;
		
		File file = new File(getFilePath());
		
		String fileContents = "";
		
		// Both content checks read the whole file as UTF-8 before comparing.
		switch (this.fileAction) {
			case ACTION_FILE_CONTAINS:
				try {
					// If the read fails, fileContents stays "", so contains is true only for an
					// empty value.
					fileContents = FileUtil.readFile(getFilePath(), Charset.forName("UTF-8"));
				} catch (IOException e) {
					// Ignore
				}
				
				// Contains is case-sensitive: file text "Hello world" with value "hello" gives
				// false.
				result = fileContents.contains(getTextValue(localStates));
				break;
				
			case ACTION_FILE_EXISTS:
				// Only existence is tested; the value is not used.
				result = file.exists();
				break;
				
			default:
				try {
					fileContents = FileUtil.readFile(getFilePath(), Charset.forName("UTF-8"));
				} catch (IOException e) {
					// Ignore
				}
				
				// Equality ignores case, unlike the contains check: file text "Hello" with value
				// "hello" gives true; a failed read leaves "" and matches only an empty value.
				result = fileContents.equalsIgnoreCase(getTextValue(localStates));
				break;
		}
		
		return result;
	}
}
