package app.integrations.twitch.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

/**
 * Event: a chat message contains (1), starts with (2), ends with (3) or equals (4) the configured
 * text, optionally only from senders with some roles.
 */
public class OnNewTwitchChatMessageEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "TWITCH_ON_CHAT_MESSAGE_EVENT";

	/** Text to look for. */
	private static final String KEY_TOKEN = "kMT";
	/** 1 contains, 2 starts with, 3 ends with, 4 equals. */
	private static final String KEY_COMPARE = "kC";
	/** 1 when every sender matches. */
	private static final String KEY_ALL = "kUA";
	/** 1 to match Turbo users. */
	private static final String KEY_TURBO = "kUT";
	/** 1 to match admins. */
	private static final String KEY_ADMIN = "kUAd";
	/** 1 to match the broadcaster. */
	private static final String KEY_BROADCASTER = "kUB";
	/** 1 to match moderators. */
	private static final String KEY_MODERATOR = "kUM";
	/** 1 to match staff. */
	private static final String KEY_STAFF = "kUS";
	/** 1 to match subscribers. */
	private static final String KEY_SUBSCRIBER = "kUSu";
	/** 1 to match VIPs. */
	private static final String KEY_VIP = "kUV";

	/** Every sender first, then the roles in the order of the role list. */
	private static final String[] ROLE_KEYS = { KEY_ALL, KEY_TURBO, KEY_ADMIN, KEY_BROADCASTER, KEY_MODERATOR, KEY_STAFF,
			KEY_SUBSCRIBER, KEY_VIP };

	public OnNewTwitchChatMessageEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When a Twitch chat message arrives");
		setInfo("kMN", Messages.getString("OnNewTwitchChatMessageEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_TOKEN, "");
		addData(KEY_COMPARE, 1);
		// Only the every-sender key starts at 1, so a new event accepts messages from anyone.
		addData(KEY_ALL, 1);
		addData(KEY_TURBO, 0);
		addData(KEY_ADMIN, 0);
		addData(KEY_BROADCASTER, 0);
		addData(KEY_MODERATOR, 0);
		addData(KEY_STAFF, 0);
		addData(KEY_SUBSCRIBER, 0);
		addData(KEY_VIP, 0);
	}

	/** Text to look for, never null. */
	public String getMessageToken() {
		Object value = getData(KEY_TOKEN);
		return value == null ? "" : value.toString();
	}

	/** 1 contains, 2 starts with, 3 ends with, 4 equals. */
	public int getCompare() {
		Object value = getData(KEY_COMPARE);
		// A missing or non-Integer value falls back to 1, which means contains.
		return value instanceof Integer ? (Integer) value : 1;
	}

	/** True when messages of every sender match. */
	public boolean isUserTypeAll() {
		return Integer.valueOf(1).equals(getData(KEY_ALL));
	}

	/** Messages of Turbo users match. */
	public boolean isUserTypeTurbo() {
		return Integer.valueOf(1).equals(getData(KEY_TURBO));
	}

	/** Messages of admins match. */
	public boolean isUserTypeAdmin() {
		return Integer.valueOf(1).equals(getData(KEY_ADMIN));
	}

	/** Messages of the broadcaster match. */
	public boolean isUserTypeBroadcaster() {
		return Integer.valueOf(1).equals(getData(KEY_BROADCASTER));
	}

	/** Messages of moderators match. */
	public boolean isUserTypeModerator() {
		return Integer.valueOf(1).equals(getData(KEY_MODERATOR));
	}

	/** Messages of staff match. */
	public boolean isUserTypeStaff() {
		return Integer.valueOf(1).equals(getData(KEY_STAFF));
	}

	/** Messages of subscribers match. */
	public boolean isUserTypeSubscriber() {
		return Integer.valueOf(1).equals(getData(KEY_SUBSCRIBER));
	}

	/** Messages of VIPs match. */
	public boolean isUserTypeVip() {
		return Integer.valueOf(1).equals(getData(KEY_VIP));
	}

	/**
	 * The row: the compare type, the text and one sender role (or every sender). Choosing a role
	 * clears the others.
	 */
	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnNewTwitchChatMessageEvent.prefix");
		// The numbers 1 to 4 must keep the meanings listed for getCompare, because the stored
		// number is what gets compared.
		IntegrationLayouts.choice(container, this, KEY_COMPARE, false, 1, "OnNewTwitchChatMessageEvent.contains", 2,
				"OnNewTwitchChatMessageEvent.starts_with", 3, "OnNewTwitchChatMessageEvent.ends_with", 4,
				"OnNewTwitchChatMessageEvent.equals");
		IntegrationLayouts.field(container, this, KEY_TOKEN, false);
		IntegrationLayouts.text(container, "OnNewTwitchChatMessageEvent.from", false);
		ArrayList<IntStringPair> roles = new ArrayList<>();
		IntStringPair current = null;
		// The entries are added in index order, so roles.get(i) is the entry just added. If
		// several keys are 1, the earliest in ROLE_KEYS is shown as selected.
		for (int i = 0; i < ROLE_KEYS.length; i++) {
			roles.add(new IntStringPair(i, Messages.getString("OnNewTwitchChatMessageEvent.role_" + i)));
			if (current == null && Integer.valueOf(1).equals(getData(ROLE_KEYS[i]))) {
				current = roles.get(i);
			}
		}
		// When no key is 1, entry 0 (every sender) is shown.
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, current == null ? roles.get(0) : current,
				roles, value -> {
					// Every key is rewritten, 1 for the chosen entry and 0 for the rest. After any
					// choice, exactly one key is 1.
					for (int i = 0; i < ROLE_KEYS.length; i++) {
						updateData(ROLE_KEYS[i], i == ((IntStringPair) value).getKey() ? 1 : 0);
					}
				});
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
