package app.core.notifications;

import app.core.connection.Communication;
import app.core.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.util.Duration;

/**
 * Keeps the notifications of this run in memory and shows the number of unread ones on the
 * notification button, which blinks while there are unread notifications.
 */
public class NotificationManager {

	/** Action type: allow a device blocked by the secured connection; its data holds the code, then the device name. */
	public static final int ACTION_ALLOW_DEVICE = 60;

	private static NotificationManager instance;

	private final List<Notification> notifications = new ArrayList<>();

	private Button notificationButton;
	private Timeline blinkTimeline;
	private boolean blinkingPaused = false;

	private NotificationManager() {
	}

	public static synchronized NotificationManager get() {
		if (instance == null) {
			instance = new NotificationManager();
		}
		return instance;
	}

	/**
	 * Adds a notification; one with the same id replaces the earlier one, keeping its read state.
	 */
	public void addNotification(Notification notification) {
		synchronized (notifications) {
			for (int i = 0; i < notifications.size(); i++) {
				Notification existing = notifications.get(i);
				if (existing.getId().equals(notification.getId())) {
					if (existing.isRead()) {
						notification.setRead(true);
					}
					notifications.remove(i);
					break;
				}
			}
			notifications.add(0, notification);
		}
		updateButton();
	}

	/**
	 * Runs an action of a notification and, when the action says so, marks the notification read.
	 */
	public void runAction(Notification notification, NotificationAction action) {
		switch (action.getType()) {
			case ACTION_ALLOW_DEVICE:
				Communication.addAllowedAppId(action.getData().get(1), action.getData().get(0));
				break;
			// TODO(updates): 0 opens the action's url, 51 starts the update, 52 shows the change log.
			default:
				Logger.get().log("Notifications", "Action type " + action.getType() + " not handled");
				return;
		}
		if (action.isMarkAsRead()) {
			notification.setRead(true);
			updateButton();
		}
	}

	public int getUnreadNotificationCount() {
		int count = 0;
		synchronized (notifications) {
			for (Notification notification : notifications) {
				if (!notification.isRead()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Shows the unread count on the button and lets it blink while there are unread
	 * notifications. Call on the JavaFX thread.
	 */
	public void connectNotificationButton(Button button) {
		if (blinkTimeline != null) {
			blinkTimeline.stop();
		}
		notificationButton = button;
		blinkTimeline = new Timeline(
				new KeyFrame(Duration.ZERO, event -> button.setOpacity(1.0)),
				new KeyFrame(Duration.millis(700), event -> button.setOpacity(0.4)),
				new KeyFrame(Duration.millis(1400), event -> button.setOpacity(1.0)));
		blinkTimeline.setCycleCount(Timeline.INDEFINITE);
		refreshButton();
	}

	/**
	 * Stops the blinking, for example while the window has no focus.
	 */
	public void pauseBlinking() {
		blinkingPaused = true;
		if (blinkTimeline != null) {
			blinkTimeline.stop();
			notificationButton.setOpacity(1.0);
		}
	}

	public void resumeBlinking() {
		blinkingPaused = false;
		refreshButton();
	}

	private void updateButton() {
		if (notificationButton == null) {
			return;
		}
		if (Platform.isFxApplicationThread()) {
			refreshButton();
		} else {
			Platform.runLater(this::refreshButton);
		}
	}

	private void refreshButton() {
		if (notificationButton == null) {
			return;
		}
		int unread = getUnreadNotificationCount();
		notificationButton.setText(unread + "");
		if (unread > 0 && !blinkingPaused) {
			blinkTimeline.play();
		} else {
			blinkTimeline.stop();
			notificationButton.setOpacity(1.0);
		}
	}
}
