/*
 * Holds one button of a page: its visuals, the actions run on a press, the event actions and two
 * hold actions, and turns them into JSON and back. toJson writes every field, with colors as hex
 * strings and each action through its own toJson. fromJson starts from a default button,
 * overwrites only the keys it finds and rebuilds the actions through ActionFactory. copy chains
 * the two, so a copy keeps exactly what survives that round trip. TemplatePage strips the four
 * action keys from toJson's output before a page goes to the device, and adds the button's cell
 * itself.
 */
package app.core.objects;

import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.utils.ColorUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One button of a page: its visuals, the actions run on a press, the events with their actions,
 * and the actions run while it is held.
 */
public class TouchObject {

	/** Text position: 1 top, 2 middle, 3 bottom. */
	private static final int TEXT_POSITION_BOTTOM = 3;

	/** Text alignment: 4 left, 5 center, 6 right. */
	private static final int TEXT_ALIGNMENT_CENTER = 5;

	/** Text size meaning "fit automatically". */
	private static final int TEXT_SIZE_AUTO = -1;

	// JSON keys
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_FONT = "font";
	private static final String KEY_BG_COLOR = "bgColor";
	private static final String KEY_BG_END_COLOR = "bgEndColor";
	private static final String KEY_BG_DIRECTION = "bgDirection";
	private static final String KEY_BG_TRANSPARENT = "bgTransparent";
	private static final String KEY_TEXT_COLOR = "textColor";
	private static final String KEY_TEXT_SIZE = "textSize";
	private static final String KEY_TEXT_POSITION = "textPosition";
	private static final String KEY_TEXT_ALIGNMENT = "textAlignment";
	private static final String KEY_TEXT_OFFSET = "textOffset";
	private static final String KEY_TEXT_H_OFFSET = "textHorizontalOffset";
	private static final String KEY_TEXT_SHADOW = "textShadow";
	private static final String KEY_ROUNDED = "roundedCorners";
	private static final String KEY_ICON_STRETCHED = "iconStretched";
	private static final String KEY_SPAN_COLUMNS = "spanColumns";
	private static final String KEY_SPAN_ROWS = "spanRows";
	private static final String KEY_INITIAL_STATE = "initialState";
	private static final String KEY_GU_ID = "guId";
	private static final String KEY_GU_DATA = "guData";
	/**
	 * Package-visible so that TemplatePage.toJson can remove these keys from the device copy of a
	 * button; renaming one changes the stored file format and what gets removed.
	 */
	static final String KEY_ACTIONS = "actions";
	static final String KEY_EVENTS = "events";
	static final String KEY_HOLD_ACTION = "holdAction";
	static final String KEY_HOLD_VISUAL_ACTION = "holdVisualAction";

	/**
	 * Stays null until getId is first called or fromJson finds a stored id.
	 */
	private String id = null;
	private String title = "";
	private String imageName = "";
	private String fontFamily = "";

	/**
	 * Start and end of the gradient begin as the same color.
	 */
	private Color backgroundColor = new Color(0x42, 0x42, 0x42);
	private Color backgroundEndColor = new Color(0x42, 0x42, 0x42);
	private int backgroundDirection = 1;
	private boolean backgroundTransparent = false;

	private Color textColor = Color.WHITE;
	private int textSize = TEXT_SIZE_AUTO;
	private int textPosition = TEXT_POSITION_BOTTOM;
	private int textAlignment = TEXT_ALIGNMENT_CENTER;
	private int textOffset = 0;
	private int textHorizontalOffset = 0;
	private boolean textShadow = false;

	private boolean roundedCorners = true;
	private boolean iconStretched = false;

	private int spanColumns = 1;
	private int spanRows = 1;

	private boolean initialBooleanState = false;

	private int graphicsUpgradeId = -1;
	private String graphicsUpgradeData = "";

	private final ArrayList<BaseAction> actions = new ArrayList<>();
	private final ArrayList<BaseAction> events = new ArrayList<>();
	private BaseAction holdAction = null;
	private BaseAction holdChangeVisualAction = null;

	// --- JSON ---

	/**
	 * @return the button with its visuals and all its actions
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Goes through getId rather than the field, so a button is never written without an id:
		// one that has none gets a random UUID here, and that id is then saved.
		json.put(KEY_ID, getId());
		json.put(KEY_TITLE, title);
		json.put(KEY_IMAGE, imageName);
		json.put(KEY_FONT, fontFamily);
		json.put(KEY_BG_COLOR, ColorUtil.getHexStringFromColor(backgroundColor));
		// The setter accepts null; the key is then left out and fromJson falls back to the
		// background color.
		if (backgroundEndColor != null) {
			json.put(KEY_BG_END_COLOR, ColorUtil.getHexStringFromColor(backgroundEndColor));
		}
		json.put(KEY_BG_DIRECTION, backgroundDirection);
		json.put(KEY_BG_TRANSPARENT, backgroundTransparent);
		json.put(KEY_TEXT_COLOR, ColorUtil.getHexStringFromColor(textColor));
		json.put(KEY_TEXT_SIZE, textSize);
		json.put(KEY_TEXT_POSITION, textPosition);
		json.put(KEY_TEXT_ALIGNMENT, textAlignment);
		json.put(KEY_TEXT_OFFSET, textOffset);
		json.put(KEY_TEXT_H_OFFSET, textHorizontalOffset);
		json.put(KEY_TEXT_SHADOW, textShadow);
		json.put(KEY_ROUNDED, roundedCorners);
		json.put(KEY_ICON_STRETCHED, iconStretched);
		json.put(KEY_SPAN_COLUMNS, spanColumns);
		json.put(KEY_SPAN_ROWS, spanRows);
		json.put(KEY_INITIAL_STATE, initialBooleanState);
		json.put(KEY_GU_ID, graphicsUpgradeId);
		json.put(KEY_GU_DATA, graphicsUpgradeData);
		// Actions are written in list order, and readActions appends them back in that order.
		json.put(KEY_ACTIONS, actionsToJson(actions));
		json.put(KEY_EVENTS, actionsToJson(events));
		// Hold actions are written only when set; a missing key reads back as null.
		if (holdAction != null) {
			json.put(KEY_HOLD_ACTION, holdAction.toJson());
		}
		if (holdChangeVisualAction != null) {
			json.put(KEY_HOLD_VISUAL_ACTION, holdChangeVisualAction.toJson());
		}
		return json;
	}

	private static JSONArray actionsToJson(ArrayList<BaseAction> list) {
		JSONArray array = new JSONArray();
		for (BaseAction action : list) {
			array.put(action.toJson());
		}
		return array;
	}

	/**
	 * Reads a button written by toJson; missing keys keep their defaults and unknown actions are
	 * left out.
	 */
	public static TouchObject fromJson(JSONObject json) {
		TouchObject obj = new TouchObject();
		// A null default keeps the id unset when the key is missing, so getId makes a fresh one
		// later instead of storing an empty id.
		obj.id = json.optString(KEY_ID, null);
		obj.title = json.optString(KEY_TITLE, obj.title);
		obj.imageName = json.optString(KEY_IMAGE, obj.imageName);
		obj.fontFamily = json.optString(KEY_FONT, obj.fontFamily);
		obj.backgroundColor = readColor(json, KEY_BG_COLOR, obj.backgroundColor);
		// The fallback is the background color just read, not the default gray: a stored bgColor
		// of "#FF0000" with no bgEndColor gives red at both ends.
		obj.backgroundEndColor = readColor(json, KEY_BG_END_COLOR, obj.backgroundColor);
		obj.backgroundDirection = json.optInt(KEY_BG_DIRECTION, obj.backgroundDirection);
		obj.backgroundTransparent = json.optBoolean(KEY_BG_TRANSPARENT, obj.backgroundTransparent);
		obj.textColor = readColor(json, KEY_TEXT_COLOR, obj.textColor);
		obj.textSize = json.optInt(KEY_TEXT_SIZE, obj.textSize);
		obj.textPosition = json.optInt(KEY_TEXT_POSITION, obj.textPosition);
		obj.textAlignment = json.optInt(KEY_TEXT_ALIGNMENT, obj.textAlignment);
		obj.textOffset = json.optInt(KEY_TEXT_OFFSET, obj.textOffset);
		obj.textHorizontalOffset = json.optInt(KEY_TEXT_H_OFFSET, obj.textHorizontalOffset);
		obj.textShadow = json.optBoolean(KEY_TEXT_SHADOW, obj.textShadow);
		obj.roundedCorners = json.optBoolean(KEY_ROUNDED, obj.roundedCorners);
		obj.iconStretched = json.optBoolean(KEY_ICON_STRETCHED, obj.iconStretched);
		// Clamped as in the setters: a stored 0 or -2 reads as 1.
		obj.spanColumns = Math.max(1, json.optInt(KEY_SPAN_COLUMNS, obj.spanColumns));
		obj.spanRows = Math.max(1, json.optInt(KEY_SPAN_ROWS, obj.spanRows));
		obj.initialBooleanState = json.optBoolean(KEY_INITIAL_STATE, obj.initialBooleanState);
		obj.graphicsUpgradeId = json.optInt(KEY_GU_ID, obj.graphicsUpgradeId);
		obj.graphicsUpgradeData = json.optString(KEY_GU_DATA, obj.graphicsUpgradeData);
		readActions(json.optJSONArray(KEY_ACTIONS), obj.actions);
		readActions(json.optJSONArray(KEY_EVENTS), obj.events);
		JSONObject hold = json.optJSONObject(KEY_HOLD_ACTION);
		if (hold != null) {
			// The object is passed as its JSON text because the factory takes a string.
			obj.holdAction = ActionFactory.getActionFromJsonString(hold.toString());
		}
		JSONObject holdVisual = json.optJSONObject(KEY_HOLD_VISUAL_ACTION);
		if (holdVisual != null) {
			obj.holdChangeVisualAction = ActionFactory.getActionFromJsonString(holdVisual.toString());
		}
		return obj;
	}

	/**
	 * Appends to the target rather than replacing it. Entries that are not objects, or for which
	 * the factory gives null, are skipped, so the indexes of later actions move down by one for
	 * each skipped entry.
	 */
	private static void readActions(JSONArray array, ArrayList<BaseAction> target) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				BaseAction action = ActionFactory.getActionFromJsonString(item.toString());
				if (action != null) {
					target.add(action);
				}
			}
		}
	}

	private static Color readColor(JSONObject json, String key, Color defaultColor) {
		// A missing key, an empty string and text that Color.decode cannot parse all give the
		// default; for example "#12" gives 0x000012, but "red" gives the default.
		String value = json.optString(key, "");
		if (value.isEmpty()) {
			return defaultColor;
		}
		try {
			return Color.decode(value);
		} catch (NumberFormatException e) {
			return defaultColor;
		}
	}

	/**
	 * @return an independent copy with the same id, visuals and actions
	 */
	public TouchObject copy() {
		// The copy has the same id, because toJson writes it and fromJson reads it back, and its
		// actions are new objects built from JSON. A button without an id gets one here, and the
		// original and the copy then share it. A null end color comes back as the background
		// color.
		return fromJson(toJson());
	}

	// --- Actions ---

	public ArrayList<BaseAction> getActions() {
		// The live list, not a copy: adding or removing through it changes the button and what
		// toJson writes.
		return actions;
	}

	public void removeAction(int index) {
		// Indexes outside the list are ignored without an error.
		if (index >= 0 && index < actions.size()) {
			actions.remove(index);
		}
	}

	public void clearActions() {
		actions.clear();
	}

	public ArrayList<BaseAction> getEvents() {
		return events;
	}

	public void removeEvent(int index) {
		// Same bounds check as removeAction.
		if (index >= 0 && index < events.size()) {
			events.remove(index);
		}
	}

	public void clearEvents() {
		events.clear();
	}

	public BaseAction getHoldAction() {
		return holdAction;
	}

	public void setHoldAction(BaseAction holdAction) {
		this.holdAction = holdAction;
	}

	public BaseAction getHoldChangeVisualAction() {
		return holdChangeVisualAction;
	}

	public void setHoldChangeVisualAction(BaseAction holdChangeVisualAction) {
		this.holdChangeVisualAction = holdChangeVisualAction;
	}

	/**
	 * @return the actions of this button that take values from a slider connector
	 */
	public ArrayList<BaseAction> getConnectors() {
		// Only the press actions are searched; events and hold actions are not, and the result is
		// a new list each call.
		ArrayList<BaseAction> connectors = new ArrayList<>();
		for (BaseAction action : actions) {
			if (action.hasConnector()) {
				connectors.add(action);
			}
		}
		return connectors;
	}

	// --- Visuals ---

	/**
	 * @return the unique id of the button, made on first use
	 */
	public synchronized String getId() {
		// An empty id is replaced as well as null; synchronized so that two threads asking at the
		// same time get the same id instead of each making one.
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Null is stored as "", so toJson never writes a null title; setImage, setFontFamily and
		// setGraphicsUpgradeData do the same.
		this.title = title == null ? "" : title;
	}

	/**
	 * @return the file name of the icon in the icons folder, "" for none
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * @return the full path of the icon in the icons folder
	 */
	public String getImagePath() {
		// With no icon the name passed on is "".
		return Api.getNormalIconPath(imageName);
	}

	/**
	 * @param imageName the file name of the icon in the icons folder, "" for none
	 */
	public void setImage(String imageName) {
		this.imageName = imageName == null ? "" : imageName;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily == null ? "" : fontFamily;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		// Null is accepted here but not replaced, unlike the text setters.
		this.backgroundColor = backgroundColor;
	}

	public Color getBackgroundEndColor() {
		return backgroundEndColor;
	}

	public void setBackgroundEndColor(Color backgroundEndColor) {
		// Null here makes toJson leave out the end color key.
		this.backgroundEndColor = backgroundEndColor;
	}

	/**
	 * @return 1 vertical, 2 horizontal, 3 diagonal gradient
	 */
	public int getBackgroundDirection() {
		return backgroundDirection;
	}

	public void setBackgroundDirection(int backgroundDirection) {
		this.backgroundDirection = backgroundDirection;
	}

	public boolean isBackgroundTransparent() {
		return backgroundTransparent;
	}

	public void setBackgroundTransparency(boolean transparent) {
		this.backgroundTransparent = transparent;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	/**
	 * @return the text size, or -1 for automatic
	 */
	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		// Passing -1 selects the automatic size.
		this.textSize = textSize;
	}

	public int getTextPosition() {
		return textPosition;
	}

	public void setTextPosition(int textPosition) {
		this.textPosition = textPosition;
	}

	public int getTextAlignment() {
		return textAlignment;
	}

	public void setTextAlignment(int textAlignment) {
		this.textAlignment = textAlignment;
	}

	public int getTextOffset() {
		return textOffset;
	}

	public void setTextOffset(int textOffset) {
		this.textOffset = textOffset;
	}

	public int getTextHorizontalOffset() {
		return textHorizontalOffset;
	}

	public void setTextHorizontalOffset(int textHorizontalOffset) {
		this.textHorizontalOffset = textHorizontalOffset;
	}

	public boolean useTextShadow() {
		return textShadow;
	}

	public void setUseTextShadow(boolean textShadow) {
		this.textShadow = textShadow;
	}

	public boolean hasRoundedCorners() {
		return roundedCorners;
	}

	public void setRoundedCorners(boolean roundedCorners) {
		this.roundedCorners = roundedCorners;
	}

	public boolean isIconStretched() {
		return iconStretched;
	}

	public void setIsIconStretched(boolean iconStretched) {
		this.iconStretched = iconStretched;
	}

	public int getSpanColumns() {
		return spanColumns;
	}

	public void setSpanColumns(int spanColumns) {
		// Clamped to at least 1, as in fromJson: setSpanColumns(0) stores 1.
		this.spanColumns = Math.max(1, spanColumns);
	}

	public int getSpanRows() {
		return spanRows;
	}

	public void setSpanRows(int spanRows) {
		// Same clamp as setSpanColumns.
		this.spanRows = Math.max(1, spanRows);
	}

	/**
	 * @return the on/off state the button starts with
	 */
	public boolean isInitialBooleanState() {
		return initialBooleanState;
	}

	public void setInitialBooleanState(boolean initialBooleanState) {
		// Written to JSON as "initialState".
		this.initialBooleanState = initialBooleanState;
	}

	/**
	 * @return the id of the graphics upgrade used by the button, or -1 for none
	 */
	public int getGraphicsUpgradeId() {
		return graphicsUpgradeId;
	}

	public void setGraphicsUpgradeId(int graphicsUpgradeId) {
		// -1 means no graphics upgrade and is also what fromJson keeps when the key is missing.
		this.graphicsUpgradeId = graphicsUpgradeId;
	}

	public String getGraphicsUpgradeData() {
		return graphicsUpgradeData;
	}

	public void setGraphicsUpgradeData(String graphicsUpgradeData) {
		this.graphicsUpgradeData = graphicsUpgradeData == null ? "" : graphicsUpgradeData;
	}
}
