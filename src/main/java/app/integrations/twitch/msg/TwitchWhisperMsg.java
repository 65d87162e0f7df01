package app.integrations.twitch.msg;

import app.core.objects.LocalStates;

/**
 * Posted when a whisper (private message) arrives.
 * Carries the local states that flows started by it can read.
 */
public class TwitchWhisperMsg {

	private final String sender;
	private final LocalStates localStates;

	/**
	 * The sender is stored as given. Unlike the sender name configured in OnNewTwitchWhisperEvent,
	 * it gets no state replacement.
	 */
	public TwitchWhisperMsg(String sender, LocalStates localStates) {
		this.sender = sender;
		this.localStates = localStates;
	}

	/** Name of the sender. */
	public String getSender() {
		return sender;
	}

	public LocalStates getLocalStates() {
		return localStates;
	}
}
