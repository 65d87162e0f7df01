package app.core.localevents;

/**
 * Posted when the communication port is taken by another program, so the main window can tell the user.
 * Posted on the event bus (PubSub).
 */
public class RestoreFailedEvent {

	/**
	 * Carries no data; the type alone tells what failed.
	 */
	public RestoreFailedEvent() {
	}
}
