package app.core.localevents;

/**
 * Asks the main window to stop the plugins and end the program.
 * Posted on the event bus (PubSub).
 */
public class CloseAppGracefullyEvent {

	/**
	 * Carries no data; receiving this type is the whole request.
	 */
	public CloseAppGracefullyEvent() {
	}
}
