package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

/**
 * Event: shows the OBS CPU usage as the text of its button.
 */
public class OnObsCPUToTextEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "OBS_CPU_TO_TEXT_EVENT";

	/** Text written on the button. */
	private static final String KEY_TEXT = "kT";

	public OnObsCPUToTextEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Show OBS CPU usage on button");
		setInfo("kMN", Messages.getString("OnObsCPUToTextEvent.menu_name"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_TEXT, "");
	}

	/** The text to write on the button. */
	public String getText() {
		// TODO(integrations): fill in the CPU usage reported by OBS.
		Object value = getData(KEY_TEXT);
		return value == null ? "" : value.toString();
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
