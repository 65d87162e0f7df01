package app.core.localevents;

/**
 * Posted when the connected device runs an app version that is too old, so the main window can add a notification.
 * Posted on the event bus (PubSub).
 */
public class ShowMessageNeedMobileUpdateEvent {

	/**
	 * Carries no data; the type alone says the device needs an update.
	 */
	public ShowMessageNeedMobileUpdateEvent() {
	}
}
