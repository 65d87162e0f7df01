/*
 * Deletes a file at a configured path when run, and logs when the file is missing or cannot be
 * deleted. The path is one string field that JSON saves and restores, and its placeholders are
 * resolved on each read through getFilePath. The inline row holds a label and a text field with a
 * browse button. A change listener copies edits into the field, and clearVisuals detaches it
 * before the row is dropped.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.TextFieldWithButtonAndTag;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.StateStore;

import java.awt.Color;
import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.json.JSONObject;

public class DeleteFileAction extends BaseAction {

	private static final long serialVersionUID = -6117512426726044431L;

	public static final String TYPE = "DELETE_FILE";
	private static final String PRETTY_TYPE = "Delete file";

	public static final int THEME_COLOR_INDEX = 2;
	
	private static final String KEY_FILE_PATH = "KEY_FP";
	
	/**
	 * Raw path, possibly with state placeholders; empty on a new instance.
	 */
	private String filePath = "";
	private TextFieldWithButtonAndTag filePathController;

	@Override
	public void clearVisuals() {
		// The listener calls filePathController.fit(), so it is removed before the reference is
		// nulled.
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
	
	private ChangeListener<String> fileChangeListener = (observable, oldValue, newValue) -> {
		// Equal values are ignored, so setting the same text does not refit the field.
		if(!oldValue.equals(newValue)) {
			setFilePath(newValue);
			filePathController.fit();
		}
	};
	
	@Override
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public void doAction(LocalStates localStates) {		
		// Each log call below resolves the path again with the same local states.
		File file = new File(getFilePath(localStates));
		if(file.exists()) {
			 // Delete file
			if(!file.delete()) {
				Logger.get().logError("Actions", "File (" + getFilePath(localStates) + ") could not be deleted." );
			}
		} else {
			Logger.get().logError("Actions", "File (" + getFilePath(localStates) + ") does not exist. Cannot delete file." );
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
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// A missing key leaves the current path unchanged.
		if(jsonObject.has(KEY_FILE_PATH)) filePath = jsonObject.getString(KEY_FILE_PATH);
	}

	@Override
	public String toDetailedString() {
		// Shows the path resolved without any run's local states; the trailing empty string adds
		// nothing.
		return "[" + this.getTypeString() + "] " + this.getUserDataString() + "";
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
	 * The local states are passed to replacement; null resolves without them.
	 */
	public String getFilePath(LocalStates localStates) {
		return StateStore.formatWithStateReplacement(filePath, localStates);
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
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

		// The colors are only used on the first build; later calls return the cached row unchanged
		// and ignore the new arguments.
		if (line != null)
			return line;

		line = new HBox();
		line.setSpacing(0);
		
		// The left corners come from the override arguments, and the file box's 0 10 10 0 radius
		// closes the row on the right.
		Label ifPrefix = new Label(Messages.getString("DeleteFileAction.prefix_file")); //$NON-NLS-1$
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"-fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 0 0 0 20;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		line.getChildren().add(ifPrefix);
		
		StackPane fileContainer = new StackPane();
		fileContainer.setStyle(
			"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
			"	-fx-pref-height: 36px;" + //$NON-NLS-1$
			"-fx-padding: 0 10 0 10;" + //$NON-NLS-1$
			"-fx-background-radius: 0 10 10 0;" + //$NON-NLS-1$
			"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		
		filePathController = new TextFieldWithButtonAndTag(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				final FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				fileChooser.getExtensionFilters().addAll(
				        new FileChooser.ExtensionFilter("All files", "*.*"));
				
				// Opens in the last folder used for file actions, when one is stored and it still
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
					// Stores the absolute path in both the field and the action, then saves the
					// parent folder for the next dialog.
					filePathController.setText(chosenFile.getAbsolutePath());
					setFilePath(chosenFile.getAbsolutePath());
					
					if(chosenFile.getParent() != null) {
						Pref.get().setLastPathFileIo(chosenFile.getParent());
					}
					
					reEvaluateErrorLabel(errorLabel);
				}
			}
		}, "...");
		
		// Attached before seeding, so setting the stored path may run the listener, which writes
		// the same value back.
		filePathController.getTextFieldPart().textProperty().addListener(fileChangeListener);
		filePathController.setColor(colorSecond, color);
		filePathController.setText(filePath);
		filePathController.fit();
		
		fileContainer.getChildren().add(filePathController);
		
		line.getChildren().add(fileContainer);

		// Only top and bottom margins are set, so the label and the file box sit flush side by
		// side.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(fileContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
}
