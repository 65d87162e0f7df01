package app.core.localevents;

/**
 * Asks the main window to show itself again, restored from the tray or from a second start.
 * Posted on the event bus (PubSub).
 */
public class RestoreStagesEvent {

	/**
	 * Carries no data; the type alone is the request.
	 */
	public RestoreStagesEvent() {
	}
}
