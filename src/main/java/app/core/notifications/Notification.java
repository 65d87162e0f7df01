/*
 * Notification is a mutable holder for one notification. Its defaults are empty strings,
 * importance 0, unread and unpinned, with both dates set to the moment of construction.
 * NotificationManager stores every field in its JSON file.
 */
package app.core.notifications;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A message for the user shown in the notification center, with optional action buttons.
 */
public class Notification {

	/**
	 * NotificationManager matches on this id: adding a notification with the same id replaces the
	 * earlier one.
	 */
	private String id = "";
	private String title = "";
	private String message = "";
	private Date dateCreated = new Date();
	/**
	 * getNotifications sorts by this date, newest first, after the pinned notifications.
	 */
	private Date dateLastUpdated = new Date();
	private int importanceLevel = 0;
	/**
	 * This field is volatile so that a change made on one thread is seen by threads that read it,
	 * such as the unread count.
	 */
	private volatile boolean read = false;
	private boolean pinnedToTop = false;
	private String originId = "";
	/**
	 * The getter returns this live list, so anything added to it becomes part of the notification.
	 */
	private final List<NotificationAction> customActions = new ArrayList<>();

	public Notification() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getDateLastUpdated() {
		return dateLastUpdated;
	}

	public void setDateLastUpdated(Date dateLastUpdated) {
		this.dateLastUpdated = dateLastUpdated;
	}

	public int getImportanceLevel() {
		return importanceLevel;
	}

	public void setImportanceLevel(int importanceLevel) {
		this.importanceLevel = importanceLevel;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isPinnedToTop() {
		return pinnedToTop;
	}

	public void setPinnedToTop(boolean pinnedToTop) {
		this.pinnedToTop = pinnedToTop;
	}

	public String getOriginId() {
		return originId;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public List<NotificationAction> getCustomActions() {
		return customActions;
	}

	public void addCustomAction(NotificationAction action) {
		customActions.add(action);
	}
}
