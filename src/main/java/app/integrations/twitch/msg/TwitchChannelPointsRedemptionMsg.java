package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when a viewer redeems a channel points reward.
 * Carries the local states that flows started by it can read.
 */
public class TwitchChannelPointsRedemptionMsg {

	private final String id;
	private final LocalStates localStates;

	/**
	 * The reward id is stored as given. Null is not rejected and nothing checks it.
	 */
	public TwitchChannelPointsRedemptionMsg(String id, LocalStates localStates) {
		this.id = id;
		this.localStates = localStates;
	}

	/** Id of the redeemed reward. */
	public String getId() {
		return id;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
