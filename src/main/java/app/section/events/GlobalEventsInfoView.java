package app.section.events;

import app.mainscreen.BaseInfoView;

/**
 * The right-hand panel of the Global events tab: what global events are, with the free-version
 * notice.
 */
public class GlobalEventsInfoView extends BaseInfoView {

	public GlobalEventsInfoView() {
		// Title and description text are read from the message bundle under these keys.
		super("MainStage.sub_title_global_events_info", "GlobalEventsInfoView.description", true);
	}
}
