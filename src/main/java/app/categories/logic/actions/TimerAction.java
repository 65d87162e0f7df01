/*
 * Stores the wait as text that may hold state codes plus a timer system number, and builds the
 * inline editor for both. getTimerValueInMs replaces the state codes and parses the wait, which
 * doAction then sleeps on the calling thread. The timer system only selects which of the two
 * behaviours described below applies.
 */
package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

/**
 * Waits before the next action. Timer system 1 sleeps on the flow's thread; system 2 ends the
 * thread and lets the flow runner continue on a new one after the wait.
 */
public class TimerAction extends BaseAction {

	private static final long serialVersionUID = 3356170944281870275L;

	public static final String TYPE = "TIMER_ACTION";

	private static final String KEY_VALUE = "kV";
	private static final String KEY_TIMER_SYSTEM = "kTS";

	public TimerAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Timer");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The wait is kept as a string so it can hold state codes; the default is 1000 ms with
		// system 1.
		addData(KEY_VALUE, "1000");
		addData(KEY_TIMER_SYSTEM, 1);
	}

	/**
	 * @return 1 to wait on the flow's thread, 2 to continue on a new thread
	 */
	public int getTimerSystem() {
		// The stored data is read as an Integer, as written by the constructor and by the editor
		// list.
		return (Integer) getData(KEY_TIMER_SYSTEM);
	}

	/**
	 * @return the wait in milliseconds; 0 when the value is not a whole number
	 */
	public long getTimerValueInMs(LocalStates localStates) {
		String value = StateStore.formatWithStateReplacement((String) getData(KEY_VALUE), localStates);
		try {
			// " 250 " gives 250; "-50" is clamped to 0; "abc" or an empty result throws, is logged
			// and gives 0.
			return Math.max(0, Long.parseLong(value.trim()));
		} catch (Exception e) {
			Logger.get().logError("Action Flow", "Timer value is not a number: " + value);
			return 0;
		}
	}

	@Override
	public void doAction(LocalStates localStates) {
		try {
			// A zero wait returns at once; on interruption the flag is set again so the thread's
			// interrupted state stays visible to code running after this action.
			Thread.sleep(getTimerValueInMs(localStates));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public String getUserDataString() {
		// Shows the stored text, so state codes appear unreplaced.
		return getData(KEY_VALUE) + " ms";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		ArrayList<IntStringPair> systems = new ArrayList<>();
		systems.add(new IntStringPair(1, Messages.getString("TimerAction.system_wait")));
		systems.add(new IntStringPair(2, Messages.getString("TimerAction.system_new_thread")));

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("TimerAction.prefix"));
		container.addIntAndTag(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_VALUE),
				newValue -> updateData(KEY_VALUE, (String) newValue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TimerAction.suffix_ms"));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("TimerAction.label_using_timer_system"));
		// System 2 selects index 1; any other value selects index 0, system 1.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class,
				systems.get(getTimerSystem() == 2 ? 1 : 0), systems,
				newValue -> updateData(KEY_TIMER_SYSTEM, ((IntStringPair) newValue).getKey()));
		return container;
	}
}
