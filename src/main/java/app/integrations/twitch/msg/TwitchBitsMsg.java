package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when viewers cheer bits on the channel.
 * Carries the local states that flows started by it can read.
 */
public class TwitchBitsMsg {

	private final int amount;
	private final LocalStates localStates;

	/**
	 * The amount is stored as given. Zero or negative counts are not rejected here.
	 */
	public TwitchBitsMsg(int amount, LocalStates localStates) {
		this.amount = amount;
		this.localStates = localStates;
	}

	/** Number of bits cheered. */
	public int getAmount() {
		return amount;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
