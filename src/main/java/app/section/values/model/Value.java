package app.section.values.model;

import app.core.objects.IntStringPair;
import app.section.values.ValueManager;

import org.json.JSONObject;

/**
 * A user-defined value: an id (also its state id), a display name, the value it starts with, a
 * colour and a value type. Local values use their $local{...} code as id.
 */
public class Value {

	/**
	 * Value type of a text value.
	 */
	public static final int TYPE_TEXT = 0;
	/**
	 * Value type of a number value.
	 */
	public static final int TYPE_NUMBER = 1;

	private static final String KEY_ID = "id";
	private static final String KEY_PRETTY_NAME = "prettyName";
	private static final String KEY_DEFAULT_VALUE = "defaultValue";
	private static final String KEY_COLOR = "color";
	private static final String KEY_TYPE_ID = "typeId";
	private static final String KEY_TYPE_NAME = "typeName";

	private String id;
	private String prettyName;
	private String defaultValue;
	/**
	 * New values get the first entry of ValueManager.colorValues as their colour. A JSON entry or
	 * a setColor call with a null or blank colour keeps this colour.
	 */
	private String color = ValueManager.colorValues[0];
	private IntStringPair valueType;

	public Value(String id, String prettyName, String defaultValue) {
		this.id = id;
		this.prettyName = prettyName;
		this.defaultValue = defaultValue;
	}

	/**
	 * Reads a value from the JSON written by getJson. Older entries that name the fields "name",
	 * "desc" or "default" are read too.
	 *
	 * @throws org.json.JSONException when the text is not a JSON object or has no id
	 */
	public static Value fromJsonString(String json) {
		JSONObject obj = new JSONObject(json);
		String id = obj.getString(KEY_ID);
		// The name comes from the first key present among "prettyName", "name" and "desc". When
		// none of them is present, the id itself is used.
		String prettyName = obj.optString(KEY_PRETTY_NAME, obj.optString("name", obj.optString("desc", id)));
		// A missing default becomes "", never null.
		String defaultValue = obj.optString(KEY_DEFAULT_VALUE, obj.optString("default", ""));
		Value value = new Value(id, prettyName, defaultValue);
		if (obj.has(KEY_COLOR)) {
			value.setColor(obj.getString(KEY_COLOR));
		}
		// Without "typeId" the value type stays null, so isNumber() is false for entries that have
		// no type.
		if (obj.has(KEY_TYPE_ID)) {
			value.setValueType(new IntStringPair(obj.getInt(KEY_TYPE_ID), obj.optString(KEY_TYPE_NAME, "")));
		}
		return value;
	}

	public JSONObject getJson() {
		JSONObject obj = new JSONObject();
		obj.put(KEY_ID, id);
		obj.put(KEY_PRETTY_NAME, prettyName);
		// A null default is written as "", which reads back as "" rather than null.
		obj.put(KEY_DEFAULT_VALUE, defaultValue == null ? "" : defaultValue);
		obj.put(KEY_COLOR, color);
		if (valueType != null) {
			obj.put(KEY_TYPE_ID, valueType.getKey());
			obj.put(KEY_TYPE_NAME, valueType.getValue());
		}
		return obj;
	}

	/**
	 * The text token replaced by the current value: $val{id}, or the id itself for local values.
	 */
	public String getCode() {
		// Any id containing "$local{" is taken as the whole token. Any other id is wrapped, so the
		// id "abc" gives "$val{abc}".
		if (id != null && id.contains("$local{")) {
			return id;
		}
		return "$val{" + id + "}";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the colour as a "#rrggbb" hex string
	 */
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		// Null or blank input is ignored and the previous colour stays.
		if (color != null && !color.isBlank()) {
			this.color = color;
		}
	}

	public void setValueType(IntStringPair valueType) {
		this.valueType = valueType;
	}

	public boolean isNumber() {
		return valueType != null && valueType.getKey() == TYPE_NUMBER;
	}

	@Override
	public String toString() {
		return prettyName;
	}
}
