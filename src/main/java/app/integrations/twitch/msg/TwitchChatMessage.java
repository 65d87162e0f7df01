package app.integrations.twitch.msg;

import app.integrations.twitch.TwitchIncomingChatMessage;
import app.core.objects.LocalStates;

/**
 * Posted when a chat message arrives.
 * Carries the local states that flows started by it can read.
 */
public class TwitchChatMessage {

	private final TwitchIncomingChatMessage message;
	private final LocalStates localStates;

	/**
	 * Both values are stored as given, with no null checks.
	 */
	public TwitchChatMessage(TwitchIncomingChatMessage message, LocalStates localStates) {
		this.message = message;
		this.localStates = localStates;
	}

	/** The message and its sender's roles. */
	public TwitchIncomingChatMessage getMessage() {
		return message;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
