/*
 * Turns incoming application events into action flows on the page the device is showing. Each
 * @Subscribe handler is called through PubSub and puts its message into one fixed parameter slot
 * of runEventFlow, leaving the other slots null. runEventFlow then starts one new thread per
 * event. That thread walks every button of the current page, tests each trigger action against the
 * non-null event, and gathers the ordinary actions that follow a matching trigger into a list
 * started as an ExecuteFlowThread. The Thread subclass itself only idles until kill unregisters it
 * and clears its running flag.
 */
package app.core.states;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.FileChangedMsg;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.categories.media.events.OnWindowsDefaultAudioSourceMuteEvent;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.localevents.StateChangeEvent;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnObsSceneFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceFilterVisibilityEvent;
import app.integrations.obs.v2.events.OnObsSourceMutedEvent;
import app.integrations.obs.v2.events.OnObsSourceVisibilityEvent;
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
import app.integrations.twitch.TwitchIncomingChatMessage;
import app.integrations.twitch.events.OnGiftSubBombEvent;
import app.integrations.twitch.events.OnNewChannelPointRedeemEvent;
import app.integrations.twitch.events.OnNewSubscriberEvent;
import app.integrations.twitch.events.OnNewTwitchBitsEvent;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import app.integrations.twitch.events.OnNewTwitchFollowingEvent;
import app.integrations.twitch.events.OnNewTwitchWhisperEvent;
import app.integrations.twitch.events.OnTwitchHostEvent;
import app.integrations.twitch.events.OnTwitchRaidEvent;
import app.integrations.twitch.msg.TwitchBitsMsg;
import app.integrations.twitch.msg.TwitchChannelPointsRedemptionMsg;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.integrations.twitch.msg.TwitchFollowingMsg;
import app.integrations.twitch.msg.TwitchGiftSubBombMsg;
import app.integrations.twitch.msg.TwitchNewHostMessage;
import app.integrations.twitch.msg.TwitchNewRaidMessage;
import app.integrations.twitch.msg.TwitchNewSubscriberEvent;
import app.integrations.twitch.msg.TwitchWhisperMsg;
import app.integrations.xsplit.events.XSplitOnSceneChangeEvent;
import app.sdk.PluginEvent;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.StateUtils;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;

/**
 * A RuntimeService for handling state changes/events and calling current flows on the state pages.
 * */
public class HandleStateChangesService extends Thread {

	/**
	 * Taken once at construction and cleared by kill. runEventFlow does not read this field; it
	 * calls StateStore.getInstance() on each event instead.
	 */
	private StateStore stateStore = StateStore.getInstance();

	/**
	 * kill writes this flag on the caller's thread, and the loop in run reads it on this thread.
	 * Being volatile, the write becomes visible to the loop, which then ends within one sleep
	 * period.
	 */
	private volatile boolean isRunning = true;

	/**
	 * Registration happens here rather than in run, so PubSub can call the handlers as soon as the
	 * object exists, even before start.
	 */
	public HandleStateChangesService() {
		PubSub.get().register(this);
	}

	@Override
	public void run() {

		// The loop does no work and only keeps the thread alive, checking the flag every 100 ms.
		// Events are handled on the PubSub caller's thread and in the threads that runEventFlow
		// starts.
		while (isRunning) {
			try {
				sleep(100);
			} catch (InterruptedException e) {
				// An interrupt is printed and otherwise ignored. Only clearing isRunning through
				// kill ends the loop.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unregistering comes first so that no further handler calls arrive. Flows already started by
	 * runEventFlow run on their own threads and are not stopped here.
	 */
	public void kill() {
		PubSub.get().unregister(this);

		stateStore = null;

		// DISABLE THREAD
		isRunning = false;
	}

	@Subscribe
	public void onTwitchBitsMsg(TwitchBitsMsg event) {
		// Each handler fills exactly one slot of runEventFlow; bits messages go into the sixth
		// slot, twitchBitsEvent.
		runEventFlow(null, null, null, null, null, event, null, null, null, null, null, null);
	}

	@Subscribe
	public void onTwitchWhisperMsg(TwitchWhisperMsg event) {
		runEventFlow(null, null, null, null, null, null, null, null, null, null, event, null);
	}

	@Subscribe
	public void onTwitchFollowingMsg(TwitchFollowingMsg event) {
		runEventFlow(null, null, null, null, null, null, null, null, null, event, null, null);
	}

	@Subscribe
	public void onTwitchNewSubscriberEvent(TwitchNewSubscriberEvent event) {
		// Subscriber messages fill the third slot, and only subscriber triggers read it.
		runEventFlow(null, null, event, null, null, null, null, null, null, null, null, null);
	}

	@Subscribe
	public void onTwitchChannelPointsEvent(TwitchChannelPointsRedemptionMsg event) {
		runEventFlow(null, null, null, event, null, null, null, null, null, null, null, null);
	}

	@Subscribe
	public void onTwitchChatMessage(TwitchChatMessage event) {
		// Chat messages fill the fifth slot; the chat trigger checks the text and the sender's
		// roles.
		runEventFlow(null, null, null, null, event, null, null, null, null, null, null, null);
	}

	@Subscribe
	public void onStateChangeEvent(StateChangeEvent event) {
		// Local state changes fill the first slot. They drive the button, scene, OBS visibility
		// and mute, and user state triggers.
		runEventFlow(event, null, null, null, null, null, null, null, null, null, null, null);
	}

	@Subscribe
	public void onFileChange(FileChangedMsg msg) {
		// Only the changed File is passed on, and a file trigger matches on its absolute path.
		runEventFlow(null, msg.getFile(), null, null, null, null, null, null, null, null, null, null);
	}

	@Subscribe
	public void onTwitchNewHostMessage(TwitchNewHostMessage msg) {
		runEventFlow(null, null, null, null, null, null, null, msg, null, null, null, null);
	}

	@Subscribe
	public void onTwitchNewRaidMessage(TwitchNewRaidMessage msg) {
		runEventFlow(null, null, null, null, null, null, null, null, msg, null, null, null);
	}

	@Subscribe
	public void onStateAwareChangeEvent(StateAwareChangeEvent msg) {
		// State awareness changes fill the seventh slot. They drive the plugin, filter,
		// StreamElements, Photoshop, Windows audio and awareness triggers.
		runEventFlow(null, null, null, null, null, null, msg, null, null, null, null, null);
	}

	@Subscribe
	public void onTwitchGiftSubBombMsg(TwitchGiftSubBombMsg msg) {
		// Gift sub bomb messages fill the last slot.
		runEventFlow(null, null, null, null, null, null, null, null, null, null, null, msg);
	}

	/**
	 * Each handler above passes exactly one non-null event argument, apart from a null file in
	 * onFileChange. Every trigger branch below checks its own slot for null, so the one filled
	 * slot decides which branches can match. The work runs on a new thread, so the handler returns
	 * as soon as that thread is started.
	 */
	private void runEventFlow(StateChangeEvent changeEvent, File fileChanged, final TwitchNewSubscriberEvent newSubscriberEvent, final TwitchChannelPointsRedemptionMsg twitchChannelPointRedemptionEvent, final TwitchChatMessage twitchChatMessageEvent, final TwitchBitsMsg twitchBitsEvent, final StateAwareChangeEvent stateAwareChangeEvent, final TwitchNewHostMessage hostEvent, final TwitchNewRaidMessage raidEvent, final TwitchFollowingMsg twitchFollowingEvent, final TwitchWhisperMsg whisperEvent,
			final TwitchGiftSubBombMsg twitchGiftSubBombMsg) {
		final Thread runAsync = new Thread(new Runnable() {
			@Override
			public void run() {

				// OBS statistic state changes do not run flows
				GridLocation buttonIndexOfEvent = null;
				// buttonIndexOfEvent is read before the switch so that the button-change trigger
				// can later compare it with each grid location.
				if (changeEvent != null) {
					buttonIndexOfEvent = changeEvent.getButtonGridLocation();
					switch (changeEvent.getId()) {
					case "STATE_OBS_CPU":
						return;
					case "STATE_OBS_FPS":
						return;
					case "STATE_OBS_FREE_DISC":
						return;
					case "STATE_OBS_MEMORY_USAGE":
						return;
					}
				}

				// The page is looked up at this point, so flows run on whichever page is current
				// when this thread gets here. A null page ends the event after a single log line.
				String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
				TemplatePage page = PageManager.get().getPage(pageId);
				if (page == null) {
					Logger.get().log("Action Flow", "Could not find current active page, so flow cannot be run. Is your device connected?");
					return;
				}
				// runActions marks that the latest trigger matched. isRecordingFlow and
				// recordedActions collect the actions that follow it. localStates holds the local
				// states of the last Twitch message branch entered. It is not reset between
				// buttons, so it is handed to every flow started for this event.
				boolean runActions = false;
				boolean isRecordingFlow = false;
				ArrayList<BaseAction> recordedActions = new ArrayList<>();
				LocalStates localStates = null;

				// Buttons are visited column by column, taking each row of a column in turn.
				for (int x = 0; x < page.getColumns(); x++) {
					for (int y = 0; y < page.getRows(); y++) {
						final GridLocation loc = new GridLocation(x, y);
						TouchObject touchObject = page.getTouchObject(x, y);
						// Clearing runActions for each button keeps a match on one button from
						// recording the actions of the next.
						runActions = false;
						// A button's list mixes triggers (isEvent true) with ordinary actions.
						// Example: in [trigger A, action 1, action 2, trigger B, action 3] where
						// only A matches, actions 1 and 2 are recorded. Reaching B starts them as
						// one flow, and B's own test then decides whether action 3 is recorded.
						for (int i = 0; i < touchObject.getEvents().size(); i++) {
							BaseAction testEvent = touchObject.getEvents().get(i);
							// Reaching any trigger closes the previous section, so a recorded flow
							// is started before this trigger is tested.
							if (testEvent.isEvent()) {
								runActions = false;
								if (isRecordingFlow) {
									Logger.get().log("Action Flow", "Button Event at " + loc.toString() + " on Page: " + pageId);
									ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, pageId, loc.copy(), touchObject.isInitialBooleanState(), page.getTitle(), localStates);
									flow.start();
									// A new list replaces the old one instead of clearing it,
									// which leaves the list passed to the flow untouched.
									recordedActions = new ArrayList<>();
									isRecordingFlow = false;
								}
							}

							// The trigger must accept both the subscription type and the tier.
							if (testEvent instanceof OnNewSubscriberEvent && newSubscriberEvent != null) {
								// localStates is taken from the message whenever this trigger type
								// is present, even if the trigger then fails to match.
								localStates = newSubscriberEvent.getLocalStates();

								runActions = false;
								OnNewSubscriberEvent event = (OnNewSubscriberEvent) testEvent;
								if (event.triggersForType(newSubscriberEvent.getSubType()) && event.triggersForTier(newSubscriberEvent.getTierType())) {
									runActions = true;
								}

								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered " + loc.toString() + " : " + testEvent.getTypeString() + " - " + newSubscriberEvent.getSubType() + "(" + newSubscriberEvent.getTierType() + ")");
								}
							}

							if (testEvent instanceof OnNewChannelPointRedeemEvent && twitchChannelPointRedemptionEvent != null) {
								localStates = twitchChannelPointRedemptionEvent.getLocalStates();
								String id = twitchChannelPointRedemptionEvent.getId();
								// The configured reward id is trimmed and compared ignoring case;
								// the incoming id is not trimmed.
								if (((OnNewChannelPointRedeemEvent) testEvent).getChannelPointRewardId().trim().equalsIgnoreCase(id)) {
									runActions = true;
									Logger.get().log("Action Flow", "Event Triggered " + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof OnNewTwitchBitsEvent && twitchBitsEvent != null) {
								localStates = twitchBitsEvent.getLocalStates();
								int receviedAmount = twitchBitsEvent.getAmount();
								int testAmount = ((OnNewTwitchBitsEvent) testEvent).getAmount();
								int testAmountEnd = ((OnNewTwitchBitsEvent) testEvent).getAmountEnd();
								// The range is inclusive at both ends. A trigger set to 100
								// through 500 matches 100, 250 and 500, but not 99 or 501.
								runActions = testAmount <= receviedAmount && testAmountEnd >= receviedAmount;
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof OnNewTwitchWhisperEvent && whisperEvent != null) {
								localStates = whisperEvent.getLocalStates();
								String sender = whisperEvent.getSender();
								// The configured name is resolved with the message's local states
								// and then compared with the sender, ignoring case.
								String triggerSender = ((OnNewTwitchWhisperEvent) testEvent).getName(localStates);
								runActions = sender.equalsIgnoreCase(triggerSender);
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof OnNewTwitchChatMessageEvent && twitchChatMessageEvent != null) {
								localStates = twitchChatMessageEvent.getLocalStates();
								OnNewTwitchChatMessageEvent chatEvent = ((OnNewTwitchChatMessageEvent) testEvent);
								String msg = twitchChatMessageEvent.getMessage().getMessage();
								String checkForString = chatEvent.getMessageToken();
								// Compare type 1 means contains, 2 starts with, 3 ends with (both
								// sides trimmed), and 4 means the whole message equals the token
								// (both sides trimmed). All four ignore case, and any other value
								// never matches. Example: token "!hi" with type 2 matches "!HI
								// there", but type 4 does not.
								int compareType = chatEvent.getCompare();
								if (compareType == 1) {
									if (msg.toLowerCase().contains(checkForString.toLowerCase())) {
										runActions = true;
									}
								} else if (compareType == 2) {
									if (msg.toLowerCase().startsWith(checkForString.toLowerCase())) {
										runActions = true;
									}
								} else if (compareType == 3) {
									if (msg.toLowerCase().trim().endsWith(checkForString.toLowerCase().trim())) {
										runActions = true;
									}
								} else if (compareType == 4) {
									if (msg.trim().equalsIgnoreCase(checkForString.trim())) {
										runActions = true;
									}
								}
								if (runActions) {
									TwitchIncomingChatMessage chat = twitchChatMessageEvent.getMessage();
									// When the trigger is not open to all users, the match
									// survives only if the sender holds at least one role the
									// trigger allows. Example: a message whose only role is
									// moderator is dropped by a trigger that allows only
									// subscribers and VIPs.
									if (!chatEvent.isUserTypeAll()) {
										runActions = false;
										if (chat.isTurbo() && chatEvent.isUserTypeTurbo()) {
											runActions = true;
										}

										if (chat.isAdmin() && chatEvent.isUserTypeAdmin()) {
											runActions = true;
										}

										if (chat.isBroadcaster() && chatEvent.isUserTypeBroadcaster()) {
											runActions = true;
										}

										if (chat.isMod() && chatEvent.isUserTypeModerator()) {
											runActions = true;
										}

										if (chat.isStaff() && chatEvent.isUserTypeStaff()) {
											runActions = true;
										}

										if (chat.isSub() && chatEvent.isUserTypeSubscriber()) {
											runActions = true;
										}

										if (chat.isVip() && chatEvent.isUserTypeVip()) {
											runActions = true;
										}

										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							if (testEvent instanceof OnFileChangesEvent) {
								String eventFileValue = ((OnFileChangesEvent) testEvent).getFilePath();
								// The configured path goes through
								// StateStore.formatWithStateReplacement with no local states, then
								// is compared with the changed file's absolute path, ignoring
								// case. This runs for every file trigger on every event, but only
								// a file-change call has fileChanged set.
								eventFileValue = StateStore.formatWithStateReplacement(eventFileValue, null);
								if (fileChanged != null && eventFileValue.equalsIgnoreCase(fileChanged.getAbsolutePath())) {
									runActions = true;
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof OnButtonChangeEvent) {
								// Matches only on the button whose grid location the state change
								// carries. The new boolean value must also equal the value the
								// trigger waits for.
								if (changeEvent != null && loc.isSame(buttonIndexOfEvent) && changeEvent.isValue() == ((OnButtonChangeEvent) testEvent).isValueSet()) {
									runActions = true;
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							// Matches only the scene-change state id, and isDoesNotEqual flips the
							// test. Scene names are compared case-sensitively, so "Main" and
							// "main" count as different.
							if (testEvent instanceof OnSlobsSceneSelected && changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED") && changeEvent.getStringValue() != null) {
								if (((OnSlobsSceneSelected) testEvent).isDoesNotEqual()) {
									if (!changeEvent.getStringValue().equals(((OnSlobsSceneSelected) testEvent).getSceneName())) {
										runActions = true;
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								} else {
									if (changeEvent != null && changeEvent.getStringValue() != null && changeEvent.getStringValue().equals(((OnSlobsSceneSelected) testEvent).getSceneName())) {
										runActions = true;
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							// Same rule as the scene trigger, compared against the name of the
							// configured collection.
							if (testEvent instanceof OnSlobsSceneCollectionSelected && changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED") && changeEvent.getStringValue() != null) {
								if (((OnSlobsSceneCollectionSelected) testEvent).isDoesNotEqual()) {
									if (!changeEvent.getStringValue().equals(((OnSlobsSceneCollectionSelected) testEvent).getSceneCollection().getName())) {
										runActions = true;
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								} else {
									if (changeEvent != null && changeEvent.getStringValue() != null && changeEvent.getStringValue().equals(((OnSlobsSceneCollectionSelected) testEvent).getSceneCollection().getName())) {
										runActions = true;
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							// XSplit scene triggers follow the same equal or not-equal rule on the
							// XSplit scene state id.
							if (testEvent instanceof XSplitOnSceneChangeEvent && changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED") && changeEvent.getStringValue() != null) {
								if (((XSplitOnSceneChangeEvent) testEvent).isDoesNotEqual()) {
									if (!changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent) testEvent).getSceneName())) {
										runActions = true;
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								} else {
									if (changeEvent != null && changeEvent.getStringValue() != null && changeEvent.getStringValue().equals(((XSplitOnSceneChangeEvent) testEvent).getSceneName())) {
										runActions = true;
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							if (testEvent instanceof OnObsSourceVisibilityEvent && changeEvent != null && changeEvent.getStringValue() != null) {
								OnObsSourceVisibilityEvent action = (OnObsSourceVisibilityEvent) testEvent;
								// The id is built from a fixed prefix plus the source name. The
								// trigger runs when the stored state for that id checks as
								// "visible" or "invisible", whichever is configured. No branch
								// sets localStates during a state-change call, so null is passed
								// here.
								String constructedId = "STATE_ID_OBS_PREFIX" + action.getSourceName();
								if (constructedId.equalsIgnoreCase(changeEvent.getId())) {
									runActions = StateStore.getInstance().checkStringState(constructedId, action.isVisible() ? "visible" : "invisible", localStates);
									if (runActions) {
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							if (testEvent instanceof OnObsSourceMutedEvent && changeEvent != null && changeEvent.getStringValue() != null) {
								OnObsSourceMutedEvent action = (OnObsSourceMutedEvent) testEvent;
								String constructedId = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();
								if (constructedId.equalsIgnoreCase(changeEvent.getId())) {
									// This reads the current value from StateAwarenessManager
									// rather than the event's own value. A muted trigger runs only
									// on the muted constant and an unmuted trigger only on the
									// unmuted constant; any other value clears runActions.
									String state = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
									if (state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) {
										runActions = true;
									} else if (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted()) {
										runActions = true;
									} else {
										runActions = false;
									}
									if (runActions) {
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							// USER EVENT -> CHECK FOR STATE VALUE CHANGE
							if (testEvent instanceof OnStateChangeEvent && changeEvent != null && changeEvent.getStringValue() != null) {
								OnStateChangeEvent action = (OnStateChangeEvent) testEvent;
								if (action.getStateId().equalsIgnoreCase(changeEvent.getId())) {
									boolean state = StateStore.getInstance().checkStringState(changeEvent.getId(), action.getStateValue(), localStates);
									// The result of checkStringState is inverted when
									// isDoesNotEqual is set: (true, false) runs, (false, true)
									// runs, and the other two pairs do not.
									runActions = (state && !action.isDoesNotEqual()) || (!state && action.isDoesNotEqual());
									if (runActions) {
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							if (testEvent instanceof OnObsCPUToTextEvent) {
								if (changeEvent != null && changeEvent.getId().equalsIgnoreCase("STATE_OBS_CPU")) {
									StateUtils.doChangeButtonTextWith(page.getTitle(), loc, ((OnObsCPUToTextEvent) testEvent).getText());
								}
							}

							// Plugin triggers are tested only while the connected device's upgrade
							// state check passes. They match on a case-insensitive comparison of
							// the user value with the new value, and a trigger with no user value
							// never matches.
							if (Api.deviceConnected.getUpgradeState(1).isActive() && testEvent instanceof PluginEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								PluginEvent action = (PluginEvent) testEvent;
								if (stateAwareChangeEvent.getId().equalsIgnoreCase(action.getValueStateId())) {
									if (action.getUserValue() != null) {
										runActions = action.getUserValue().equalsIgnoreCase(stateAwareChangeEvent.getStringValue());
										if (runActions) {
											Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
										}
									} else {
										runActions = false;
									}
								}
							}

							// Same mute rule as for local state changes, here driven by a state
							// awareness change whose id matches.
							if (testEvent instanceof OnObsSourceMutedEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								OnObsSourceMutedEvent action = (OnObsSourceMutedEvent) testEvent;
								String constructedId = States.STATE_OBS_SOURCE_MUTED.id + action.getSourceName();
								if (constructedId.equalsIgnoreCase(stateAwareChangeEvent.getId())) {
									String state = (String) StateAwarenessManager.getInstance().getStateById(constructedId).get();
									if (state.equalsIgnoreCase(States.VALUE_MUTED) && action.isMuted()) {
										runActions = true;
									} else if (state.equalsIgnoreCase(States.VALUE_UNMUTED) && !action.isMuted()) {
										runActions = true;
									} else {
										runActions = false;
									}
									if (runActions) {
										Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
									}
								}
							}

							if (testEvent instanceof OnObsSceneFilterVisibilityEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								OnObsSceneFilterVisibilityEvent action = (OnObsSceneFilterVisibilityEvent) testEvent;
								// Filter visibility triggers leave the whole decision to
								// isSameAsState, given the event id and value.
								runActions = action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue());
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof OnObsSourceFilterVisibilityEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								OnObsSourceFilterVisibilityEvent action = (OnObsSourceFilterVisibilityEvent) testEvent;
								runActions = action.isSameAsState(stateAwareChangeEvent.getId(), stateAwareChangeEvent.getStringValue());
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnAlertMuteEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnAlertMuteEvent action = (StreamElementsOnAlertMuteEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// The user's choice stored under kO is compared with the event
								// value, mapped to 1 for "On" (any case) and 2 for anything else.
								// The event id must also be the alerts mute id. Example: choice 1
								// matches "on", and choice 2 matches "Off".
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.alerts-mute");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnMediaRequestOnOffEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnMediaRequestOnOffEvent action = (StreamElementsOnMediaRequestOnOffEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// Same 1 for "On" mapping, for the media request on/off id.
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnAlertPauseEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnAlertPauseEvent action = (StreamElementsOnAlertPauseEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// Same mapping, for the alerts pause id.
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.alerts-pause");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnMediaRequestMuteEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnMediaRequestMuteEvent action = (StreamElementsOnMediaRequestMuteEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// Same mapping, for the media request mute id.
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-mute");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnMediaRequestWidgetShowHideEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnMediaRequestWidgetShowHideEvent action = (StreamElementsOnMediaRequestWidgetShowHideEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// The mapping is reversed here: "On" gives 2 and anything else
								// gives 1, so a stored choice of 2 matches when the show-on-stream
								// state is "On".
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 2 : 1;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-show-on-stream");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnMediaRequestVideoEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnMediaRequestVideoEvent action = (StreamElementsOnMediaRequestVideoEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// Also reversed, for the media request video id.
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 2 : 1;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-video");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof StreamElementsOnMediaRequestPauseEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								StreamElementsOnMediaRequestPauseEvent action = (StreamElementsOnMediaRequestPauseEvent) testEvent;
								int userDefinedState = (int) action.getData("kO");
								String idOfEvent = stateAwareChangeEvent.getId();
								// Back to "On" mapping to 1, for the play-pause id.
								int valueOfEvent = stateAwareChangeEvent.getStringValue().equalsIgnoreCase("On") ? 1 : 2;
								runActions = valueOfEvent == userDefinedState && idOfEvent.equalsIgnoreCase("com.streamelements.obslive.media-request-play-pause");
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered: " + testEvent.getTypeString());
								}
							}

							if (testEvent instanceof PhotoShopOnToolChangedEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && stateAwareChangeEvent.getId().equalsIgnoreCase("ps_current_tool")) {
								PhotoShopOnToolChangedEvent action = (PhotoShopOnToolChangedEvent) testEvent;
								// kC selects 0 for equal or 1 for not equal, comparing the tool id
								// stored under kT with the current tool, ignoring case. Any other
								// compare value leaves runActions unchanged.
								int compareType = (int) action.getData("kC");
								String toolId = (String) action.getData("kT");
								String currentState = stateAwareChangeEvent.getStringValue();

								if (compareType == 0) {
									runActions = currentState.equalsIgnoreCase(toolId);
								} else if (compareType == 1) {
									runActions = !currentState.equalsIgnoreCase(toolId);
								}

								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof PhotoshopOnCurrentToolRadiusChangeEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && stateAwareChangeEvent.getId().equalsIgnoreCase("ps_brush_radius_value")) {
								PhotoshopOnCurrentToolRadiusChangeEvent action = (PhotoshopOnCurrentToolRadiusChangeEvent) testEvent;
								int compareType = (int) action.getData("kC");
								// The radius under kT is turned into its decimal string, so a
								// configured 25 matches the state "25" but not "25.0" or " 25".
								int radius = (int) action.getData("kT");
								String currentState = stateAwareChangeEvent.getStringValue();
								if (compareType == 0) {
									runActions = currentState.equalsIgnoreCase(String.valueOf(radius));
								} else if (compareType == 1) {
									runActions = !currentState.equalsIgnoreCase(String.valueOf(radius));
								}
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof PhotoshopOnCurrentToolHardnessChangeEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && stateAwareChangeEvent.getId().equalsIgnoreCase("ps_brush_hardness_value")) {
								PhotoshopOnCurrentToolHardnessChangeEvent action = (PhotoshopOnCurrentToolHardnessChangeEvent) testEvent;
								int compareType = (int) action.getData("kC");
								// Hardness uses the same string comparison against the hardness
								// state id.
								int hardness = (int) action.getData("kT");
								String currentState = stateAwareChangeEvent.getStringValue();
								if (compareType == 0) {
									runActions = currentState.equalsIgnoreCase(String.valueOf(hardness));
								} else if (compareType == 1) {
									runActions = !currentState.equalsIgnoreCase(String.valueOf(hardness));
								}
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof PhotoshopOnCurrentLayerVisibilityChangeEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && stateAwareChangeEvent.getId().equalsIgnoreCase("ps_current_layer_visibility")) {
								PhotoshopOnCurrentLayerVisibilityChangeEvent action = (PhotoshopOnCurrentLayerVisibilityChangeEvent) testEvent;
								String currentState = stateAwareChangeEvent.getStringValue();
								String selectedState = (String) action.getData("kC");
								// The state string stored under kC is compared with the new
								// visibility value, ignoring case.
								runActions = currentState.equalsIgnoreCase(selectedState);
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof PhotoshopOnCurrentLayerLockedChangeEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && stateAwareChangeEvent.getId().equalsIgnoreCase("ps_current_layer_lockedstate")) {
								PhotoshopOnCurrentLayerLockedChangeEvent action = (PhotoshopOnCurrentLayerLockedChangeEvent) testEvent;
								String currentState = stateAwareChangeEvent.getStringValue();
								String selectedState = (String) action.getData("kC");
								// Same comparison against the locked-state id.
								runActions = currentState.equalsIgnoreCase(selectedState);
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}
							// USER EVENT -> CHECK FOR STATE VALUE CHANGE
							if (testEvent instanceof OnStateAwarenessChangedEvent && stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
								// There are two modes. Plain awareness triggers use
								// isDoesNotEqual, while custom, plugin and Windows volume triggers
								// use the numbered compare type.
								OnStateAwarenessChangedEvent action = (OnStateAwarenessChangedEvent) testEvent;
								if (action.getStateId().equalsIgnoreCase(stateAwareChangeEvent.getId())) {
									if (!action.isCustomStateMode() && !action.isPluginStateMode() && !action.isWindowsAudioSourceVolumeChangeEvent()) {
										boolean isNotEqual = action.isDoesNotEqual();
										String newState = stateAwareChangeEvent.getStringValue();
										// In plain mode, the not-equal test is case-sensitive but
										// the equal test ignores case. So a configured "On"
										// against a new value "on" satisfies both.
										if (isNotEqual) {
											if (stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null && !newState.equals(action.getStateValue())) {
												runActions = true;
											}
										} else {
											if (stateAwareChangeEvent != null && stateAwareChangeEvent.getStringValue() != null) {
												if (newState.equalsIgnoreCase(action.getStateValue())) {
													runActions = true;
												}
											}
										}
										if (runActions) {
											Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
										}
									} else {
										String newState = stateAwareChangeEvent.getStringValue();
										String valueString = action.getStateValue();
										int comparetype = action.getCompareType();
										// 0: equal, 1: not equal, 2: greater than, 3: less than
										switch (comparetype) {
										case 0:
											if (stateAwareChangeEvent != null && newState != null && newState.equalsIgnoreCase(action.getStateValue())) {
												runActions = true;
											}
											break;
										case 1:
											if (stateAwareChangeEvent != null && newState != null && !newState.equalsIgnoreCase(action.getStateValue())) {
												runActions = true;
											}
											break;
										// Greater-than and less-than parse both strings as
										// doubles. With "50" configured and "72.5" arriving, type
										// 2 runs and type 3 does not. A value that fails to parse
										// leaves runActions as it was.
										case 2:
											try {
												double userSetValue = Double.parseDouble(valueString);
												double eventValue = Double.parseDouble(newState);
												if (eventValue > userSetValue) {
													runActions = true;
												}
											} catch (NumberFormatException e1) {
												break;
											}
											break;
										case 3:
											try {
												double userSetValue = Double.parseDouble(valueString);
												double eventValue = Double.parseDouble(newState);
												if (eventValue < userSetValue) {
													runActions = true;
												}
											} catch (NumberFormatException e1) {
												break;
											}
											break;
										}
										if (runActions) {
											Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getTypeString());
										}
									}
								}
							}

							if (testEvent instanceof OnTwitchHostEvent) {
								if (hostEvent != null) {
									// Host, raid and following triggers have no filter: any such
									// message runs them, and the message's local states go to the
									// flow.
									runActions = true;
									localStates = hostEvent.getLocalStates();
								}

								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}

							}

							if (testEvent instanceof OnTwitchRaidEvent) {
								if (raidEvent != null) {
									runActions = true;
									localStates = raidEvent.getLocalStates();
								}

								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof OnNewTwitchFollowingEvent) {
								if (twitchFollowingEvent != null) {
									localStates = twitchFollowingEvent.getLocalStates();
									runActions = true;
								}
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof OnGiftSubBombEvent) {
								if (twitchGiftSubBombMsg != null) {
									localStates = twitchGiftSubBombMsg.getLocalStates();
									// The gift bomb decision is left to the trigger's evaluate,
									// which receives the whole message.
									runActions = ((OnGiftSubBombEvent) testEvent).evaluate(twitchGiftSubBombMsg);
								}
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof OnWindowsDefaultAudioSourceMuteEvent) {
								// The state id must contain one of the two default-device mute
								// markers before evaluate decides. Other awareness ids leave
								// runActions unchanged.
								if (stateAwareChangeEvent != null && (stateAwareChangeEvent.getId().contains("(Windows Audio Current IN Mute State)") || stateAwareChangeEvent.getId().contains("(Windows Audio Current OUT Mute State)"))) {
									runActions = ((OnWindowsDefaultAudioSourceMuteEvent) testEvent).evaluate(stateAwareChangeEvent);
								}
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							if (testEvent instanceof OnWindowsAudioSourceMuteEvent) {
								// Same rule, using the per-source mute markers, which include the
								// trailing " - " separator.
								if (stateAwareChangeEvent != null && (stateAwareChangeEvent.getId().contains("(Windows Audio Source IN isMuted) - ") || stateAwareChangeEvent.getId().contains("(Windows Audio Source OUT isMuted) - "))) {
									runActions = ((OnWindowsAudioSourceMuteEvent) testEvent).evaluate(stateAwareChangeEvent);
								}
								if (runActions) {
									Logger.get().log("Action Flow", "Event Triggered" + loc.toString() + ": " + testEvent.getDescription(1));
								}
							}

							// Only non-trigger actions are recorded, and only while the latest
							// trigger on this button matched. Triggers themselves never enter a
							// flow.
							if (runActions && !testEvent.isEvent()) {
								isRecordingFlow = true;
								recordedActions.add(testEvent);
							}
						}
						// After the button's last action, the open section is started as a flow
						// because no later trigger will close it. Each flow gets a copy of the
						// button's location, its initial boolean state, the page title and the
						// shared localStates.
						if (isRecordingFlow) {
							ExecuteFlowThread flow = new ExecuteFlowThread(recordedActions, pageId, loc.copy(), touchObject.isInitialBooleanState(), page.getTitle(), localStates);
							flow.start();
							recordedActions = new ArrayList<>();
							isRecordingFlow = false;
						}
					}
				}
			}
		});
		// Each event gets its own thread, so evaluations of events that arrive close together can
		// overlap. They share no local variables but read the same singletons.
		runAsync.start();
	}
}
