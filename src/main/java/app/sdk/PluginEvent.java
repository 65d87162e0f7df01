package app.sdk;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An event that a plugin offers: it matches when the plugin state with the value state id takes
 * the value the user chose.
 */
public class PluginEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static final String TYPE = "PLUGIN_EVENT";

	private static final String KEY_ID = "kId";
	private static final String KEY_NAME = "kN";
	private static final String KEY_EVENT_TYPE = "kT";
	private static final String KEY_FORMAT = "kF";
	private static final String KEY_VALUE_TYPE = "kVT";
	private static final String KEY_CHOICES = "kCh";
	private static final String KEY_VALUE_STATE_ID = "kVSI";
	private static final String KEY_USER_VALUE = "kUV";

	private String id = "";
	private String name = "";
	private int type = 0;
	private String format = "";
	private String valueType = "";
	private ArrayList<String> choices = new ArrayList<String>();
	private String valueStateId = "";
	private String userValue = null;

	public PluginEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Plugin event");
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	public void setId(String id) {
		this.id = nonNull(id);
	}

	public void setName(String name) {
		this.name = nonNull(name);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFormat(String format) {
		this.format = nonNull(format);
	}

	public void setValueType(String valueType) {
		this.valueType = nonNull(valueType);
	}

	/** The values the user can choose from; stored as their text. */
	public void setChoices(ArrayList<?> choices) {
		// A new list replaces the old one, and null leaves it empty; each element is stored as its
		// text, so 5 becomes "5" and a null element becomes "null".
		this.choices = new ArrayList<String>();
		if (choices != null) {
			for (Object choice : choices) {
				this.choices.add(String.valueOf(choice));
			}
		}
	}

	public void setValueStateId(String valueStateId) {
		this.valueStateId = nonNull(valueStateId);
	}

	/** Id of the plugin state this event watches. */
	public String getValueStateId() {
		return valueStateId;
	}

	/** The value the state must take, or null when the user has not chosen one. */
	public String getUserValue() {
		return userValue;
	}

	/**
	 * The row: the format (or the name) with a list of the choices, or a text field when there are
	 * none, in place of its {$...$}; it sets the value the state must take.
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The row is built once and reused, so later changes to format or choices do not reach a
		// row that is already shown.
		if (container != null) {
			return container;
		}
		// (?s) lets the token span line breaks; the format matches only when it holds a {$...$}
		// pair.
		boolean hasToken = format.matches("(?s).*\\{\\$.*?\\$\\}.*");
		// Takes the text of the first token only, e.g. "Volume {$vol$} now" gives "vol"; later
		// tokens stay as text.
		String token = hasToken ? format.replaceFirst("(?s).*?\\{\\$(.*?)\\$\\}.*", "$1") : "";
		container = new InlineActionContainer(this);
		// Without a token an empty format is passed; the row has one field, so the callback
		// ignores the index.
		PluginAction.addRow(container, hasToken ? format : "", name, List.of(token), List.of(choices),
				List.of(getUserDataString()), (index, value) -> userValue = value);
		return container;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}

	@Override
	public String getTypeString() {
		// An empty name falls back to the kName set in the constructor.
		return name.isEmpty() ? (String) getInfo("kName") : name;
	}

	@Override
	public String getUserDataString() {
		return userValue == null ? "" : userValue;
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
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// The type is stored under the literal text "KEY_TYPE", not under a k-prefixed key like
		// the fields below.
		json.put("KEY_TYPE", TYPE);
		json.put(KEY_ID, id);
		json.put(KEY_NAME, name);
		json.put(KEY_EVENT_TYPE, type);
		json.put(KEY_FORMAT, format);
		json.put(KEY_VALUE_TYPE, valueType);
		json.put(KEY_CHOICES, new JSONArray(choices));
		json.put(KEY_VALUE_STATE_ID, valueStateId);
		// The key is left out when no value was chosen, so fromJsonString can tell "not chosen"
		// (null) from an empty choice ("").
		if (userValue != null) {
			json.put(KEY_USER_VALUE, userValue);
		}
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// A missing key keeps the current value of the field.
		id = json.optString(KEY_ID, id);
		name = json.optString(KEY_NAME, name);
		type = json.optInt(KEY_EVENT_TYPE, type);
		format = json.optString(KEY_FORMAT, format);
		valueType = json.optString(KEY_VALUE_TYPE, valueType);
		JSONArray array = json.optJSONArray(KEY_CHOICES);
		// A missing array keeps the current choices; a present one replaces them, even when it is
		// empty.
		if (array != null) {
			choices = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				choices.add(array.optString(i));
			}
		}
		valueStateId = json.optString(KEY_VALUE_STATE_ID, valueStateId);
		// An absent key reads back as null, matching what toJson leaves out.
		userValue = json.has(KEY_USER_VALUE) ? json.optString(KEY_USER_VALUE) : null;
	}

	/**
	 * This keeps every field but userValue non-null.
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
