/*
 * An action whose doAction does nothing and which keeps no state.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

public class LogicIfAndElseAction extends BaseAction {

	@Override
	public void doAction(LocalStates localStates) {
		
	}
}
