package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import javafx.scene.layout.Pane;

/**
 * Sets the on/off state of another button, found by its id; the flow runner applies it.
 */
public class LogicSetOtherButtonState extends BaseAction {

	private static final long serialVersionUID = 5190781153408735211L;

	public static final String TYPE = "LOGIC_SET_OTHER_BUTTON_STATE";

	private static final String KEY_BUTTON_ID = "kB";
	private static final String KEY_VALUE = "kV";

	public LogicSetOtherButtonState() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Set state of other button");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Free-text button id, stored unchecked; it starts empty.
		addData(KEY_BUTTON_ID, "");
		// Must stay a Boolean, because isValueSet casts it.
		addData(KEY_VALUE, true);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// applied by the flow runner
	}

	/**
	 * @return the id of the button whose state is set
	 */
	public String getButtonId() {
		return (String) getData(KEY_BUTTON_ID);
	}

	/**
	 * @return the state to set: true on, false off
	 */
	public boolean isValueSet() {
		return (Boolean) getData(KEY_VALUE);
	}

	@Override
	public String getUserDataString() {
		// For example, "btn7 => OFF".
		return getButtonId() + " => " + (isValueSet() ? "ON" : "OFF");
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicSetOtherButtonState.prefix"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, getButtonId(),
				newValue -> updateData(KEY_BUTTON_ID, (String) newValue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicSetOtherButtonState.to"));
		// Shares the on/off choice of LogicSetButtonState, writing a Boolean under KEY_VALUE.
		LogicSetButtonState.addOnOffList(this, container, KEY_VALUE);
		return container;
	}
}
