/*
 * Defines every built-in state once, as static StateInfo constants. They are created in textual
 * order when the class is first used. Each has an id, a display name fetched through
 * Messages.getString, and at most one extra part. Three StateInfo constructor forms appear: id and
 * name only, id and name with a list of allowed values, and id and name with a text code in the
 * ${...} form. Nothing here reads or writes a state's value; the constants only describe states.
 * Because the display names are read during class initialization, each name stays as the text
 * Messages returned at that moment.
 */
package app.core.states;

import app.frames.Messages;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The built-in states. Choice states carry their options; Twitch states carry the code that text
 * fields use to insert their value. STATE_OBS_SOURCE_MUTED and STATE_SLOBS_SOURCE_VISIBILITY are
 * id prefixes: the source name or id is appended to form the id of the state of one source.
 */
public class States {

	/**
	 * Two plain text values. No options list below contains them, and STATE_OBS_SOURCE_MUTED
	 * carries none, so these constants are their only spelling here.
	 */
	public static final String VALUE_MUTED = "muted";
	public static final String VALUE_UNMUTED = "unmuted";

	/**
	 * Choice states pass options(...) as the third argument, and the strings keep their given
	 * order in the list. Values are exact strings, so "MacOS" and "macOS" would count as two
	 * different choices.
	 */
	public static final StateInfo STATE_OS = new StateInfo("state_os", Messages.getString("States.state_os"), options("Windows", "MacOS"));
	public static final StateInfo STATE_OBS_STUDIO_MODE = new StateInfo("obs_studio_mode", Messages.getString("States.obs_studio_mode"), options("on", "off"));
	/**
	 * This choice state lists three values instead of two, so code that treats choice states as
	 * on/off pairs cannot assume two entries.
	 */
	public static final StateInfo STATE_OBS_REPLAY_BUFFER_STATES = new StateInfo("obs_replay_buffer_state", Messages.getString("States.obs_replay_buffer_state"), options("started", "stopped", "saved"));
	/**
	 * The two-argument form gives neither options nor a code. The id ends with an underscore so
	 * that appending a source name yields a readable id for one source. For example,
	 * "obs_source_muted_" plus "Mic" gives "obs_source_muted_Mic".
	 */
	public static final StateInfo STATE_OBS_SOURCE_MUTED = new StateInfo("obs_source_muted_", Messages.getString("States.obs_source_muted"));
	/**
	 * The recording states do not share wording. This one uses "offline" as its second value,
	 * while STATE_XSPLIT_RECORDING uses "stopped", so a value check written for one does not match
	 * the other.
	 */
	public static final StateInfo STATE_SLOBS_RECORDING = new StateInfo("slobs_recording_state", Messages.getString("States.slobs_recording_state"), options("recording", "offline"));
	public static final StateInfo STATE_SLOBS_STREAMING = new StateInfo("slobs_streaming_state", Messages.getString("States.slobs_streaming_state"), options("live", "offline"));
	public static final StateInfo STATE_SLOBS_SOURCE_VISIBILITY = new StateInfo("slobs_source_visibility_", Messages.getString("States.slobs_source_visibility"));
	public static final StateInfo STATE_XSPLIT_RECORDING = new StateInfo("xsplit_recording_state", Messages.getString("States.xsplit_recording_state"), options("recording", "stopped"));
	/**
	 * Each streaming state calls options again with the same two strings, so each gets its own
	 * list. Changing one list leaves the others as they are.
	 */
	public static final StateInfo STATE_XSPLIT_TWITCH_STREAMING = new StateInfo("xsplit_twitch_streaming", Messages.getString("States.xsplit_twitch_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_FACEBOOK_STREAMING = new StateInfo("xsplit_facebook_streaming", Messages.getString("States.xsplit_facebook_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_YOUTUBE_STREAMING = new StateInfo("xsplit_youtube_streaming", Messages.getString("States.xsplit_youtube_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_YOUNOW_STREAMING = new StateInfo("xsplit_younow_streaming", Messages.getString("States.xsplit_younow_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_USTREAM_STREAMING = new StateInfo("xsplit_ustream_streaming", Messages.getString("States.xsplit_ustream_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_RESTREAM_STREAMING = new StateInfo("xsplit_restream_streaming", Messages.getString("States.xsplit_restream_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_CUSTOM_RTMP_STREAMING = new StateInfo("xsplit_custom_rtmp_streaming", Messages.getString("States.xsplit_custom_rtmp_streaming"), options("live", "offline"));
	public static final StateInfo STATE_XSPLIT_PERISCOPE_STREAMING = new StateInfo("xsplit_periscope_streaming", Messages.getString("States.xsplit_periscope_streaming"), options("live", "offline"));
	/**
	 * These states use the constructor form whose third argument is a text code. The id uses
	 * underscores and the code uses hyphens inside ${...}. The two are separate literals, so
	 * renaming one does not change the other.
	 */
	public static final StateInfo TWITCH_LAST_CLIP_URL = new StateInfo("twitch_last_clip_url", Messages.getString("States.twitch_last_clip_url"), "${twitch-last-clip-url}");
	public static final StateInfo TWITCH_VIEWER_COUNT = new StateInfo("twitch_viewer_count", Messages.getString("States.twitch_viewer_count"), "${twitch-viewer-count}");
	public static final StateInfo TWITCH_CHATTER_COUNT = new StateInfo("twitch_chatter_count", Messages.getString("States.twitch_chatter_count"), "${twitch-chatter-count}");
	public static final StateInfo TWITCH_FOLLOWER_COUNT = new StateInfo("twitch_follower_count", Messages.getString("States.twitch_follower_count"), "${twitch-follower-count}");
	public static final StateInfo TWITCH_SUBSCRIBER_COUNT = new StateInfo("twitch_subscriber_count", Messages.getString("States.twitch_subscriber_count"), "${twitch-subscriber-count}");
	public static final StateInfo TWITCH_LAST_NEW_SUB = new StateInfo("twitch_last_new_sub", Messages.getString("States.twitch_last_new_sub"), "${twitch-last-new-sub}");
	public static final StateInfo TWITCH_LAST_SUB_GIFTER = new StateInfo("twitch_last_sub_gifter", Messages.getString("States.twitch_last_sub_gifter"), "${twitch-last-sub-gifter}");
	public static final StateInfo TWITCH_LAST_RESUB = new StateInfo("twitch_last_resub", Messages.getString("States.twitch_last_resub"), "${twitch-last-resub}");
	public static final StateInfo TWITCH_LAST_CHANNEL_POINTS_PERSON = new StateInfo("twitch_last_channel_points_person", Messages.getString("States.twitch_last_channel_points_person"), "${twitch-last-channel-points-person}");
	public static final StateInfo TWITCH_LAST_CHANNEL_POINTS_MESSAGE = new StateInfo("twitch_last_channel_points_message", Messages.getString("States.twitch_last_channel_points_message"), "${twitch-last-channel-points-message}");
	public static final StateInfo TWITCH_LAST_BITS_PERSON = new StateInfo("twitch_last_bits_person", Messages.getString("States.twitch_last_bits_person"), "${twitch-last-bits-person}");
	public static final StateInfo TWITCH_LAST_BITS_AMOUNT = new StateInfo("twitch_last_bits_amount", Messages.getString("States.twitch_last_bits_amount"), "${twitch-last-bits-amount}");
	public static final StateInfo TWITCH_LAST_BITS_MESSAGE = new StateInfo("twitch_last_bits_message", Messages.getString("States.twitch_last_bits_message"), "${twitch-last-bits-message}");
	public static final StateInfo TWITCH_LAST_BITS_CONTEXT = new StateInfo("twitch_last_bits_context", Messages.getString("States.twitch_last_bits_context"), "${twitch-last-bits-context}");
	public static final StateInfo TWITCH_RAID_NAME = new StateInfo("twitch_raid_name", Messages.getString("States.twitch_raid_name"), "${twitch-raid-name}");
	public static final StateInfo TWITCH_RAID_AMOUNT = new StateInfo("twitch_raid_amount", Messages.getString("States.twitch_raid_amount"), "${twitch-raid-amount}");
	public static final StateInfo TWITCH_HOST_NAME = new StateInfo("twitch_host_name", Messages.getString("States.twitch_host_name"), "${twitch-host-name}");
	public static final StateInfo TWITCH_LAST_FOLLOWER = new StateInfo("twitch_last_follower", Messages.getString("States.twitch_last_follower"), "${twitch-last-follower}");
	public static final StateInfo TWITCH_LAST_VIP_NAME = new StateInfo("twitch_last_vip_name", Messages.getString("States.twitch_last_vip_name"), "${twitch-last-vip-name}");
	public static final StateInfo TWITCH_LAST_VIP_MESSAGE = new StateInfo("twitch_last_vip_message", Messages.getString("States.twitch_last_vip_message"), "${twitch-last-vip-message}");
	public static final StateInfo TWITCH_LAST_SUB_NAME = new StateInfo("twitch_last_sub_name", Messages.getString("States.twitch_last_sub_name"), "${twitch-last-sub-name}");
	public static final StateInfo TWITCH_LAST_SUB_MESSAGE = new StateInfo("twitch_last_sub_message", Messages.getString("States.twitch_last_sub_message"), "${twitch-last-sub-message}");
	public static final StateInfo TWITCH_LAST_MOD_NAME = new StateInfo("twitch_last_mod_name", Messages.getString("States.twitch_last_mod_name"), "${twitch-last-mod-name}");
	public static final StateInfo TWITCH_LAST_MOD_MESSAGE = new StateInfo("twitch_last_mod_message", Messages.getString("States.twitch_last_mod_message"), "${twitch-last-mod-message}");
	public static final StateInfo TWITCH_LAST_STAFF_NAME = new StateInfo("twitch_last_staff_name", Messages.getString("States.twitch_last_staff_name"), "${twitch-last-staff-name}");
	public static final StateInfo TWITCH_LAST_STAFF_MESSAGE = new StateInfo("twitch_last_staff_message", Messages.getString("States.twitch_last_staff_message"), "${twitch-last-staff-message}");
	public static final StateInfo TWITCH_LAST_BROADCASTER_NAME = new StateInfo("twitch_last_broadcaster_name", Messages.getString("States.twitch_last_broadcaster_name"), "${twitch-last-broadcaster-name}");
	public static final StateInfo TWITCH_LAST_BROADCASTER_MESSAGE = new StateInfo("twitch_last_broadcaster_message", Messages.getString("States.twitch_last_broadcaster_message"), "${twitch-last-broadcaster-message}");
	public static final StateInfo TWITCH_LAST_WHISPER_NAME = new StateInfo("twitch_last_whisper_name", Messages.getString("States.twitch_last_whisper_name"), "${twitch-last-whisper-name}");
	public static final StateInfo TWITCH_LAST_WHISPER_MESSAGE = new StateInfo("twitch_last_whisper_message", Messages.getString("States.twitch_last_whisper_message"), "${twitch-last-whisper-message}");
	public static final StateInfo TWITCH_GIFTSUBBOMB_GIFTER = new StateInfo("twitch_giftsubbomb_gifter", Messages.getString("States.twitch_giftsubbomb_gifter"), "${twitch-giftsubbomb-gifter}");
	/**
	 * Here the code does not mirror the id: the id ends in amount_gifted, but the code is
	 * ${twitch-giftsubbomb-amount}. The all-time state below likewise shortens all_time_gifted to
	 * all-time in its code. Search by the exact literal, not by a pattern derived from the id.
	 */
	public static final StateInfo TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED = new StateInfo("twitch_giftsubbomb_amount_gifted", Messages.getString("States.twitch_giftsubbomb_amount_gifted"), "${twitch-giftsubbomb-amount}");
	public static final StateInfo TWITCH_GIFTSUBBOMB_TIER = new StateInfo("twitch_giftsubbomb_tier", Messages.getString("States.twitch_giftsubbomb_tier"), "${twitch-giftsubbomb-tier}");
	public static final StateInfo TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED = new StateInfo("twitch_giftsubbomb_all_time_gifted", Messages.getString("States.twitch_giftsubbomb_all_time_gifted"), "${twitch-giftsubbomb-all-time}");

	/**
	 * The constructor is private, so the class is never instantiated and serves only as a holder
	 * of constants.
	 */
	private States() {
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by the varargs array. Copying it into a new
	 * ArrayList gives each state a resizable list of its own, so adding or removing options works
	 * instead of throwing UnsupportedOperationException. A call with no arguments gives an empty
	 * list.
	 */
	private static ArrayList<String> options(String... options) {
		return new ArrayList<>(Arrays.asList(options));
	}
}
