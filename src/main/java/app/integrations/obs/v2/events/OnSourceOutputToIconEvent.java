package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

/**
 * Event: shows the picture of an OBS source as the icon of its button.
 */
public class OnSourceOutputToIconEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "OBS_SOURCE_OUTPUT_TO_ICON_EVENT";

	/** Name of the source. */
	private static final String KEY_SOURCE = "kS";

	public OnSourceOutputToIconEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Show OBS source output as icon");
		setInfo("kMN", Messages.getString("OnSourceOutputToIconEvent.menu_name"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// TODO(integrations): the OBS connection sends the source output as the button icon.
	}
}
