/*
 * Turns a stored action or event JSON string back into an object. getActionFromJsonString reads
 * the type key, looks it up in a map from type strings to classes, creates that class through its
 * public no-argument constructor and lets the new object read the same JSON. The map is built
 * once, under a lock, from the fixed class list on the first lookup and kept from then on. Blank
 * input gives null silently; every later failure is logged and also gives null rather than an
 * exception.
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
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.actions.PlayAudioFileAdvancedAction;
import app.categories.media.actions.SetMicVolumeMacAudioAction;
import app.categories.media.actions.SetVolumeMacAudioAction;
import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SetVolumeWindowsDefaultAudioAction;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.categories.media.events.OnWindowsDefaultAudioSourceMuteEvent;
import app.categories.navigation.GoToPageAction;
import app.categories.run.RunPowershellScriptAction;
import app.categories.run.StartApplicationAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.CommentAction;
import app.core.logging.Logger;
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
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.sdk.PluginVisualsChangeAction;
import app.upgrades.actions.ChangeGraphicsUpgradeSettingsAction;
import app.upgrades.actions.ChangeGuPageSettingsAction;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Creates actions and events from their JSON. Every action and event class with a public static TYPE
 * field is registered under that TYPE.
 */
public class ActionFactory {

	/**
	 * Source name handed to the logger with every error this class reports.
	 */
	private static final String TAG = "Actions";

	/**
	 * Candidates for the registry, not a guarantee: entries that are not BaseAction subclasses,
	 * have no public TYPE field or whose TYPE is null are skipped, so listing a class here does
	 * not by itself make it loadable from JSON. Order matters only on a clash, where the class
	 * listed first wins.
	 */
	private static final Class<?>[] ACTION_CLASSES = {
			// files
			AppendToFileAction.class, CreateFileAction.class, DeleteFileAction.class, EndIfFileAction.class,
			IfFileAction.class, UrlToFileAction.class, WriteToFileAction.class, OnFileChangesEvent.class,
			// input and navigation
			HoldKeyPressAction.class, HoldKeyPressEndAction.class, GoToPageAction.class,
			// logic
			ExecuteFlowTemplateAction.class, LogicElseAction.class, LogicEndIfAction.class,
			LogicExtendedIfAction.class, LogicIfAction.class, LogicRepeatAmountAction.class,
			LogicRepeatAmountEndAction.class, LogicSetButtonState.class, LogicSetOtherButtonState.class,
			LogicStopButtonExecution.class, LogicToggleStateButtonAction.class, TimerAction.class,
			AutoUpdaterEvent.class, OnButtonChangeEvent.class, OnStateAwarenessChangedEvent.class,
			OnStateChangeEvent.class,
			// media
			PlayAudioFileAdvancedAction.class, SetMicVolumeMacAudioAction.class, SetVolumeMacAudioAction.class,
			SetVolumeWindowsAudioSourceAction.class, SetVolumeWindowsDefaultAudioAction.class,
			OnWindowsAudioSourceMuteEvent.class, OnWindowsDefaultAudioSourceMuteEvent.class,
			// run
			RunPowershellScriptAction.class, StartApplicationAction.class,
			// states
			LogicCalculateStatesAction.class, LogicIncrementCustomState.class, LogicRandomizeCustomState.class,
			LogicSetCustomStateAction.class, LogicStateReplaceTextAction.class, LogicUrlToStateAction.class,
			// visuals and upgrades
			ChangeButtonVisualsAction.class, CommentAction.class, ChangeGraphicsUpgradeSettingsAction.class,
			ChangeGuPageSettingsAction.class,
			// integrations
			OnObsCPUToTextEvent.class, OnObsSceneFilterVisibilityEvent.class, OnObsSourceFilterVisibilityEvent.class,
			OnObsSourceMutedEvent.class, OnObsSourceVisibilityEvent.class, OnSourceOutputToIconEvent.class,
			PhotoShopOnToolChangedEvent.class, PhotoshopOnCurrentLayerLockedChangeEvent.class,
			PhotoshopOnCurrentLayerVisibilityChangeEvent.class, PhotoshopOnCurrentToolHardnessChangeEvent.class,
			PhotoshopOnCurrentToolRadiusChangeEvent.class, OnSlobsSceneCollectionSelected.class,
			OnSlobsSceneSelected.class, StreamElementsOnAlertMuteEvent.class, StreamElementsOnAlertPauseEvent.class,
			StreamElementsOnMediaRequestMuteEvent.class, StreamElementsOnMediaRequestOnOffEvent.class,
			StreamElementsOnMediaRequestPauseEvent.class, StreamElementsOnMediaRequestVideoEvent.class,
			StreamElementsOnMediaRequestWidgetShowHideEvent.class, OnGiftSubBombEvent.class,
			OnNewChannelPointRedeemEvent.class, OnNewSubscriberEvent.class, OnNewTwitchBitsEvent.class,
			OnNewTwitchChatMessageEvent.class, OnNewTwitchFollowingEvent.class, OnNewTwitchWhisperEvent.class,
			OnTwitchHostEvent.class, OnTwitchRaidEvent.class, XSplitStartBroadcastAction.class,
			XSplitStopBroadcastAction.class, XSplitOnSceneChangeEvent.class,
			// plugins
			PluginAction.class, PluginEvent.class, PluginVisualsChangeAction.class };

	/**
	 * Type string to class; null until the first getRegistry call fills it, then never replaced.
	 * The field is only touched inside getRegistry; later lookups read the returned map, which no
	 * longer changes once filled.
	 */
	private static Map<String, Class<? extends BaseAction>> registry;

	/**
	 * Reads the TYPE of every known class, once.
	 */
	private static synchronized Map<String, Class<? extends BaseAction>> getRegistry() {
		// Because the method is synchronized, concurrent first calls wait for a single build
		// instead of each filling a map of their own.
		if (registry == null) {
			registry = new HashMap<>();
			for (Class<?> cls : ACTION_CLASSES) {
				try {
					// A listed class that is not a BaseAction is passed over silently, before any
					// reflection is done on it.
					if (!BaseAction.class.isAssignableFrom(cls)) {
						continue;
					}
					// get(null) reads the field as a static; doing so can run the class's static
					// initialiser, whose failure arrives as a LinkageError caught below. getField
					// also finds public fields inherited from a superclass, so a subclass without
					// its own TYPE registers under its parent's value.
					Object type = cls.getField("TYPE").get(null);
					if (type == null) {
						continue;
					}
					// Keys are the toString() of the field value. Example: if classes A then B
					// both give "x", A stays in the map, and B is logged and ignored.
					if (registry.containsKey(type.toString())) {
						Logger.get().logError(TAG, "Action type " + type + " is used by two classes, keeping "
								+ registry.get(type.toString()).getSimpleName());
						continue;
					}
					// asSubclass cannot fail here, since the assignability check above already
					// passed.
					registry.put(type.toString(), cls.asSubclass(BaseAction.class));
				} catch (NoSuchFieldException e) {
					// classes without a TYPE are not stored as JSON
				} catch (Exception | LinkageError e) {
					// Any other reflective failure, such as a TYPE field that is not static, skips
					// only this class; the loop carries on with the rest.
					Logger.get().logError(TAG, "Could not register action class " + cls.getSimpleName() + ": " + e);
				}
			}
		}
		// Returns the live map; the only caller just reads from it.
		return registry;
	}

	/**
	 * Creates the action or event described by the JSON.
	 *
	 * @return the action, or null for null, empty or unreadable JSON and for an unknown type
	 */
	public static BaseAction getActionFromJsonString(String json) {
		// Null, empty or whitespace-only input returns null without a log entry.
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		// Declared outside the try so the catch can name the type; it is still null there when the
		// JSON itself could not be parsed.
		String type = null;
		try {
			// With org.json a missing type key yields the null default instead of throwing, while
			// malformed JSON throws and ends in the catch.
			type = new JSONObject(json).optString(BaseAction.KEY_TYPE, null);
			if (type == null) {
				Logger.get().logError(TAG, "Cannot create an action without a type");
				return null;
			}
			// Lookup is an exact, case-sensitive match against the registry keys.
			Class<? extends BaseAction> cls = getRegistry().get(type);
			if (cls == null) {
				Logger.get().logError(TAG, "Unknown action type: " + type);
				return null;
			}
			// Needs a public no-argument constructor; a class without one throws here, is logged
			// and gives null.
			BaseAction action = cls.getConstructor().newInstance();
			// The whole original string goes to the action, which parses it again for its own
			// fields; if that throws, the half-built action is dropped and null is returned.
			action.fromJsonString(json);
			return action;
		} catch (Exception | LinkageError e) {
			// LinkageError is caught as well, so a class that fails to load or initialise costs
			// this one action instead of propagating as an Error to the caller.
			Logger.get().logError(TAG, "Could not create action of type " + type + ": " + e);
			return null;
		}
	}
}
