package app.section.flows;

import app.mainscreen.BaseInfoView;

/**
 * The right-hand panel of the Flows tab: what flows are, with the free-version notice.
 */
public class FlowsInfoView extends BaseInfoView {

	public FlowsInfoView() {
		// Title and description text are read from the message bundle under these keys.
		super("MainStage.sub_title_flows_info", "FlowsInfoView.description", true);
	}
}
