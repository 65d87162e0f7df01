/*
 * Describes a follow event with no settings: the constructor records only its type, names and
 * display flags, the layout is a single label built once and cached, and running it does nothing.
 */
package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: someone follows the channel.
 */
public class OnNewTwitchFollowingEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "TWITCH_ON_FOLLOW_EVENT";

	/**
	 * There are no addData calls here, so this event stores no values for the user to set.
	 */
	public OnNewTwitchFollowingEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When someone follows on Twitch");
		setInfo("kMN", Messages.getString("OnNewTwitchFollowingEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Later calls reuse the cached pane, and the size and radius arguments are never read.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.label(this, "OnNewTwitchFollowingEvent.label");
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
