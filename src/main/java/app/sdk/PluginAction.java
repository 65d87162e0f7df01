package app.sdk;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;

import java.awt.Color;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An action that a plugin offers. Running it sends its command to the plugin.
 */
public class PluginAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "PLUGIN_ACTION";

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

	private String id = "";
	private String pluginId = "";
	private String name = "";
	private String prefix = "";
	private int type = 0;
	private String cmd = "";
	private Color colorLight = new Color(0x5c, 0x6b, 0xc0);
	private Color colorDark = new Color(0x3f, 0x4a, 0x85);
	private int executionType = 0;
	private boolean holdFunctionality = false;
	private String inlineFormat = "";
	private ArrayList<?> dataFields = new ArrayList<Object>();
	private ArrayList<?> values = new ArrayList<Object>();
	private String description = "";

	public PluginAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Plugin action");
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	public void setId(String id) {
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

	/** The data fields the plugin declares for this action. */
	public void setData(ArrayList<?> data) {
		this.dataFields = data == null ? new ArrayList<Object>() : data;
	}

	/** The values the user filled in for the data fields. */
	public void setValues(ArrayList<?> values) {
		this.values = values == null ? new ArrayList<Object>() : values;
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

	@Override
	public void doAction(LocalStates localStates) {
		// TODO(integrations): send the command with the filled-in values to the plugin.
		Logger.get().log("Plugins", "Plugin " + pluginId + " is not running, cannot run action " + id);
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
		// TODO(integrations): save the data fields and the values the user filled in.
		JSONObject json = new JSONObject();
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
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		id = json.optString(KEY_ID, id);
		pluginId = json.optString(KEY_PLUGIN_ID, pluginId);
		name = json.optString(KEY_NAME, name);
		prefix = json.optString(KEY_PREFIX, prefix);
		type = json.optInt(KEY_ACTION_TYPE, type);
		cmd = json.optString(KEY_CMD, cmd);
		if (json.has(KEY_COLOR_LIGHT)) {
			colorLight = new Color(json.getInt(KEY_COLOR_LIGHT), true);
		}
		if (json.has(KEY_COLOR_DARK)) {
			colorDark = new Color(json.getInt(KEY_COLOR_DARK), true);
		}
		executionType = json.optInt(KEY_EXECUTION_TYPE, executionType);
		holdFunctionality = json.optBoolean(KEY_HOLD, holdFunctionality);
		inlineFormat = json.optString(KEY_INLINE_FORMAT, inlineFormat);
		description = json.optString(KEY_DESCRIPTION, description);
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
