package app.integrations.photoshop.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

/**
 * Event: the brush hardness becomes (kC 0) or stops being (kC 1) the hardness under "kT".
 */
public class PhotoshopOnCurrentToolHardnessChangeEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "PS_ON_TOOL_HARDNESS_CHANGED_EVENT";

	/** 0 equal, 1 not equal. */
	private static final String KEY_COMPARE = "kC";
	/** Brush hardness in percent. */
	private static final String KEY_HARDNESS = "kT";

	public PhotoshopOnCurrentToolHardnessChangeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Photoshop brush hardness changes");
		setInfo("kMN", Messages.getString("PhotoshopOnCurrentToolHardnessChangeEvent.menu_name"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_COMPARE, 0);
		addData(KEY_HARDNESS, 100);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
