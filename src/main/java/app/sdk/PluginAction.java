/*
 * Holds one action that a plugin declared; its fields are filled by the setters or by
 * fromJsonString. getActionLayout builds an editor row whose edits write into values. doAction
 * sends cmd to the plugin through Sdk, together with each data field's value after state
 * replacement. dataFields and values pair by position, and a missing value falls back to the
 * field's "default". toJson writes every field under the short keys and fromJsonString reads them
 * back, with colours stored as ARGB ints.
 */
package app.sdk;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.utils.StateStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An action that a plugin offers. Running it sends its command to the plugin.
 */
public class PluginAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "PLUGIN_ACTION";

	/**
	 * Keys under which toJson writes each field and fromJsonString reads it back; changing one
	 * breaks reading of saved actions.
	 */
	private static final String KEY_ID = "kId";
	private static final String KEY_PLUGIN_ID = "kPId";
	private static final String KEY_NAME = "kN";
	private static final String KEY_PREFIX = "kP";
	private static final String KEY_ACTION_TYPE = "kT";
	private static final String KEY_CMD = "kCmd";
	private static final String KEY_COLOR_LIGHT = "kCL";
	private static final String KEY_COLOR_DARK = "kCD";
	private static final String KEY_EXECUTION_TYPE = "kET";
	private static final String KEY_HOLD = "kH";
	private static final String KEY_INLINE_FORMAT = "kIF";
	private static final String KEY_DESCRIPTION = "kD";
	private static final String KEY_DATA = "kData";
	private static final String KEY_VALUES = "kValues";

	private String id = "";
	private String pluginId = "";
	private String name = "";
	private String prefix = "";
	private int type = 0;
	private String cmd = "";
	/**
	 * Defaults until a plugin or saved JSON sets others; the colour setters ignore null, so these
	 * fields are never null.
	 */
	private Color colorLight = new Color(0x5c, 0x6b, 0xc0);
	private Color colorDark = new Color(0x3f, 0x4a, 0x85);
	private int executionType = 0;
	private boolean holdFunctionality = false;
	private String inlineFormat = "";
	private JSONArray dataFields = new JSONArray();
	/**
	 * values may be shorter than dataFields; getValue fills the gap with the field's default.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	private String description = "";

	/**
	 * Sets no kMN or kCI info; getTypeString falls back to the kName set here while name is empty.
	 */
	public PluginAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Plugin action");
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	public void setId(String id) {
		// The string setters map null to "", so isEmpty checks and JSON output never meet null.
		this.id = nonNull(id);
	}

	public void setPluginId(String pluginId) {
		this.pluginId = nonNull(pluginId);
	}

	public void setName(String name) {
		this.name = nonNull(name);
	}

	public void setPrefix(String prefix) {
		this.prefix = nonNull(prefix);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCmd(String cmd) {
		this.cmd = nonNull(cmd);
	}

	public void setColorLight(Color colorLight) {
		if (colorLight != null) {
			this.colorLight = colorLight;
		}
	}

	public void setColorDark(Color colorDark) {
		if (colorDark != null) {
			this.colorDark = colorDark;
		}
	}

	public void setExecutionType(int executionType) {
		this.executionType = executionType;
	}

	public void setHoldFunctionality(boolean holdFunctionality) {
		this.holdFunctionality = holdFunctionality;
	}

	public void setInlineFormat(String inlineFormat) {
		this.inlineFormat = nonNull(inlineFormat);
	}

	/**
	 * The data fields the plugin declares for this action: JSON objects with "id", "default" and
	 * optional "choices" (see Sdk).
	 */
	public void setData(ArrayList<?> data) {
		// A null list becomes an empty array, so the loops over dataFields then run zero times.
		this.dataFields = new JSONArray(data == null ? new ArrayList<Object>() : data);
	}

	/** The values the user filled in for the data fields, in their order. */
	public void setValues(ArrayList<?> values) {
		this.values = new ArrayList<String>();
		if (values != null) {
			for (Object value : values) {
				// String.valueOf turns a null element into the text "null", not an empty value.
				this.values.add(String.valueOf(value));
			}
		}
	}

	/** The value of the data field at the index; its default when none was filled in. */
	private String getValue(int index) {
		// Callers pass indexes below dataFields.length(). Example: with three fields and values
		// ["a"], index 0 gives "a" and index 2 gives field 2's "default", or "" when it has none.
		return index < values.size() ? values.get(index) : dataFields.getJSONObject(index).optString("default");
	}

	public void setDescription(String description) {
		this.description = nonNull(description);
	}

	/**
	 * The id under which the phone sends slider values for this action.
	 */
	@Override
	public String getConnectorId() {
		return id;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	/**
	 * Sends the command to the plugin with the filled-in values, their states filled in, by data
	 * field id.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		JSONObject data = new JSONObject();
		// Keys of data are the field ids; two fields with the same id leave only the later value.
		for (int i = 0; i < dataFields.length(); i++) {
			// Replacement runs on every call and the result is not stored, so values keep their
			// placeholders for the next run.
			data.put(dataFields.getJSONObject(i).optString("id"),
					StateStore.formatWithStateReplacement(getValue(i), localStates));
		}
		// pluginId both picks the receiver and goes into the message so the plugin can check it.
		Sdk.get().send(pluginId, new JSONObject().put("type", "action").put("pluginId", pluginId).put("actionId", id)
				.put("cmd", cmd).put("data", data));
	}

	/**
	 * The row: the format with an editor in place of each {$field id$}, or the prefix and the
	 * name followed by an editor for each data field.
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<List<String>> choices = new ArrayList<List<String>>();
		ArrayList<String> current = new ArrayList<String>();
		// The three lists are built in step, so addRow can look up id, choices and current value
		// by one index.
		for (int i = 0; i < dataFields.length(); i++) {
			ids.add(dataFields.getJSONObject(i).optString("id"));
			choices.add(Sdk.strings(dataFields.getJSONObject(i).optJSONArray("choices")));
			current.add(getValue(i));
		}
		container = new InlineActionContainer(this);
		// Example: prefix "Lights" and name "Toggle" give "Lights: Toggle"; an empty prefix gives
		// just "Toggle".
		String title = (prefix.isEmpty() ? "" : prefix + ": ") + name;
		addRow(container, inlineFormat, title, ids, choices, current, (index, value) -> {
			// Pads values with defaults before the set, so editing field 2 while values holds only
			// ["a"] turns it into ["a", default of 1, new value] instead of failing.
			while (values.size() <= index) {
				values.add(getValue(values.size()));
			}
			values.set(index, value);
		});
		return container;
	}

	/**
	 * Adds the text of the format with an editor (a list when the field has choices, else a text
	 * field) in place of each {$field id$}; without a format, the name followed by every editor.
	 */
	static void addRow(InlineActionContainer container, String format, String name, List<String> ids,
			List<List<String>> choices, List<String> current, BiConsumer<Integer, String> onChange) {
		ArrayList<Object> parts = new ArrayList<Object>();
		// Without a format, the parts are the name label followed by one editor per field, in
		// field order.
		if (format.isEmpty()) {
			parts.add(name);
			for (int i = 0; i < ids.size(); i++) {
				parts.add(i);
			}
		} else {
			// Splits just before each "{$" and just after each "$}". Example: "Set {$vol$} on
			// {$dev$}" gives "Set ", "{$vol$}", " on ", "{$dev$}".
			for (String piece : format.split("(?=\\{\\$)|(?<=\\$\\})")) {
				boolean isToken = piece.startsWith("{$") && piece.endsWith("$}");
				// A token whose id is not among ids gets -1 and is kept below as literal text,
				// braces included.
				int index = isToken ? ids.indexOf(piece.substring(2, piece.length() - 2)) : -1;
				// Blank text between two adjacent tokens is dropped, so it adds no empty label.
				if (index >= 0 || !piece.isBlank()) {
					parts.add(index >= 0 ? index : piece);
				}
			}
		}
		for (int i = 0; i < parts.size(); i++) {
			// Position decides the section. A single part is FULL; otherwise the first is START
			// and the last is END. Example: four parts give START, MIDDLE, MIDDLE, END.
			int section = parts.size() == 1 ? InlineActionContainer.SECTION_FULL
					: i == 0 ? InlineActionContainer.SECTION_START
					: i == parts.size() - 1 ? InlineActionContainer.SECTION_END : InlineActionContainer.SECTION_MIDDLE;
			if (parts.get(i) instanceof String) {
				container.addLabel(section, ((String) parts.get(i)).trim());
			} else {
				int index = (Integer) parts.get(i);
				// A field with no choices gets a text field; otherwise it gets a list. Either
				// editor reports edits through onChange with its field index.
				if (choices.get(index).isEmpty()) {
					container.addText(section, current.get(index),
							value -> onChange.accept(index, String.valueOf(value)));
				} else {
					container.addList(section, String.class, current.get(index),
							new ArrayList<String>(choices.get(index)), value -> onChange.accept(index, String.valueOf(value)));
				}
			}
		}
	}

	@Override
	public String getTypeString() {
		return name.isEmpty() ? (String) getInfo("kName") : name;
	}

	@Override
	public String getUserDataString() {
		return prefix;
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public Color getColorPrimary() {
		return colorLight;
	}

	@Override
	public Color getColorPrimaryDark() {
		return colorDark;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Written under the literal key "KEY_TYPE"; fromJsonString does not read it back.
		json.put("KEY_TYPE", TYPE);
		json.put(KEY_ID, id);
		json.put(KEY_PLUGIN_ID, pluginId);
		json.put(KEY_NAME, name);
		json.put(KEY_PREFIX, prefix);
		json.put(KEY_ACTION_TYPE, type);
		json.put(KEY_CMD, cmd);
		json.put(KEY_COLOR_LIGHT, colorLight.getRGB());
		json.put(KEY_COLOR_DARK, colorDark.getRGB());
		json.put(KEY_EXECUTION_TYPE, executionType);
		json.put(KEY_HOLD, holdFunctionality);
		json.put(KEY_INLINE_FORMAT, inlineFormat);
		json.put(KEY_DESCRIPTION, description);
		json.put(KEY_DATA, dataFields);
		json.put(KEY_VALUES, new JSONArray(values));
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Each field keeps its current value when its key is absent, so partial JSON only
		// overwrites what it contains.
		id = json.optString(KEY_ID, id);
		pluginId = json.optString(KEY_PLUGIN_ID, pluginId);
		name = json.optString(KEY_NAME, name);
		prefix = json.optString(KEY_PREFIX, prefix);
		type = json.optInt(KEY_ACTION_TYPE, type);
		cmd = json.optString(KEY_CMD, cmd);
		if (json.has(KEY_COLOR_LIGHT)) {
			// Passing true keeps the alpha byte that getRGB wrote in toJson.
			colorLight = new Color(json.getInt(KEY_COLOR_LIGHT), true);
		}
		if (json.has(KEY_COLOR_DARK)) {
			colorDark = new Color(json.getInt(KEY_COLOR_DARK), true);
		}
		executionType = json.optInt(KEY_EXECUTION_TYPE, executionType);
		holdFunctionality = json.optBoolean(KEY_HOLD, holdFunctionality);
		inlineFormat = json.optString(KEY_INLINE_FORMAT, inlineFormat);
		description = json.optString(KEY_DESCRIPTION, description);
		if (json.has(KEY_DATA)) {
			// Unlike setData, a present key sets dataFields straight to the parsed array.
			dataFields = json.getJSONArray(KEY_DATA);
		}
		if (json.has(KEY_VALUES)) {
			values = Sdk.strings(json.getJSONArray(KEY_VALUES));
		}
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
