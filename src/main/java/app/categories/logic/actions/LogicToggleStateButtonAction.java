package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

/**
 * Switches the on/off state of the button that runs the flow; the flow runner applies it.
 */
public class LogicToggleStateButtonAction extends BaseAction {

	private static final long serialVersionUID = 8021735390745962016L;

	/**
	 * The type text differs from the class name; this text, not the class name, is what is set as
	 * kActionType.
	 */
	public static final String TYPE = "LOGIC_TOGGLE_BUTTON_STATE";

	public LogicToggleStateButtonAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Toggle button state");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// applied by the flow runner, which knows the button
	}
}
