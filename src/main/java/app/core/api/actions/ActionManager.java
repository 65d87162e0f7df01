/*
 * Keeps the list of actions and events a button can be given and answers the button editor: which
 * categories exist on this system, and which entries match a list context and a search text. Both
 * public methods rebuild the catalogue through buildCatalogue on every call, so results follow the
 * current operating system and translated names, and no state is kept between calls. addAction and
 * addEvent create the entries and set the event flag, fitsContext decides what each context may
 * see, and favourites, looked up by name in Pref, are copied into category 999.
 */
package app.core.api.actions;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.actions.DeleteFileAction;
import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.fileio.actions.UrlToFileAction;
import app.categories.fileio.actions.WriteToFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.actions.LogicSetOtherButtonState;
import app.categories.logic.actions.LogicStopButtonExecution;
import app.categories.logic.actions.LogicToggleStateButtonAction;
import app.categories.logic.actions.TimerAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.media.actions.PlayAudioFileAdvancedAction;
import app.categories.media.actions.SetMicVolumeMacAudioAction;
import app.categories.media.actions.SetVolumeMacAudioAction;
import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SetVolumeWindowsDefaultAudioAction;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.categories.media.events.OnWindowsDefaultAudioSourceMuteEvent;
import app.categories.navigation.GoToPageAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.visuals.AddChangeButtonVisualsStage;
import app.categories.visuals.CommentAction;
import app.core.api.CategoryActionListData;
import app.core.objects.CategoryVisibilityState;
import app.core.utilities.Pref;
import app.frames.EditActionFactory;
import app.frames.Messages;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.photoshop.events.PhotoShopOnToolChangedEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerLockedChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentLayerVisibilityChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolHardnessChangeEvent;
import app.integrations.photoshop.events.PhotoshopOnCurrentToolRadiusChangeEvent;
import app.integrations.slobs.v2.events.OnSlobsSceneCollectionSelected;
import app.integrations.slobs.v2.events.OnSlobsSceneSelected;
import app.integrations.streamelements.events.StreamElementsOnAlertMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnAlertPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestMuteEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestOnOffEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestPauseEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestVideoEvent;
import app.integrations.streamelements.events.StreamElementsOnMediaRequestWidgetShowHideEvent;
import app.integrations.twitch.events.OnGiftSubBombEvent;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.xsplit.actions.XSplitStartBroadcastAction;
import app.integrations.xsplit.actions.XSplitStopBroadcastAction;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;
import app.utils.OSUtils;

import java.util.ArrayList;

/**
 * The catalogue of actions and events that can be added to a button, grouped by category. The
 * button editor asks for the part that fits the selected action list: context 0 lists the actions
 * run on a press, context 1 the events together with the actions that can follow them, and
 * context 2 what can run while the button is held.
 */
public class ActionManager {

	/**
	 * Set far above the real ids (1 to 19) so a favourites copy never shares an id with a real
	 * category; no catalogue entry carries it, only the copies made while filtering and the seeded
	 * first category.
	 */
	public static final int CAT_FAVORITES = 999;
	/**
	 * Ids are stored in each ActionInfo and compared as boxed Integers in the lists below;
	 * CATEGORY_NAMES, not these values, decides display order.
	 */
	public static final int CAT_RUN = 1;
	public static final int CAT_NAV = 2;
	public static final int CAT_INPUT = 3;
	public static final int CAT_MEDIA = 4;
	public static final int CAT_UTILITY = 5;
	public static final int CAT_OBS = 6;
	public static final int CAT_SLOBS = 7;
	public static final int CAT_XSPLIT = 8;
	public static final int CAT_TWITTER = 10;
	public static final int CAT_TWITCH = 11;
	public static final int CAT_LOGIC = 12;
	public static final int CAT_VISUALS = 13;
	public static final int CAT_HTTP = 14;
	public static final int CAT_HUE = 15;
	public static final int CAT_FILE = 16;
	public static final int CAT_STATES = 17;
	public static final int CAT_STREAMELEMENTS = 18;
	public static final int CAT_PHOTOSHOP = 19;

	/**
	 * Category ids with the Messages key of their name, in the order the editor shows them.
	 */
	private static final Object[][] CATEGORY_NAMES = {
			{ CAT_FAVORITES, "ActionCat.favorites" },
			{ CAT_RUN, "ActionCat.run" },
			{ CAT_NAV, "ActionCat.nav" },
			{ CAT_INPUT, "ActionCat.input" },
			{ CAT_UTILITY, "ActionCat.utility" },
			{ CAT_LOGIC, "ActionCat.logic" },
			{ CAT_STATES, "ActionCat.states" },
			{ CAT_FILE, "ActionCat.file" },
			{ CAT_HTTP, "ActionCat.http" },
			{ CAT_VISUALS, "ActionCat.visuals" },
			{ CAT_MEDIA, "ActionCat.media" },
			{ CAT_OBS, "ActionCat.obs" },
			{ CAT_XSPLIT, "ActionCat.xsplit" },
			{ CAT_SLOBS, "ActionCat.slobs" },
			{ CAT_STREAMELEMENTS, "ActionCat.streamelements" },
			{ CAT_TWITTER, "ActionCat.twitter" },
			{ CAT_TWITCH, "ActionCat.twitch" },
			{ CAT_PHOTOSHOP, "ActionCat.photoshop" },
			{ CAT_HUE, "ActionCat.philips_hue" } };

	/** An entry of the catalogue and whether it can be used while the button is held. */
	private record Entry(ActionInfo info, boolean isHoldReady) {
	}

	/**
	 * All members are static and the catalogue is rebuilt on demand, so there is no instance state
	 * to hold.
	 */
	private ActionManager() {
	}

	/**
	 * The categories of the catalogue on this system, all visible, in display order. The caller
	 * may change the returned list; every call makes a new one. The control type does not change
	 * the list.
	 */
	public static ArrayList<CategoryVisibilityState> getCategoriesAvailableForControlType(int controlType) {
		// Favourites is seeded first so it is always listed, even though no catalogue entry
		// carries id 999.
		ArrayList<Integer> usedCategories = new ArrayList<>();
		usedCategories.add(CAT_FAVORITES);
		// Counts every category id used by at least one entry on this operating system, whatever
		// the context; a category holding only events still counts.
		for (Entry entry : buildCatalogue()) {
			if (!usedCategories.contains(entry.info().getCat())) {
				usedCategories.add(entry.info().getCat());
			}
		}

		ArrayList<CategoryVisibilityState> list = new ArrayList<>();
		// The output follows CATEGORY_NAMES order rather than catalogue order, and carries only
		// the translated name, so callers match it by position or name. Example: on Windows the
		// catalogue uses 14 ids, and favourites makes 15 entries; elsewhere XSplit and
		// StreamElements have no entries, giving 13.
		for (Object[] category : CATEGORY_NAMES) {
			if (usedCategories.contains(category[0])) {
				list.add(new CategoryVisibilityState(Messages.getString((String) category[1]), true));
			}
		}
		return list;
	}

	/**
	 * The entries for the given context whose name contains the search text, plus a copy in the
	 * favourites category (999) of each matching entry marked as favourite. The search text is
	 * expected in lower case; an empty text matches everything.
	 */
	public static CategoryActionListData getFilteredCategoryActionsList(int context, String lowercaseSearch) {
		// Null becomes an empty search that matches everything. The text is only trimmed, never
		// lowered, so a capital letter in it can never match the lowered names below.
		String search = lowercaseSearch == null ? "" : lowercaseSearch.trim();

		// Favourite copies are gathered separately so they can be placed ahead of all other
		// actions once the loop is done.
		ArrayList<ActionInfo> actions = new ArrayList<>();
		ArrayList<ActionInfo> favorites = new ArrayList<>();
		ArrayList<Integer> categoriesToShow = new ArrayList<>();

		for (Entry entry : buildCatalogue()) {
			ActionInfo info = entry.info();
			// The context check comes first, so an entry hidden in this context is neither listed
			// nor counted for its category or favourites.
			if (!fitsContext(entry, context)) {
				continue;
			}
			// A plain substring test on the translated name, so the same search can give different
			// results in another language.
			if (!search.isEmpty() && !info.getName().toLowerCase().contains(search)) {
				continue;
			}
			actions.add(info);
			// Categories are recorded in order of their first match in the catalogue; a category
			// with no entry left after the context and search checks is omitted.
			if (!categoriesToShow.contains(info.getCat())) {
				categoriesToShow.add(info.getCat());
			}
			// Favourites are looked up by translated display name. The copy keeps the original's
			// class, the same args array and the event flag, and only swaps the category for 999.
			if (Pref.get().isActionInFavorites(info.getName())) {
				favorites.add(new ActionInfo(info.getName(), CAT_FAVORITES, info.getActionWindowClass(), info.getArgs(),
						info.isEvent()));
			}
		}

		// Favourite actions go before all others, but id 999 goes to the end of the category list.
		// Example: context 2 with an empty search matches only the visuals window entry, giving
		// actions [visuals] and categories [13]; if that entry is a favourite the result becomes
		// actions [favourite copy, visuals] and categories [13, 999].
		if (!favorites.isEmpty()) {
			categoriesToShow.add(CAT_FAVORITES);
			actions.addAll(0, favorites);
		}

		return new CategoryActionListData(categoriesToShow, actions);
	}

	/**
	 * Context 0 drops events, 1 keeps everything, 2 keeps only hold-ready entries, and any other
	 * value rejects every entry, so an unknown context gives empty lists.
	 */
	private static boolean fitsContext(Entry entry, int context) {
		switch (context) {
			case 0:
				return !entry.info().isEvent();
			case 1:
				return true;
			case 2:
				// Only the hand-built visuals window entry is hold-ready, because addAction and
				// addEvent always pass false; context 2 therefore offers that single entry.
				return entry.isHoldReady();
			default:
				return false;
		}
	}

	/**
	 * Built fresh on every call; the insertion order here is the order in which entries appear
	 * within their category. Operating-system checks decide which entries exist at all.
	 */
	private static ArrayList<Entry> buildCatalogue() {
		ArrayList<Entry> list = new ArrayList<>();

		// Run
		if (OSUtils.isWindowsOs()) {
			// Exactly one of the three branches runs. The TYPE_ constant passed as args is the
			// only thing that tells the entries sharing StartApplicationAction apart.
			addAction(list, "TouchObjectFrame.MenuItem_start_application", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_WINDOWS_EXECUTABLE);
			addAction(list, "TouchObjectFrame.MenuItem_start_batch", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_WINDOWS_SCRIPT);
			addAction(list, "ActionManager.start_windows_link", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_WINDOWS_LINK);
			// This entry names an editor window class instead of the action class; ActionInfo
			// accepts either.
			addAction(list, "ActionManager.run_powershell_script", CAT_RUN, EditActionFactory.PowershellScriptStage.class);
		} else if (OSUtils.isMacOs()) {
			addAction(list, "TouchObjectFrame.MenuItem_start_application", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_MAC_EXECUTABLE);
			addAction(list, "ActionManager.start_bash_script", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_MAC_SCRIPT);
		} else {
			// Any system that is neither Windows nor macOS takes this branch, not only Linux.
			addAction(list, "TouchObjectFrame.MenuItem_start_application", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_LINUX_APPLICATION);
			addAction(list, "ActionManager.start_linux_shortcut", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_LINUX_SHORTCUT);
			addAction(list, "ActionManager.start_bash_script", CAT_RUN, StartApplicationAction.class,
					StartApplicationAction.TYPE_LINUX_SCRIPT);
		}

		// Navigation and input
		addAction(list, "ActionManager.go_to_page", CAT_NAV, GoToPageAction.class);
		// The hold key press entries are ordinary press actions here, not hold-ready, so they do
		// not appear in context 2.
		addAction(list, "ActionManager.hold_key_press", CAT_INPUT, HoldKeyPressAction.class);
		addAction(list, "ActionManager.hold_key_press_end", CAT_INPUT, HoldKeyPressEndAction.class);

		// Logic
		addAction(list, "ActionManager.if_statement", CAT_LOGIC, LogicIfAction.class);
		addAction(list, "ActionManager.if_statement_advanced", CAT_LOGIC, LogicExtendedIfAction.class);
		addAction(list, "ActionManager.if_else_statement", CAT_LOGIC, LogicIfAndElseAction.class);
		addAction(list, "ActionManager.else_statement", CAT_LOGIC, LogicElseAction.class);
		addAction(list, "ActionManager.end_if_statement", CAT_LOGIC, LogicEndIfAction.class);
		addAction(list, "ActionManager.repeat", CAT_LOGIC, LogicRepeatAmountAction.class);
		addAction(list, "ActionManager.repeat_end", CAT_LOGIC, LogicRepeatAmountEndAction.class);
		addAction(list, "ActionManager.execute_flow", CAT_LOGIC, ExecuteFlowTemplateAction.class);
		addAction(list, "ActionManager.timer", CAT_LOGIC, TimerAction.class);
		addAction(list, "ActionManager.set_button_state", CAT_LOGIC, LogicSetButtonState.class);
		addAction(list, "ActionManager.set_other_button_state", CAT_LOGIC, LogicSetOtherButtonState.class);
		addAction(list, "ActionManager.toggle_button_state", CAT_LOGIC, LogicToggleStateButtonAction.class);
		addAction(list, "ActionManager.stop_flow", CAT_LOGIC, LogicStopButtonExecution.class);
		// Both value-change events use the same class and differ only in the args string handed to
		// it, "-1" or "-2".
		addEvent(list, "ActionManager.on_value_change", CAT_LOGIC, OnStateAwarenessChangedEvent.class, "-1");
		addEvent(list, "ActionManager.on_plugin_state_change", CAT_LOGIC, OnStateAwarenessChangedEvent.class, "-2");
		addEvent(list, "ActionManager.on_button_state_change", CAT_LOGIC, OnButtonChangeEvent.class);
		addEvent(list, "ActionManager.on_repeating_timer", CAT_LOGIC, AutoUpdaterEvent.class);

		// States
		addAction(list, "ActionManager.set_value", CAT_STATES, LogicSetCustomStateAction.class);
		addAction(list, "ActionManager.increment_value", CAT_STATES, LogicIncrementCustomState.class);
		addAction(list, "ActionManager.randomize_value", CAT_STATES, LogicRandomizeCustomState.class);
		addAction(list, "TouchObjectFrame.MenuItem_calculus_custom_state", CAT_STATES, LogicCalculateStatesAction.class);
		addAction(list, "TouchObjectFrame.MenuItem_replace_in_state", CAT_STATES, LogicStateReplaceTextAction.class);
		addAction(list, "TouchObjectFrame.MenuItem_url_to_state", CAT_STATES, LogicUrlToStateAction.class);

		// Files
		addAction(list, "ActionManager.if_file", CAT_FILE, IfFileAction.class);
		addAction(list, "ActionManager.end_if_file", CAT_FILE, EndIfFileAction.class);
		addAction(list, "TouchObjectFrame.MenuItem_create_file", CAT_FILE, CreateFileAction.class);
		addAction(list, "ActionManager.delete_file", CAT_FILE, DeleteFileAction.class);
		addAction(list, "ActionManager.write_to_file", CAT_FILE, WriteToFileAction.class);
		addAction(list, "ActionManager.append_to_file", CAT_FILE, AppendToFileAction.class);
		addAction(list, "TouchObjectFrame.MenuItem_url_to_file", CAT_FILE, UrlToFileAction.class);
		addEvent(list, "ActionManager.on_file_change", CAT_FILE, OnFileChangesEvent.class);

		// Visuals; the visuals window also fills the visuals slot of the hold list.
		list.add(new Entry(new ActionInfo(Messages.getString("ActionManager.change_button_visuals"), CAT_VISUALS,
				AddChangeButtonVisualsStage.class, null, false), true));
		addAction(list, "ActionManager.comment", CAT_VISUALS, CommentAction.class);
		addAction(list, "ChangeGraphicsUpgradeSettingsAction.menu_name", CAT_VISUALS,
				ChangeGraphicsUpgradeSettingsAction.class);
		addAction(list, "ChangeGuPageSettingsAction.menu_name", CAT_VISUALS, ChangeGuPageSettingsAction.class);

		// Media
		addAction(list, "TouchObjectFrame.MenuItem_play_advanced_audio", CAT_MEDIA, PlayAudioFileAdvancedAction.class);
		// The Windows and macOS checks are separate ifs; on a system where neither holds, the
		// audio player is the only media entry.
		if (OSUtils.isWindowsOs()) {
			addAction(list, "Action.media_set_volume_windows_default_audio", CAT_MEDIA,
					SetVolumeWindowsDefaultAudioAction.class);
			addAction(list, "Action.media_set_volume_windows_audio_source", CAT_MEDIA,
					SetVolumeWindowsAudioSourceAction.class);
			addEvent(list, "ActionManager.on_windows_default_audio_mute", CAT_MEDIA,
					OnWindowsDefaultAudioSourceMuteEvent.class);
			addEvent(list, "ActionManager.on_windows_audio_source_mute", CAT_MEDIA, OnWindowsAudioSourceMuteEvent.class);
		}
		if (OSUtils.isMacOs()) {
			addAction(list, "Action.media_set_volume_macos_default_audio", CAT_MEDIA, SetVolumeMacAudioAction.class);
			addAction(list, "Action.media_set_mic_volume_macos_default_audio", CAT_MEDIA,
					SetMicVolumeMacAudioAction.class);
		}

		// Integrations
		addEvent(list, "ActionManager.obs_on_scene_filter_visibility", CAT_OBS, OnObsSceneFilterVisibilityEvent.class);
		// The OBS, SLOBS, Twitch and Photoshop groups hold only events, so those categories never
		// appear in contexts 0 and 2.
		addEvent(list, "ActionManager.obs_on_source_filter_visibility", CAT_OBS, OnObsSourceFilterVisibilityEvent.class);
		addEvent(list, "ActionManager.obs_on_source_muted", CAT_OBS, OnObsSourceMutedEvent.class);
		addEvent(list, "ActionManager.obs_on_source_visibility", CAT_OBS, OnObsSourceVisibilityEvent.class);
		addEvent(list, "ActionManager.obs_cpu_to_text", CAT_OBS, OnObsCPUToTextEvent.class);
		addEvent(list, "ActionManager.obs_source_output_to_icon", CAT_OBS, OnSourceOutputToIconEvent.class);

		addEvent(list, "ActionManager.slobs_on_scene_selected", CAT_SLOBS, OnSlobsSceneSelected.class);
		addEvent(list, "ActionManager.slobs_on_scene_collection_selected", CAT_SLOBS,
				OnSlobsSceneCollectionSelected.class);

		// XSplit and StreamElements entries exist only on Windows; on other systems their
		// categories drop out of both public results.
		if (OSUtils.isWindowsOs()) {
			// These two XSplit actions are the only integration entries that are not events, which
			// makes XSplit the only integration category shown in context 0.
			addAction(list, "ActionManager.xsplit_start_broadcast", CAT_XSPLIT, XSplitStartBroadcastAction.class);
			addAction(list, "ActionManager.xsplit_stop_broadcast", CAT_XSPLIT, XSplitStopBroadcastAction.class);
			addEvent(list, "ActionManager.xsplit_on_scene_change", CAT_XSPLIT, XSplitOnSceneChangeEvent.class);

			addEvent(list, "ActionManager.se_on_alert_mute", CAT_STREAMELEMENTS, StreamElementsOnAlertMuteEvent.class);
			addEvent(list, "ActionManager.se_on_alert_pause", CAT_STREAMELEMENTS, StreamElementsOnAlertPauseEvent.class);
			addEvent(list, "ActionManager.se_on_media_request_mute", CAT_STREAMELEMENTS,
					StreamElementsOnMediaRequestMuteEvent.class);
			addEvent(list, "ActionManager.se_on_media_request_on_off", CAT_STREAMELEMENTS,
					StreamElementsOnMediaRequestOnOffEvent.class);
			addEvent(list, "ActionManager.se_on_media_request_pause", CAT_STREAMELEMENTS,
					StreamElementsOnMediaRequestPauseEvent.class);
			addEvent(list, "ActionManager.se_on_media_request_video", CAT_STREAMELEMENTS,
					StreamElementsOnMediaRequestVideoEvent.class);
			addEvent(list, "ActionManager.se_on_media_request_widget_show_hide", CAT_STREAMELEMENTS,
					StreamElementsOnMediaRequestWidgetShowHideEvent.class);
		}

		addEvent(list, "ActionManager.twitch_on_chat_message", CAT_TWITCH, OnNewTwitchChatMessageEvent.class);
		addEvent(list, "ActionManager.twitch_on_whisper", CAT_TWITCH, OnNewTwitchWhisperEvent.class);
		addEvent(list, "ActionManager.twitch_on_follow", CAT_TWITCH, OnNewTwitchFollowingEvent.class);
		addEvent(list, "ActionManager.twitch_on_subscriber", CAT_TWITCH, OnNewSubscriberEvent.class);
		addEvent(list, "ActionManager.twitch_on_gift_sub_bomb", CAT_TWITCH, OnGiftSubBombEvent.class);
		addEvent(list, "ActionManager.twitch_on_bits", CAT_TWITCH, OnNewTwitchBitsEvent.class);
		addEvent(list, "ActionManager.twitch_on_channel_points", CAT_TWITCH, OnNewChannelPointRedeemEvent.class);
		addEvent(list, "ActionManager.twitch_on_host", CAT_TWITCH, OnTwitchHostEvent.class);
		addEvent(list, "ActionManager.twitch_on_raid", CAT_TWITCH, OnTwitchRaidEvent.class);

		addEvent(list, "ActionManager.ps_on_tool_changed", CAT_PHOTOSHOP, PhotoShopOnToolChangedEvent.class);
		addEvent(list, "ActionManager.ps_on_layer_locked", CAT_PHOTOSHOP, PhotoshopOnCurrentLayerLockedChangeEvent.class);
		addEvent(list, "ActionManager.ps_on_layer_visibility", CAT_PHOTOSHOP,
				PhotoshopOnCurrentLayerVisibilityChangeEvent.class);
		addEvent(list, "ActionManager.ps_on_tool_hardness", CAT_PHOTOSHOP,
				PhotoshopOnCurrentToolHardnessChangeEvent.class);
		addEvent(list, "ActionManager.ps_on_tool_radius", CAT_PHOTOSHOP, PhotoshopOnCurrentToolRadiusChangeEvent.class);

		return list;
	}

	/**
	 * Called with no extra args, the varargs array is empty rather than null; only the hand-built
	 * visuals entry has null args. Names are translated here, once per catalogue build.
	 */
	private static void addAction(ArrayList<Entry> list, String nameKey, int cat, Class<?> actionClass, Object... args) {
		list.add(new Entry(new ActionInfo(Messages.getString(nameKey), cat, actionClass, args, false), false));
	}

	/**
	 * Same as addAction, but it marks the entry as an event, which hides it from context 0; events
	 * are never hold-ready.
	 */
	private static void addEvent(ArrayList<Entry> list, String nameKey, int cat, Class<?> eventClass, Object... args) {
		list.add(new Entry(new ActionInfo(Messages.getString(nameKey), cat, eventClass, args, true), false));
	}
}
