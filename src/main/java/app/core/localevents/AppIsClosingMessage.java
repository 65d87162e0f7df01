package app.core.localevents;

/**
 * Posted when the program is about to close, so parts that hold open resources can let them go.
 * Posted on the event bus (PubSub).
 */
public class AppIsClosingMessage {

	/**
	 * Carries no data; the type alone is the message.
	 */
	public AppIsClosingMessage() {
	}
}
