/*
 * Downloads the text at a URL and writes it over an existing file. The target path and the URL are
 * kept in the base class data map under short keys, and they start empty. doAction resolves state
 * placeholders in both, and stops with a logged error when the file path is empty, the file does
 * not exist or the URL is empty. It then fetches the URL with an HTTP GET as UTF-8, turns literal
 * backslash escape sequences into real line breaks and writes the result as UTF-8. getActionLayout
 * builds an inline editor once, and its text and file inputs write edits back through updateData.
 */
package app.categories.fileio.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.HttpUtils;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.apache.commons.io.FileUtils;

public class UrlToFileAction extends BaseAction {
	
	public static String TYPE = "FILEIO_URL_TO_FILE_ACTION";
	public static String MENU_ITEM_NAME = "";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	private static final String KEY_FILE = "kF";
	private static final String KEY_URL = "kU";
	
	/**
	 * Both data keys start as "", so getFilePath and the empty checks in doAction see an empty
	 * string instead of null before anything is set.
	 */
	public UrlToFileAction() {
		setInfo("kActionType", UrlToFileAction.TYPE);
		setInfo("kName", "Url to file");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_url_to_file"));
		setInfo("kCI", 16);
		setInfo("kColorIndex", 2);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData(KEY_FILE, "");
		addData(KEY_URL, "");
	}
	
	public String getFilePath() {
		return (String)getData(KEY_FILE);
	}
	
	public void setFilePath(String path) {
		updateData(KEY_FILE, path);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String file = (String)getData(KEY_FILE);
		
		if (file != null && !file.isEmpty()) {
			file = StateStore.formatWithStateReplacement(file, localStates);
			File storeToFile = new File(file);
			
			// The target must already exist; the action replaces an existing file's contents and
			// does not create new files.
			if (!storeToFile.exists()) {
				Logger.get().logError("File Input/Output", "Cannot write url content to a file that does not exist, skipping action");
				return;
			}

			String url = (String)getData(KEY_URL);
					
			if (url == null || url.isEmpty()) {
				Logger.get().logError("File Input/Output", "Cannot write url content to a file when no url has been set, skipping action");
				return;
			}
			
			url = StateStore.formatWithStateReplacement(url, localStates);
			
			String result = HttpUtils.doGetRequestUtf8(url);
			// Replaces the four-character sequence backslash-r-backslash-n with CRLF before lone
			// backslash-n is handled, so that "a\r\nb" written literally becomes a, CR, LF, b and
			// leaves no stray backslash-r.
			result = result.replaceAll("\\\\r\\\\n", "\r\n");
			result = result.replaceAll("\\\\n", "\n");
				
			try {
				// Overwrites the whole file with the downloaded text; a write failure is logged
				// and the action ends without rethrowing.
				FileUtils.writeStringToFile(storeToFile, result, StandardCharsets.UTF_8);
			} catch (IOException e) {
				Logger.get().logError("Actions", "File (" + file + ") writing error. Cannot write to file. (Error code 2)");
			}
		} else {
			Logger.get().logError("File Input/Output", "Cannot write url content to a file when no file has been set, skipping action");
		}
	}
	
	@Override
	public Pane getActionLayout(final int radius, final int topMargin, final int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The editor is built once and the cached container is reused on later calls.
		if (this.container != null) {
			return this.container;
		}
		
		this.container = new InlineActionContainer(this);
		this.container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("UrlToFileAction.download_content"));
		this.container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData(KEY_URL), (newvalue) -> updateData(KEY_URL, newvalue));
		this.container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("UrlToFileAction.prefex_to_file"));
		this.container.addFile(InlineActionContainer.SECTION_END, (String)getData(KEY_FILE), (newvalue) -> updateData(KEY_FILE, newvalue));
		
		return this.container;
	}
}
