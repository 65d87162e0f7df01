package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import java.util.List;

import javafx.scene.layout.Pane;

/**
 * Event: someone subscribes to the channel, optionally only for one kind or tier of subscription.
 */
public class OnNewSubscriberEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "TWITCH_ON_NEW_SUBSCRIBER_EVENT";

	/** Kind of subscription (e.g. sub, resub, subgift) or "All". */
	private static final String KEY_SUB_TYPE = "kST";
	/** Tier (e.g. 1000, 2000, 3000, Prime) or "All". */
	private static final String KEY_TIER_TYPE = "kTT";

	private static final String ALL = "All";

	public OnNewSubscriberEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When someone subscribes on Twitch");
		setInfo("kMN", Messages.getString("OnNewSubscriberEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Both settings start as "All", so a new event accepts every kind and tier.
		addData(KEY_SUB_TYPE, ALL);
		addData(KEY_TIER_TYPE, ALL);
	}

	/** True when the event accepts subscriptions of this kind. */
	public boolean triggersForType(String subType) {
		return matches(getData(KEY_SUB_TYPE), subType);
	}

	/** True when the event accepts subscriptions of this tier. */
	public boolean triggersForTier(String tierType) {
		return matches(getData(KEY_TIER_TYPE), tierType);
	}

	private static boolean matches(Object wanted, String actual) {
		// A missing setting, or "All" in any case, accepts every value, even a null one.
		if (wanted == null || ALL.equalsIgnoreCase(wanted.toString())) {
			return true;
		}
		// Otherwise the comparison ignores case, so "prime" matches "Prime". A null value never
		// matches a specific setting.
		return actual != null && wanted.toString().equalsIgnoreCase(actual);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnNewSubscriberEvent.prefix");
		// The stored setting is the chosen text, so these strings must equal what callers pass to
		// triggersForType and triggersForTier, apart from case.
		IntegrationLayouts.choice(container, this, KEY_SUB_TYPE, false, List.of(ALL, "sub", "resub", "subgift"));
		IntegrationLayouts.text(container, "OnNewSubscriberEvent.tier", false);
		IntegrationLayouts.choice(container, this, KEY_TIER_TYPE, true, List.of(ALL, "Prime", "1000", "2000", "3000"));
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
