package app.categories.input;

import org.json.JSONObject;

/**
 * One keyboard key of a hold-key action: its key code and the name shown to the user.
 */
public class RawKeyInfo {

	private static final String KEY_CODE = "kC";
	private static final String KEY_NAME = "kN";

	private final int keyCode;
	private final String name;

	public RawKeyInfo(int keyCode, String name) {
		this.keyCode = keyCode;
		this.name = name == null ? "" : name;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public String getName() {
		return name;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_CODE, keyCode);
		json.put(KEY_NAME, name);
		return json;
	}

	public static RawKeyInfo fromJson(JSONObject json) {
		return new RawKeyInfo(json.optInt(KEY_CODE, 0), json.optString(KEY_NAME, ""));
	}

	@Override
	public String toString() {
		return name;
	}
}
