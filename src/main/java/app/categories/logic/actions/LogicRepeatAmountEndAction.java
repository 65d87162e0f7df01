package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

/**
 * Closes a repeat block; the flow runner jumps back to the repeat action while passes remain.
 */
public class LogicRepeatAmountEndAction extends BaseAction {

	private static final long serialVersionUID = 2680151384339611520L;

	public static final String TYPE = "LOGIC_REPEAT_AMOUNT_END_ACTION";

	public LogicRepeatAmountEndAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "END REPEAT");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	/**
	 * Nothing runs here; the flow runner uses this action's position to close the repeat block.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// handled by the flow runner
	}
}
