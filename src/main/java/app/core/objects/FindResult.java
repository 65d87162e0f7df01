package app.core.objects;

import app.core.api.actions.BaseAction;
import app.section.flows.FlowTemplate;

/**
 * One place where something is referenced: an action inside a flow, or an action of a button on a
 * page.
 */
public class FindResult {

	private final FlowTemplate flow;
	private final TemplatePage page;
	private final GridLocation location;
	private final BaseAction action;

	public FindResult(FlowTemplate flow, BaseAction action) {
		this(flow, null, null, action);
	}

	/**
	 * A hit in the button at the location of the page.
	 */
	public FindResult(TemplatePage page, GridLocation location, BaseAction action) {
		this(null, page, location, action);
	}

	/**
	 * Exactly one of flow and page is set, as the public constructors show; toString picks its
	 * form by page.
	 */
	private FindResult(FlowTemplate flow, TemplatePage page, GridLocation location, BaseAction action) {
		this.flow = flow;
		this.page = page;
		this.location = location;
		this.action = action;
	}

	/**
	 * @return the flow holding the action, null for a button hit
	 */
	public FlowTemplate getFlow() {
		return flow;
	}

	@Override
	public String toString() {
		if (page != null) {
			// Column and row are shown counting from 1: location (0, 2) shows as "(1, 3)".
			return page.getTitle() + " (" + (location.x + 1) + ", " + (location.y + 1) + "): " + action.toDetailedString();
		}
		// A flow hit shows the flow name before the action.
		return flow.getName() + ": " + action.toDetailedString();
	}
}
