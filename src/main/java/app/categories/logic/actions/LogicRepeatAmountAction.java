package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import javafx.scene.layout.Pane;

/**
 * Opens a repeat block: the actions up to the matching repeat end run the given number of times.
 * The amount may hold state codes.
 */
public class LogicRepeatAmountAction extends BaseAction {

	private static final long serialVersionUID = -1370290211418226543L;

	public static final String TYPE = "LOGIC_REPEAT_AMOUNT_ACTION";

	private static final String KEY_AMOUNT = "kA";

	public LogicRepeatAmountAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Repeat");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Stored as text so it may hold state codes; by default the block runs twice.
		addData(KEY_AMOUNT, "2");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// the flow runner repeats the block
	}

	/**
	 * @return how many times the block runs; 1 when the amount is not a whole number
	 */
	public int getAmount(LocalStates localStates) {
		// State codes are replaced on each call, so the amount can differ from run to run.
		String amount = StateStore.formatWithStateReplacement((String) getData(KEY_AMOUNT), localStates);
		try {
			// For example, " 3 " gives 3. Zero and negative numbers are returned as they are.
			return Integer.parseInt(amount.trim());
		} catch (Exception e) {
			Logger.get().logError("Action Flow", "Repeat amount is not a number: " + amount + ", running once");
			return 1;
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicRepeatAmountAction.prefix"));
		container.addIntAndTag(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_AMOUNT),
				newValue -> updateData(KEY_AMOUNT, (String) newValue));
		container.addLabel(InlineActionContainer.SECTION_END, Messages.getString("LogicRepeatAmountAction.suffix"));
		return container;
	}
}
