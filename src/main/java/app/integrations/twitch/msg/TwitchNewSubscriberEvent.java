package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when someone subscribes; the type is e.g. sub, resub or
 * subgift and the tier e.g. 1000, 2000, 3000 or Prime.
 * Carries the local states that flows started by it can read.
 */
public class TwitchNewSubscriberEvent {

	private final String subType;
	private final String tierType;
	private final LocalStates localStates;

	/**
	 * Type and tier are plain strings stored as given. Nothing here checks them against the listed
	 * kinds or tiers.
	 */
	public TwitchNewSubscriberEvent(String subType, String tierType, LocalStates localStates) {
		this.subType = subType;
		this.tierType = tierType;
		this.localStates = localStates;
	}

	/** Kind of subscription. */
	public String getSubType() {
		return subType;
	}

	/** Tier of the subscription. */
	public String getTierType() {
		return tierType;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
