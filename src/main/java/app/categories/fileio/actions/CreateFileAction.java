/*
 * Creates an empty file at a configured path when run, and skips the step when the path is empty
 * or the file already exists. Its settings live in the base class's info and data maps rather than
 * in fields, and its inline editor writes changes straight back into the data map.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class CreateFileAction extends BaseAction {

	public static String TYPE = "CREATE_FILE_ACTION";
	public static String MENU_ITEM_NAME = ""; //$NON-NLS-1$

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	private static final String KEY_FILE = "kF";

	public CreateFileAction() {

		setInfo("kActionType", TYPE);
		setInfo("kName", "Create file");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_create_file"));
		setInfo("kCI", 16);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		// The path starts empty, which doAction treats as unset.
		addData(KEY_FILE, "");
	}

	public String getFilePath() {
		return (String) getData(KEY_FILE);
	}
	public void setFilePath(String path) {
		updateData(KEY_FILE, path);
	}
	
	@Override
	public String writeLogLine() {
		// Resolved without local states, so the logged path can differ from the one used when the
		// action runs.
		String file = StateStore.formatWithStateReplacement((String)getData(KEY_FILE), null);
		return "[Create File] " + file;
	}
	
	@Override
	public void doAction(LocalStates localStates) {
		String file = StateStore.formatWithStateReplacement((String)getData(KEY_FILE), localStates);
		// A null or empty result after resolution means there is nothing to create. An existing
		// file is left untouched rather than truncated.
		if(file != null && !file.isEmpty()) {
			File storeToFile = new File(file);
			if(!storeToFile.exists()) {
				// Create file
				try {
					storeToFile.createNewFile();
				} catch (IOException e) {
					Logger.get().logError("Actions", "File (" + file + ") writing error. Cannot write to file. (Error code 2)");
				}
			} else {
				Logger.get().logError("File Input/Output", "Cannot create a file that already exists, skipping action");
			}
		} else {
			Logger.get().logError("File Input/Output", "Cannot create a file when no file name/path has been set, skipping action");
		}
	}
	
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		// Built once and cached, so later calls return the same container.
		if (container != null)
			return container;

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("CreateFileAction.prefix"));
		// Edits from the file field go straight into the data map, under the same key that
		// doAction reads.
		container.addFileValueEnabled(InlineActionContainer.SECTION_END, (String) getData(KEY_FILE), null, newvalue -> {
			updateData(KEY_FILE, newvalue);
		}, 2);
		return container;
	}
}
