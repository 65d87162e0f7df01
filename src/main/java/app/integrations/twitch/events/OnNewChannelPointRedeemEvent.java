package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: a viewer redeems the channel points reward with the configured id.
 */
public class OnNewChannelPointRedeemEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "TWITCH_ON_CHANNEL_POINT_REDEEM_EVENT";

	/** Id of the reward. */
	private static final String KEY_REWARD_ID = "kRI";

	public OnNewChannelPointRedeemEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When a Twitch channel points reward is redeemed");
		setInfo("kMN", Messages.getString("OnNewChannelPointRedeemEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The id starts empty until the user enters one.
		addData(KEY_REWARD_ID, "");
	}

	/** Id of the reward, never null. */
	public String getChannelPointRewardId() {
		Object value = getData(KEY_REWARD_ID);
		// A missing value reads as empty text, so callers compare ids without a null check.
		return value == null ? "" : value.toString();
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built once and cached, so repeated calls do not add the field twice.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnNewChannelPointRedeemEvent.prefix");
		// The id is entered as plain text. Whatever the user types is stored under kRI unchanged
		// by this class.
		IntegrationLayouts.field(container, this, KEY_REWARD_ID, false);
		IntegrationLayouts.text(container, "OnNewChannelPointRedeemEvent.suffix", true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
