package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;
import app.integrations.twitch.msg.TwitchGiftSubBombMsg;

import javafx.scene.layout.Pane;

/**
 * Event: a viewer gifts at least the configured number of subscriptions at once.
 */
public class OnGiftSubBombEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "TWITCH_ON_GIFT_SUB_BOMB_EVENT";

	/** Lowest number of gifted subscriptions. */
	private static final String KEY_MIN_AMOUNT = "kA";

	public OnGiftSubBombEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When someone gifts Twitch subscriptions");
		setInfo("kMN", Messages.getString("OnGiftSubBombEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The default of 1 makes a new event match any gift.
		addData(KEY_MIN_AMOUNT, 1);
	}

	/** True when the gift is at least the configured number of subscriptions. */
	public boolean evaluate(TwitchGiftSubBombMsg msg) {
		Object value = getData(KEY_MIN_AMOUNT);
		// A missing or non-Integer setting falls back to 1. For example, with 5 set, a gift of 5
		// matches and a gift of 4 does not.
		int minAmount = value instanceof Integer ? (Integer) value : 1;
		// A null message never matches, whatever the setting.
		return msg != null && msg.getAmount() >= minAmount;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnGiftSubBombEvent.prefix");
		// The editor limits the setting to 1 through 1000.
		IntegrationLayouts.number(container, this, KEY_MIN_AMOUNT, 1, 1000, false);
		IntegrationLayouts.text(container, "OnGiftSubBombEvent.suffix", true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
