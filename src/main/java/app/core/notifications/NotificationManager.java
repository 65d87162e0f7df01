package app.core.notifications;

import app.core.api.Api;
import app.core.connection.Communication;
import app.core.logging.Logger;
import app.core.objects.DeepLink;
import app.core.objects.GridLocation;
import app.utils.PubSub;
import app.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the notifications, stored in notifications.json in the base data folder so they last
 * across restarts, and shows the number of unread ones on the notification button, which blinks
 * while there are unread notifications. Notifications may be added from any thread.
 */
public class NotificationManager {

	/** Action type: allow a device blocked by the secured connection; its data holds the code, then the device name. */
	public static final int ACTION_ALLOW_DEVICE = 60;

	/** Where the type 51 update action sends the user: the program is installed from there. */
	private static final String DOWNLOAD_PAGE_URL = "https://www.updates.example/index.php#downloadstitle";

	/**
	 * Made lazily by get(), which is synchronized.
	 */
	private static NotificationManager instance;

	/**
	 * Fixed when the manager is created.
	 */
	private final File file = new File(Api.getBaseDataDir(), "notifications.json");
	private final List<Notification> notifications = new ArrayList<>();

	private volatile Button notificationButton;
	private Timeline blinkTimeline;
	private boolean blinkingPaused = false;

	/**
	 * Reads the stored notifications.
	 */
	NotificationManager() {
		// No file yet means starting with an empty list.
		if (!file.exists()) {
			return;
		}
		try {
			JSONArray array = new JSONArray(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				notifications.add(fromJson(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			// A failure partway through keeps the notifications read before it; the next save
			// writes only those.
			Logger.get().logError("Notifications", "Could not read the notifications: " + e.getMessage());
		}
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
			// Only the first notification with an equal id is removed.
			for (int i = 0; i < notifications.size(); i++) {
				Notification existing = notifications.get(i);
				if (existing.getId().equals(notification.getId())) {
					// A read state carries over to the replacement; an unread one does not clear a
					// replacement that is already read.
					if (existing.isRead()) {
						notification.setRead(true);
					}
					notifications.remove(i);
					break;
				}
			}
			// Added at index 0, so a replacement moves to the front as well.
			notifications.add(0, notification);
			// Saved while holding the list, since save() iterates over it.
			save();
		}
		// The button is updated after the lock is released; the count is taken again under the
		// lock.
		updateButton();
	}

	/**
	 * @return the notifications, pinned ones first, then the newest first
	 */
	public List<Notification> getNotifications() {
		List<Notification> result;
		synchronized (notifications) {
			// The copy is taken under the lock and sorted outside it, so callers can iterate
			// without the lock and the stored order stays unchanged.
			result = new ArrayList<>(notifications);
		}
		// Pinned before unpinned; within each group the later dateLastUpdated comes first.
		// Unpinned ones updated at 10 and at 20 give 20, then 10.
		result.sort((a, b) -> a.isPinnedToTop() != b.isPinnedToTop() ? (a.isPinnedToTop() ? -1 : 1)
				: b.getDateLastUpdated().compareTo(a.getDateLastUpdated()));
		return result;
	}

	public void markAsRead(Notification notification) {
		synchronized (notifications) {
			// Already read means no save and no button update.
			if (notification.isRead()) {
				return;
			}
			notification.setRead(true);
			save();
		}
		updateButton();
	}

	/**
	 * Does what the action of the notification is for, then marks the notification read when the
	 * action says so.
	 */
	public void runAction(Notification notification, NotificationAction action) {
		switch (action.getType()) {
			// Types 0 and 52 open the action's own url.
			case 0:
			case 52:
				Tools.openWebsite(action.getUrl());
				break;
			case 51:
				// The installer is had from the download page.
				Logger.get().log("Notifications", "Update to version " + String.join(" ", action.getData()) + " requested");
				Tools.openWebsite(DOWNLOAD_PAGE_URL);
				break;
			case ACTION_ALLOW_DEVICE:
				// The device name at index 1 is passed first, the code at index 0 second; fewer
				// than two entries throws IndexOutOfBoundsException.
				Communication.addAllowedAppId(action.getData().get(1), action.getData().get(0));
				break;
			case 1001:
			case 1002:
				// The data holds the page id, then for a button its column and row.
				List<String> data = action.getData();
				// For 1002, entries 1 and 2 are parsed as column and row; text that is not a
				// number throws NumberFormatException. For 1001 the location is null.
				PubSub.get().post(new DeepLink(action.getType(), data.get(0), action.getType() == 1002
						? new GridLocation(Integer.parseInt(data.get(1)), Integer.parseInt(data.get(2))) : null));
				break;
			default:
				// An unknown type is only logged; the notification is still marked read below when
				// the action says so.
				Logger.get().logError("Notifications", "Unknown action type " + action.getType());
		}
		// Reached only if the action did not throw, so a failed action leaves the notification
		// unread.
		if (action.isMarkAsRead()) {
			markAsRead(notification);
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
		// The earlier timeline is stopped so two timelines never run at once.
		if (blinkTimeline != null) {
			blinkTimeline.stop();
		}
		notificationButton = button;
		// One 1.4 s cycle: opacity 1.0 at 0 s, 0.4 at 0.7 s, 1.0 at 1.4 s. The handlers set these
		// values at those instants, so the button steps between them rather than fading.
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
		// Set even before any button is connected, so a later connect starts without blinking.
		blinkingPaused = true;
		if (blinkTimeline != null) {
			blinkTimeline.stop();
			// Back to full opacity so the button does not stay dimmed where the blink stopped.
			notificationButton.setOpacity(1.0);
		}
	}

	public void resumeBlinking() {
		blinkingPaused = false;
		refreshButton();
	}

	private void updateButton() {
		// Before a button is connected, only the list and the file change.
		if (notificationButton == null) {
			return;
		}
		// Notifications may be added from any thread, but the button may only be changed on the
		// JavaFX thread.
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
		// Shows "0" when every notification is read.
		notificationButton.setText(unread + "");
		if (unread > 0 && !blinkingPaused) {
			blinkTimeline.play();
		} else {
			blinkTimeline.stop();
			notificationButton.setOpacity(1.0);
		}
	}

	/**
	 * Writes the notifications to the file. Call while holding the list.
	 */
	private void save() {
		// Writes the whole list in stored order, newest added first, not in the sorted display
		// order.
		JSONArray array = new JSONArray();
		for (Notification notification : notifications) {
			array.put(toJson(notification));
		}
		try {
			file.getParentFile().mkdirs();
			// Replaces the whole file contents on each save.
			Files.writeString(file.toPath(), array.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			Logger.get().logError("Notifications", "Could not save the notifications: " + e.getMessage());
		}
	}

	private static JSONObject toJson(Notification notification) {
		JSONArray actions = new JSONArray();
		for (NotificationAction action : notification.getCustomActions()) {
			actions.put(new JSONObject().put("id", action.getId()).put("name", action.getName()).put("type", action.getType())
					.put("url", action.getUrl()).put("data", new JSONArray(action.getData())).put("markAsRead", action.isMarkAsRead())
					.put("close", action.isShouldCloseNotificationCenter()));
		}
		// Dates are stored as milliseconds since the epoch.
		return new JSONObject().put("id", notification.getId()).put("title", notification.getTitle())
				.put("message", notification.getMessage()).put("created", notification.getDateCreated().getTime())
				.put("updated", notification.getDateLastUpdated().getTime()).put("importance", notification.getImportanceLevel())
				.put("read", notification.isRead()).put("pinned", notification.isPinnedToTop())
				.put("origin", notification.getOriginId()).put("actions", actions);
	}

	private static Notification fromJson(JSONObject json) {
		Notification notification = new Notification();
		// Missing text fields become "", missing numbers 0, and missing dates the epoch.
		notification.setId(json.optString("id"));
		notification.setTitle(json.optString("title"));
		notification.setMessage(json.optString("message"));
		notification.setDateCreated(new Date(json.optLong("created")));
		notification.setDateLastUpdated(new Date(json.optLong("updated")));
		notification.setImportanceLevel(json.optInt("importance"));
		notification.setRead(json.optBoolean("read"));
		notification.setPinnedToTop(json.optBoolean("pinned"));
		notification.setOriginId(json.optString("origin"));
		JSONArray actions = json.optJSONArray("actions");
		for (int i = 0; actions != null && i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			NotificationAction.Builder builder = new NotificationAction.Builder().id(action.optString("id")).name(action.optString("name"))
					.type(action.optInt("type")).url(action.optString("url")).markAsRead(action.optBoolean("markAsRead", true))
					.shouldCloseNotificationCenter(action.optBoolean("close"));
			JSONArray data = action.optJSONArray("data");
			for (int j = 0; data != null && j < data.length(); j++) {
				// Entries that are not strings are stored as their string form.
				builder.addData(data.optString(j));
			}
			notification.addCustomAction(builder.build());
		}
		return notification;
	}
}
