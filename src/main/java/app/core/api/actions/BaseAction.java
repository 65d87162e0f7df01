package app.core.api.actions;

import app.core.api.InlineActionContainer;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class of every action and event of a button flow.
 * <p>
 * Static metadata lives in the info map (kActionType, kName, kMN, kCI, kColorIndex, kIsEvent, kIsEdit,
 * kIsOnHoldReady, kISC) and is not serialised. User data lives in the data map: addData declares a key
 * with its default, updateData replaces a value, and the default JSON round trip keeps the type of the
 * declared default. Classes that keep their own fields override the JSON and text methods instead.
 */
public abstract class BaseAction implements Serializable {

	private static final long serialVersionUID = 4716022957341032115L;

	/** JSON key holding the action type in every serialised action. */
	public static final String KEY_TYPE = "KEY_TYPE";

	/**
	 * Data keeps the order in which addData declared the keys, and getUserDataString joins the
	 * values in that order; info has no order.
	 */
	private final Map<String, Object> info = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, Object> data = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

	private int level = 0;
	private boolean selected = false;
	private boolean usedInEvent = false;

	/** Cached inline layout of info/data based actions. */
	protected transient InlineActionContainer container;
	/** Cached layout row of field based actions. */
	protected transient HBox line;
	/** The error indicator handed over by the button editor through the 7-argument layout call. */
	protected transient Hyperlink errorLabel;

	public BaseAction() {
	}

	/**
	 * Runs the action. The local states are null when the action runs outside a button flow.
	 */
	public abstract void doAction(LocalStates localStates);

	// --- Info map ---

	public void setInfo(String key, String value) {
		info.put(key, value);
	}

	public void setInfo(String key, int value) {
		info.put(key, value);
	}

	public void setInfo(String key, boolean value) {
		info.put(key, value);
	}

	/**
	 * @return the info value (String, Integer or Boolean), or null when it was never set
	 */
	public Object getInfo(String key) {
		return info.get(key);
	}

	private boolean getInfoBoolean(String key) {
		Object value = info.get(key);
		// A missing key and any non-Boolean value, including the text "true", read as false.
		return value instanceof Boolean && (Boolean) value;
	}

	// --- Data map ---

	/**
	 * Declares a data key with its default value; the default's type is kept when the action is read
	 * back from JSON.
	 */
	public void addData(String key, Object defaultValue) {
		data.put(key, defaultValue);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void updateData(String key, Object value) {
		data.put(key, value);
	}

	// --- JSON ---

	/**
	 * @return "KEY_TYPE" with the action type plus every data entry
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_TYPE, getActionType());
		// Iterating a synchronized map needs its own lock; without it a concurrent updateData can
		// throw ConcurrentModificationException.
		synchronized (data) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				// Null values are left out, so reading the JSON back keeps the declared default
				// for that key.
				if (entry.getValue() != null) {
					json.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return json;
	}

	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Restores the declared data keys from JSON, converting each value to the type of its default.
	 * Absent keys keep their defaults.
	 */
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		ArrayList<String> keys;
		synchronized (data) {
			// Only declared keys are read and other JSON keys are ignored; the key copy lets the
			// loop run without holding the lock.
			keys = new ArrayList<>(data.keySet());
		}
		for (String key : keys) {
			if (!json.has(key) || json.isNull(key)) {
				continue;
			}
			Object defaultValue = data.get(key);
			Object value = json.get(key);
			try {
				if (defaultValue instanceof String) {
					// A String default takes any JSON value as text, for example 5 becomes "5".
					value = json.get(key).toString();
				} else if (defaultValue instanceof Integer) {
					// A value that cannot be converted throws, and the catch below keeps the
					// default.
					value = json.getInt(key);
				} else if (defaultValue instanceof Long) {
					value = json.getLong(key);
				} else if (defaultValue instanceof Double) {
					value = json.getDouble(key);
				} else if (defaultValue instanceof Float) {
					value = json.getFloat(key);
				} else if (defaultValue instanceof Boolean) {
					value = json.getBoolean(key);
				} else if (value instanceof JSONObject || value instanceof JSONArray) {
					value = value.toString();
				}
			} catch (Exception e) {
				// a value of the wrong type keeps the default
				continue;
			}
			// Putting an existing key keeps its place in the declared order.
			data.put(key, value);
		}
	}

	// --- Texts ---

	/**
	 * @return a custom line for the flow log, or "" to use toDetailedString
	 */
	public String writeLogLine() {
		return "";
	}

	public String toDetailedString() {
		// For example, kName "Delay" with data 500 and "ms" gives "[Delay] 500, ms".
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	/**
	 * @return the English name of the action
	 */
	public String getTypeString() {
		Object name = getInfo("kName");
		if (name != null) {
			return name.toString();
		}
		return getClass().getSimpleName();
	}

	/**
	 * @return the user data joined into one line, never null
	 */
	public String getUserDataString() {
		StringBuilder sb = new StringBuilder();
		synchronized (data) {
			for (Object value : data.values()) {
				// Null and empty values are skipped so no separator doubles up; "a", "" and 3 give
				// "a, 3".
				if (value != null && !value.toString().isEmpty()) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(value);
				}
			}
		}
		return sb.toString();
	}

	public String getDescription(int mode) {
		return toDetailedString();
	}

	/**
	 * @return the TYPE of the action from the info map, else from the class's static TYPE field, else ""
	 */
	public String getActionType() {
		// kActionType wins over TYPE; only a public static TYPE field can be read, and anything
		// else ends in the catch and yields "".
		Object type = getInfo("kActionType");
		if (type != null) {
			return type.toString();
		}
		try {
			Object value = getClass().getField("TYPE").get(null);
			if (value != null) {
				return value.toString();
			}
		} catch (Exception e) {
			// no TYPE field
		}
		return "";
	}

	// --- Colours ---

	private int getColorIndex() {
		Object index = getInfo("kColorIndex");
		// Any Number is accepted; an unset index falls back to colour 0.
		if (index instanceof Number) {
			return ((Number) index).intValue();
		}
		return 0;
	}

	public Color getColorPrimary() {
		// Until a theme is loaded, fixed greys are returned.
		if (ThemeUtil.currentTheme == null) {
			return Color.GRAY;
		}
		return ThemeUtil.currentTheme.getPrimaryColor(getColorIndex());
	}

	public Color getColorPrimaryDark() {
		if (ThemeUtil.currentTheme == null) {
			return Color.DARK_GRAY;
		}
		return ThemeUtil.currentTheme.getDarkColor(getColorIndex());
	}

	// --- Flags ---

	/**
	 * @return true when the action is edited in its own dialog on double-click
	 */
	public boolean isEditable() {
		return getInfoBoolean("kIsEdit");
	}

	public boolean isEvent() {
		return getInfoBoolean("kIsEvent");
	}

	public boolean isValid() {
		return true;
	}

	public String getInvalidMessage() {
		return Messages.getString("BaseAction.invalid_action");
	}

	// --- Connectors and hold ---

	/**
	 * @return true when the action takes values from a slider connector on the device
	 */
	public boolean hasConnector() {
		return getInfoBoolean("kISC");
	}

	public String getConnectorId() {
		return "";
	}

	public Pane getConnectorLayout() {
		return null;
	}

	public void processConnectorValue(int value) {
	}

	/** Called when the button holding this action as its hold action is pressed down. */
	public void doButtonDown() {
	}

	/** Called when the button holding this action as its hold action is released. */
	public void doButtonUp() {
	}

	// --- Editor state ---

	public void setLevel(int level) {
		this.level = level;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setIsUsedInEvent(boolean usedInEvent) {
		this.usedInEvent = usedInEvent;
	}

	// --- Layouts ---

	/**
	 * Drops the cached layouts so the next layout call builds new ones.
	 */
	public void clearVisuals() {
		// Both cached forms are dropped so the next getActionLayout call builds a fresh row
		// showing the current data.
		if (container != null) {
			container.clear();
			container = null;
		}
		if (line != null) {
			line.getChildren().clear();
			line = null;
		}
	}

	/**
	 * Builds the row shown in the button editor: a coloured label with type and user data.
	 */
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The row is built once; data changes only show after clearVisuals.
		if (line != null) {
			return line;
		}
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		line = new HBox(0);
		String userData = getUserDataString();
		Label label = new Label(userData == null || userData.isEmpty() ? getTypeString() : getTypeString() + ": " + userData);
		// CSS radii run top-left, top-right, bottom-right, bottom-left, so only the left corners
		// take the overrides and the right ones stay 10.
		label.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 10 10 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;"
				+ "-fx-text-fill: #ffffff;");
		line.getChildren().add(label);
		HBox.setMargin(label, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}

	/**
	 * Keeps the error indicator and the nesting level, then builds the row.
	 */
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {
		// The indicator and level are stored even when the cached row is returned.
		this.errorLabel = errorLabel;
		setLevel(level);
		return getActionLayout(radius, topMargin, bottomMargin, overrideRadiusLeftTop, overrideRadiusLeftBottom);
	}

	/**
	 * Shows the error indicator (50x36) when the action is not valid, and hides it otherwise.
	 */
	public void reEvaluateErrorLabel(Hyperlink label) {
		if (label == null) {
			return;
		}
		if (!isValid()) {
			setExactSize(label, 50, 36);
		} else {
			// Zero width hides the indicator; the height stays as it was set before.
			label.setMinWidth(0);
			label.setPrefWidth(0);
			label.setMaxWidth(0);
		}
	}

	private static void setExactSize(Hyperlink label, double width, double height) {
		label.setMinWidth(width);
		label.setPrefWidth(width);
		label.setMaxWidth(width);
		label.setMinHeight(height);
		label.setPrefHeight(height);
		label.setMaxHeight(height);
	}

	/**
	 * @return a special layout for the hold tab, or null to use getActionLayout
	 */
	public Pane getHoldLayout() {
		return null;
	}
}
