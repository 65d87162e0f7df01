package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when another channel hosts this channel.
 * Carries the local states that flows started by it can read.
 */
public class TwitchNewHostMessage {

	private final LocalStates localStates;

	/**
	 * Carries nothing of its own beyond the local states, which are stored as given.
	 */
	public TwitchNewHostMessage(LocalStates localStates) {
		this.localStates = localStates;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
