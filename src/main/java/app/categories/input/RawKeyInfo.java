package app.categories.input;

import javafx.scene.input.KeyCode;

import org.json.JSONObject;

/**
 * One keyboard key of a hold-key action: its key code and the name shown to the user.
 */
public class RawKeyInfo {

	/**
	 * Short JSON keys; changing them stops stored actions from reading back.
	 */
	private static final String KEY_CODE = "kC";
	private static final String KEY_NAME = "kN";

	private final int keyCode;
	private final String name;

	public RawKeyInfo(int keyCode, String name) {
		this.keyCode = keyCode;
		// A null name becomes empty, so toString and the JSON never hold null.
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

	/**
	 * @return the key with its Windows virtual-key code, which equals the JavaFX code for letters,
	 *         digits, function, arrow and modifier keys; punctuation and the others are mapped here
	 */
	public static RawKeyInfo fromKeyCode(KeyCode code) {
		int keyCode;
		switch (code) {
			case ENTER:
				keyCode = 13;
				break;
			case DELETE:
				keyCode = 46;
				break;
			case INSERT:
				keyCode = 45;
				break;
			case WINDOWS:
				keyCode = 91;
				break;
			case SEMICOLON:
				keyCode = 186;
				break;
			case EQUALS:
				keyCode = 187;
				break;
			case COMMA:
				keyCode = 188;
				break;
			case MINUS:
				keyCode = 189;
				break;
			case PERIOD:
				keyCode = 190;
				break;
			case SLASH:
				keyCode = 191;
				break;
			case BACK_QUOTE:
				keyCode = 192;
				break;
			case OPEN_BRACKET:
				keyCode = 219;
				break;
			case BACK_SLASH:
				keyCode = 220;
				break;
			case CLOSE_BRACKET:
				keyCode = 221;
				break;
			case QUOTE:
				keyCode = 222;
				break;
			case PRINTSCREEN:
				keyCode = 44;
				break;
			case CONTEXT_MENU:
				keyCode = 93;
				break;
			// Any key not listed above is sent with its JavaFX code unchanged.
			default:
				keyCode = code.getCode();
		}
		return new RawKeyInfo(keyCode, code.getName());
	}

	public static RawKeyInfo fromJson(JSONObject json) {
		// A missing code reads as 0 and a missing name as empty.
		return new RawKeyInfo(json.optInt(KEY_CODE, 0), json.optString(KEY_NAME, ""));
	}

	@Override
	public String toString() {
		return name;
	}
}
