/*
 * Holds one received chat message as fixed values: the text plus seven flags for the sender's
 * roles, all set once in the constructor and returned unchanged by the getters.
 */
package app.integrations.twitch;

/**
 * A chat message received from Twitch with the roles of its sender.
 */
public class TwitchIncomingChatMessage {

	private final String message;
	private final boolean turbo;
	private final boolean admin;
	private final boolean broadcaster;
	private final boolean mod;
	private final boolean staff;
	private final boolean sub;
	private final boolean vip;

	public TwitchIncomingChatMessage(String message, boolean turbo, boolean admin, boolean broadcaster, boolean mod, boolean staff, boolean sub, boolean vip) {
		// A null text is stored as the empty string, so callers can use the text without a null
		// check.
		this.message = message == null ? "" : message;
		this.turbo = turbo;
		this.admin = admin;
		this.broadcaster = broadcaster;
		this.mod = mod;
		this.staff = staff;
		this.sub = sub;
		this.vip = vip;
	}

	/** The text of the message, never null. */
	public String getMessage() {
		return message;
	}

	public boolean isTurbo() {
		return turbo;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isBroadcaster() {
		return broadcaster;
	}

	public boolean isMod() {
		return mod;
	}

	public boolean isStaff() {
		return staff;
	}

	public boolean isSub() {
		return sub;
	}

	public boolean isVip() {
		return vip;
	}
}
