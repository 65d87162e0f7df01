package app.categories.input.actions;

import app.WindowsFuncJNI;
import app.categories.input.RawKeyInfo;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.utils.OSUtils;

import java.util.ArrayList;

import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presses keys down and keeps them down until the hold-key end action with the same id releases
 * them; the actions between run while the keys are held.
 */
public class HoldKeyPressAction extends BaseAction {

	private static final long serialVersionUID = -1289245367123893560L;

	public static final String TYPE = "HOLD_KEY_PRESS_ACTION";

	private static final String KEY_ID = "kId";
	private static final String KEY_KEYS = "kK";

	/**
	 * Same default as the end action's id, so a fresh pair matches without edits.
	 */
	private String id = "1";
	private final ArrayList<RawKeyInfo> keysToPress = new ArrayList<>();

	/** 0 no error; 30 no end action with the same id. */
	private int errorCode = 0;

	public HoldKeyPressAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Hold keys");
		setInfo("kCI", 3);
		setInfo("kColorIndex", 4);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	/**
	 * @return the id that pairs this action with its end action
	 */
	public String getId() {
		return id;
	}

	/**
	 * Any nonzero code makes isValid false; only 30 has its own message.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public void doAction(LocalStates localStates) {
		pressKeys(keysToPress, true);
	}

	/**
	 * Presses the keys down, in order, or releases them. Only Windows has the native keyboard
	 * library; elsewhere the keys are logged.
	 */
	static void pressKeys(ArrayList<RawKeyInfo> keys, boolean down) {
		// On other systems nothing is pressed, and the end action's release is likewise only
		// logged.
		if (!OSUtils.isWindowsOs()) {
			Logger.get().log("Actions", (down ? "Holding keys " : "Releasing keys ") + keys
					+ " needs Windows, no keys sent");
			return;
		}
		WindowsFuncJNI jni = new WindowsFuncJNI();
		// Keys go down in list order, and the end action releases them in the same order, not
		// reversed.
		for (RawKeyInfo key : keys) {
			if (down) {
				jni.doRawKeyPressDownV2(0, key.getKeyCode());
			} else {
				jni.doRawKeyPressUpV2(0, key.getKeyCode());
			}
		}
	}

	@Override
	public boolean isValid() {
		return errorCode == 0 && super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		if (errorCode == 30) {
			return Messages.getString("BadAction.hold_key_press_no_end");
		}
		return super.getInvalidMessage();
	}

	@Override
	public JSONObject toJson() {
		return toJson(TYPE, id, keysToPress);
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// A missing id keeps the current one.
		id = json.optString(KEY_ID, id);
		readKeys(json, keysToPress);
	}

	@Override
	public String getUserDataString() {
		return id + " " + keysToPress;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HoldKeyPressAction.prefix"));
		// Every id change pushes these keys to the end actions that carry the new id.
		container.addText(InlineActionContainer.SECTION_MIDDLE, id, newValue -> {
			id = (String) newValue;
			updateEndActions();
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("HoldKeyPressAction.keys"));
		TextField keysField = container.addSimpleText(InlineActionContainer.SECTION_END, keysToPress.toString(),
				newValue -> {
				});
		keysField.setEditable(false);
		// A key pressed in the field is added to the keys to hold; Backspace clears them.
		keysField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			// Consumed so the key is neither typed into the field nor handled further by the
			// window.
			event.consume();
			if (event.getCode() == KeyCode.BACK_SPACE) {
				keysToPress.clear();
			} else {
				RawKeyInfo key = RawKeyInfo.fromKeyCode(event.getCode());
				// A key already listed with the same code is not added twice; first-press order is
				// kept.
				if (keysToPress.stream().noneMatch(k -> k.getKeyCode() == key.getKeyCode())) {
					keysToPress.add(key);
				}
			}
			keysField.setText(keysToPress.toString());
			updateEndActions();
		});
		return container;
	}

	/**
	 * Gives the release actions with the same id these keys, through the button editor showing
	 * this action.
	 */
	private void updateEndActions() {
		// Only inside the button editor window. Elsewhere, for example before the layout is shown,
		// the end actions are left as they are.
		if (container != null && container.getScene() != null
				&& container.getScene().getWindow() instanceof TouchButtonStage) {
			((TouchButtonStage) container.getScene().getWindow()).updateHoldPressEndWithId(id, keysToPress);
		}
	}

	/**
	 * @return the JSON of a hold-key action or end action
	 */
	static JSONObject toJson(String type, String id, ArrayList<RawKeyInfo> keys) {
		JSONObject json = new JSONObject();
		json.put(KEY_TYPE, type);
		json.put(KEY_ID, id);
		JSONArray array = new JSONArray();
		for (RawKeyInfo key : keys) {
			array.put(key.toJson());
		}
		json.put(KEY_KEYS, array);
		return json;
	}

	/**
	 * Replaces the keys with the ones stored in the JSON.
	 */
	static void readKeys(JSONObject json, ArrayList<RawKeyInfo> keys) {
		// Without a key array the keys stay untouched; entries that are not objects are skipped.
		JSONArray array = json.optJSONArray(KEY_KEYS);
		if (array == null) {
			return;
		}
		keys.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject key = array.optJSONObject(i);
			if (key != null) {
				keys.add(RawKeyInfo.fromJson(key));
			}
		}
	}

	static String readId(JSONObject json, String defaultId) {
		return json.optString(KEY_ID, defaultId);
	}
}
