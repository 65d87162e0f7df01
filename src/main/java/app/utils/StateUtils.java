package app.utils;

import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TouchObject;

import java.util.ArrayList;

/**
 * Helpers for flows that depend on states: the simple IF, button title updates and restoring
 * the visuals that belong to a button's on/off state.
 */
public class StateUtils {

	/**
	 * Only static helpers, so no instances are made.
	 */
	private StateUtils() {
	}

	/**
	 * Evaluates a simple IF action: the state (or local value) compared with the action's value,
	 * in which codes are replaced first.
	 *
	 * @param loc the location of the button running the flow, may be null
	 * @return true when the condition holds
	 */
	public static boolean checkIfStatement(LogicIfAction action, GridLocation loc, String pageId, boolean defaultState, LocalStates localStates) {
		// Codes in the compare value are replaced with their current values first, using the
		// flow's local states, so the state is compared with the resolved text.
		String expected = StateStore.formatWithStateReplacement(action.getCompareValue(), localStates);
		boolean isEqual = StateStore.getInstance().checkStringState(action.getStateId(), expected, localStates);
		// Only COMPARE_NOT_EQUAL inverts the result; any other compare type is treated as an
		// equality test.
		return action.getCompareType() == LogicIfAction.COMPARE_NOT_EQUAL ? !isEqual : isEqual;
	}

	/**
	 * Sends a new title for the button at the location on the page to the device.
	 */
	public static void doChangeButtonTextWith(String pageTitle, GridLocation loc, String text) {
		ChangeButtonVisualsAction action = new ChangeButtonVisualsAction();
		action.setChangeTitle(true);
		action.setNewTitle(text);
		action.setButtonIndex(loc);
		action.setPageName(pageTitle);
		// Run at once, outside any flow, so no local states are passed.
		action.doAction(null);
	}

	/**
	 * After a page was sent to the device the buttons show their designed visuals again. For a
	 * button whose on/off state differs from its initial state this runs the visual changes of the
	 * "button state changes" events that match its current state.
	 */
	public static void redoVisualStateChanges(TouchObject touchObject, String pageTitle, GridLocation loc) {
		if (touchObject == null || loc == null) {
			return;
		}
		// States are kept under the page id without the old extension, so a title that still ends
		// in ".tml" finds the same state.
		String pageId = Tools.backwardsCompatiblePageTitle(pageTitle);
		boolean initialState = touchObject.isInitialBooleanState();
		boolean currentState = StateStore.getInstance().getBoolState(pageId, loc, initialState);
		// The device already shows the designed visuals for the initial state, so there is nothing
		// to redo.
		if (currentState == initialState) {
			return;
		}

		ArrayList<BaseAction> actions = new ArrayList<>();
		// Each event starts a new section, and the actions after it are collected only when it is
		// a button change event for the current value. Actions before the first event are never
		// collected.
		boolean collecting = false;
		for (BaseAction action : touchObject.getEvents()) {
			if (action.isEvent()) {
				collecting = action instanceof OnButtonChangeEvent && ((OnButtonChangeEvent) action).isValueSet() == currentState;
			} else if (collecting) {
				actions.add(action);
			}
		}
		if (actions.isEmpty()) {
			return;
		}

		Logger.get().log("States", "Restoring the visuals of the button at " + loc + " on page " + pageTitle);
		// The flow is given ChangeButtonVisualsAction as its only supported action class.
		ArrayList<Class<?>> supported = new ArrayList<>();
		supported.add(ChangeButtonVisualsAction.class);
		new ExecuteFlowThread(actions, supported, pageTitle, loc.copy(), initialState).start();
	}
}
