package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

/**
 * Stops the flow: the actions after it do not run.
 */
public class LogicStopButtonExecution extends BaseAction {

	/**
	 * Fixed so serialized actions still load after the class changes.
	 */
	private static final long serialVersionUID = -5843201934470265398L;

	public static final String TYPE = "LOGIC_STOP_BUTTON_EXECUTION";

	public LogicStopButtonExecution() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Stop flow");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// the flow runner stops at this action
	}
}
