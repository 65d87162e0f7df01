package app.core.objects;

import app.core.api.actions.BaseAction;
import app.section.flows.FlowTemplate;

/**
 * One place where something is referenced: an action inside a flow.
 */
public class FindResult {

	private final FlowTemplate flow;
	private final BaseAction action;

	public FindResult(FlowTemplate flow, BaseAction action) {
		this.flow = flow;
		this.action = action;
	}

	public FlowTemplate getFlow() {
		return flow;
	}

	public BaseAction getAction() {
		return action;
	}

	@Override
	public String toString() {
		return flow.getName() + ": " + action.toDetailedString();
	}
}
