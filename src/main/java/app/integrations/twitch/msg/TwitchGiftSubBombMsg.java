package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when a viewer gifts several subscriptions at once.
 * Carries the local states that flows started by it can read.
 */
public class TwitchGiftSubBombMsg {

	private final int amount;
	private final LocalStates localStates;

	/**
	 * The amount is stored as given, with no check for zero or negative counts.
	 */
	public TwitchGiftSubBombMsg(int amount, LocalStates localStates) {
		this.amount = amount;
		this.localStates = localStates;
	}

	/** Number of subscriptions gifted. */
	public int getAmount() {
		return amount;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
