package app.core.objects;

import app.core.connection.DeviceUpdatePageThread;
import app.utils.StateStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of buttons: a grid of columns and rows holding touch objects, stored under a path
 * relative to the pages folder.
 */
public class TemplatePage {

	private static final int DEFAULT_COLUMNS = 5;
	private static final int DEFAULT_ROWS = 3;

	// JSON keys
	private static final String KEY_TITLE = "title";
	private static final String KEY_PATH = "path";
	private static final String KEY_COLUMNS = "columns";
	private static final String KEY_ROWS = "rows";
	private static final String KEY_BUTTONS = "buttons";
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";
	private static final String KEY_HAS_HOLD = "hasHold";
	private static final String KEY_RESET_CODE = "resetCode";

	private final String path;
	private String title;
	private int columns = DEFAULT_COLUMNS;
	private int rows = DEFAULT_ROWS;

	/** Buttons by "x,y"; cells without an entry are empty. */
	private final Map<String, TouchObject> touchObjects = new ConcurrentHashMap<>();

	/**
	 * Creates an empty page.
	 *
	 * @param path  the path relative to the pages folder, without extension
	 * @param title the title of the page
	 */
	public TemplatePage(String path, String title) {
		this.path = path;
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public int getColumns() {
		return columns;
	}

	public int getRows() {
		return rows;
	}

	private static String key(int x, int y) {
		return x + "," + y;
	}

	/**
	 * @return the button at the cell, or a new empty button when the cell is empty (never null)
	 */
	public TouchObject getTouchObject(int x, int y) {
		TouchObject obj = touchObjects.get(key(x, y));
		if (obj == null) {
			return new TouchObject();
		}
		return obj;
	}

	/**
	 * @return the button at the location, or a new empty button when the cell is empty (never null)
	 */
	public TouchObject getTouchObject(GridLocation loc) {
		if (loc == null) {
			return new TouchObject();
		}
		return getTouchObject(loc.x, loc.y);
	}

	/**
	 * Puts the button in the cell; null empties the cell.
	 */
	public void updateTouchObject(int x, int y, TouchObject touchObject) {
		if (touchObject == null) {
			touchObjects.remove(key(x, y));
		} else {
			touchObjects.put(key(x, y), touchObject);
		}
	}

	/**
	 * Makes this the session's current page, records it in the page history and pushes it to the
	 * device on its own thread.
	 *
	 * @param refreshOnly   true to send it as a refresh ("rfp=") instead of a new page ("ufp=")
	 * @param pageResetCode the reset code sent by the device, echoed in the page JSON
	 */
	public void sendToMobile(boolean refreshOnly, int pageResetCode) {
		StateStore.getInstance().getSession().setCurrentPage(path);
		StateStore.getInstance().addPageHistory(path);
		JSONObject json = toJson();
		json.put(KEY_RESET_CODE, pageResetCode);
		new DeviceUpdatePageThread(json.toString(), refreshOnly, this, false).start();
	}

	/**
	 * @return the page as sent to the device: size, title and the visuals of every button with its
	 *         cell; actions are left out
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_TITLE, title);
		json.put(KEY_PATH, path);
		json.put(KEY_COLUMNS, columns);
		json.put(KEY_ROWS, rows);
		JSONArray buttons = new JSONArray();
		for (Map.Entry<String, TouchObject> entry : touchObjects.entrySet()) {
			TouchObject obj = entry.getValue();
			JSONObject button = obj.toJson();
			button.remove(TouchObject.KEY_ACTIONS);
			button.remove(TouchObject.KEY_EVENTS);
			button.remove(TouchObject.KEY_HOLD_ACTION);
			button.remove(TouchObject.KEY_HOLD_VISUAL_ACTION);
			button.put(KEY_HAS_HOLD, obj.getHoldAction() != null || obj.getHoldChangeVisualAction() != null);
			putLocation(button, entry.getKey());
			buttons.put(button);
		}
		json.put(KEY_BUTTONS, buttons);
		return json;
	}

	/**
	 * @return the page as stored in its file, with every button's actions
	 */
	public JSONObject toStorageJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_TITLE, title);
		json.put(KEY_COLUMNS, columns);
		json.put(KEY_ROWS, rows);
		JSONArray buttons = new JSONArray();
		for (Map.Entry<String, TouchObject> entry : touchObjects.entrySet()) {
			JSONObject button = entry.getValue().toJson();
			putLocation(button, entry.getKey());
			buttons.put(button);
		}
		json.put(KEY_BUTTONS, buttons);
		return json;
	}

	private static void putLocation(JSONObject button, String key) {
		String[] parts = key.split(",");
		button.put(KEY_X, Integer.parseInt(parts[0]));
		button.put(KEY_Y, Integer.parseInt(parts[1]));
	}

	/**
	 * Reads a page written by toStorageJson.
	 *
	 * @param path the path of the page relative to the pages folder
	 */
	public static TemplatePage fromJson(String path, JSONObject json) {
		String defaultTitle = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
		TemplatePage page = new TemplatePage(path, json.optString(KEY_TITLE, defaultTitle));
		page.columns = Math.max(1, json.optInt(KEY_COLUMNS, DEFAULT_COLUMNS));
		page.rows = Math.max(1, json.optInt(KEY_ROWS, DEFAULT_ROWS));
		JSONArray buttons = json.optJSONArray(KEY_BUTTONS);
		if (buttons != null) {
			for (int i = 0; i < buttons.length(); i++) {
				JSONObject button = buttons.optJSONObject(i);
				if (button != null && button.has(KEY_X) && button.has(KEY_Y)) {
					page.updateTouchObject(button.getInt(KEY_X), button.getInt(KEY_Y), TouchObject.fromJson(button));
				}
			}
		}
		return page;
	}
}
