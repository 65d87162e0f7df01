package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when someone follows the channel.
 * Carries the local states that flows started by it can read.
 */
public class TwitchFollowingMsg {

	private final LocalStates localStates;

	/**
	 * Carries nothing of its own beyond the local states, which are stored as given.
	 */
	public TwitchFollowingMsg(LocalStates localStates) {
		this.localStates = localStates;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
