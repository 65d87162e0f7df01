package app.section.logs;

import app.mainscreen.BaseInfoView;

/**
 * The panel beside the Logs tab, explaining what the log shows.
 */
public class LogInfoView extends BaseInfoView {

	public LogInfoView() {
		// The description comes only from message keys; nothing else is added below.
		super("MainStage.sub_title_logs_info", "LogInfoView.description", false);
	}
}
