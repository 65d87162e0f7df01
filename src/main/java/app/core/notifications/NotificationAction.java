package app.core.notifications;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A button of a notification: what it is called and what it does (its type, with a url or data).
 * Made with the nested Builder.
 */
public class NotificationAction {

	private final String id;
	private final String name;
	/**
	 * The type decides what NotificationManager.runAction does with the url and data.
	 */
	private final int type;
	private final String url;
	private final List<String> data;
	private final boolean markAsRead;
	private final boolean shouldCloseNotificationCenter;

	private NotificationAction(Builder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.type = builder.type;
		this.url = builder.url;
		// The data is copied and made read-only, so later addData calls on the same builder or
		// changes through getData cannot alter a built action.
		this.data = Collections.unmodifiableList(new ArrayList<>(builder.data));
		this.markAsRead = builder.markAsRead;
		this.shouldCloseNotificationCenter = builder.shouldCloseNotificationCenter;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public List<String> getData() {
		return data;
	}

	/**
	 * @return whether using the action marks its notification as read
	 */
	public boolean isMarkAsRead() {
		return markAsRead;
	}

	public boolean isShouldCloseNotificationCenter() {
		return shouldCloseNotificationCenter;
	}

	/**
	 * Builds a NotificationAction. By default the action marks its notification as read and leaves
	 * the notification center open.
	 */
	public static class Builder {
		private String id = "";
		private String name = "";
		private int type = 0;
		private String url = "";
		private final List<String> data = new ArrayList<>();
		/**
		 * Defaults to true; fromJson uses the same default when the stored field is missing.
		 */
		private boolean markAsRead = true;
		private boolean shouldCloseNotificationCenter = false;

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder type(int type) {
			this.type = type;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		/**
		 * Values are appended in the given order; runAction reads the data by position, so the
		 * order matters.
		 */
		public Builder addData(String... values) {
			data.addAll(Arrays.asList(values));
			return this;
		}

		public Builder markAsRead(boolean markAsRead) {
			this.markAsRead = markAsRead;
			return this;
		}

		public Builder shouldCloseNotificationCenter(boolean shouldClose) {
			this.shouldCloseNotificationCenter = shouldClose;
			return this;
		}

		/**
		 * One builder can build several actions; each gets its own copy of the data as it is at
		 * that moment.
		 */
		public NotificationAction build() {
			return new NotificationAction(this);
		}
	}
}
