/*
 * Keeps the id of a hold-key action and the keys to release, and on running releases them through
 * HoldKeyPressAction.pressKeys with down set to false. JSON writing and reading go through the
 * static helpers of HoldKeyPressAction, so both actions share one format. Only the id is editable
 * here; the keys come from stored JSON or from callers using getKeysToPress or addKeyValue.
 */
package app.categories.input.actions;

import app.categories.input.RawKeyInfo;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Releases the keys held by the hold-key action with the same id.
 */
public class HoldKeyPressEndAction extends BaseAction {

	private static final long serialVersionUID = 6150322512408877095L;

	public static final String TYPE = "HOLD_KEY_PRESS_END_ACTION";

	private String id = "1";
	/**
	 * Never reassigned, only cleared and refilled, so callers holding the list from getKeysToPress
	 * see later changes.
	 */
	private final ArrayList<RawKeyInfo> keysToPress = new ArrayList<>();

	public HoldKeyPressEndAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Release held keys");
		setInfo("kCI", 3);
		setInfo("kColorIndex", 4);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	/**
	 * @return the id of the hold-key action whose keys are released
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the keys to release; the list itself, so callers may change it
	 */
	public ArrayList<RawKeyInfo> getKeysToPress() {
		return keysToPress;
	}

	public void addKeyValue(RawKeyInfo key) {
		keysToPress.add(key);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Keys go up in list order; off Windows pressKeys only logs them and sends nothing.
		HoldKeyPressAction.pressKeys(keysToPress, false);
	}

	@Override
	public JSONObject toJson() {
		return HoldKeyPressAction.toJson(TYPE, id, keysToPress);
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// A missing id keeps the current one; a missing key array leaves the keys as they are,
		// while a present one replaces them all.
		id = HoldKeyPressAction.readId(json, id);
		HoldKeyPressAction.readKeys(json, keysToPress);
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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("HoldKeyPressEndAction.prefix"));
		// The layout is built once and cached in container; editing the id here leaves the keys
		// unchanged.
		container.addText(InlineActionContainer.SECTION_END, id, newValue -> id = (String) newValue);
		return container;
	}
}
