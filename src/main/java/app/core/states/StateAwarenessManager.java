/*
 * Keeps one process-wide registry of named states, keyed by id, whose values are strings or lists
 * of strings. updateState writes a value and creates a dynamic state when the id is unknown. When
 * the value changed (ignoring case) or a trigger is forced, it logs, posts a StateAwareChangeEvent
 * through PubSub and may feed a numeric value connector. The grouped lists (Twitch, XSplit, OBS,
 * SLOBS, custom, other) are null until reloadStatesLists runs, and each is a snapshot of the map
 * at that moment. Connector levels are held apart as integers scaled by 100 and pushed to pages
 * through per-connector ThrottlingValueSenders.
 */
package app.core.states;

import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.core.api.actions.BaseAction;
import app.core.connection.ThrottlingValueSender;
import app.core.logging.Logger;
import app.core.pages.PageManager;
import app.core.states.localevents.StateAwareChangeChoiceListEvent;
import app.frames.Messages;
import app.sdk.PluginAction;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class StateAwarenessManager
{
	/**
	 * Volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a half-built instance.
	 */
	private static volatile StateAwarenessManager instance;

	/**
	 * Text states hold StateAwareness<String> and choice lists hold
	 * StateAwareness<ArrayList<String>>; callers cast by id, so an id must keep one kind.
	 */
	private ConcurrentHashMap<String, StateAwareness<?>> states = new ConcurrentHashMap<>();
	/**
	 * Connector id to last level times 100, truncated, e.g. 0.456 is stored as 45.
	 */
	private HashMap<String, Integer> connectorStates = new HashMap<>();
	public static final int STATE_FILTERING_EXCLUDE = 1, STATE_FILTERING_INCLUDE = 2;
	/**
	 * Snapshot lists filled by reloadStatesLists; states added later do not appear until the next
	 * reload.
	 */
	private ArrayList<StateAwareness<?>> otherStates, twitchStates, xSplitStates, customStates, obsStates, slobsStates;
	/**
	 * At most one sender per connector id (matched ignoring case), started on first use in
	 * setConnectorState and stopped by clearAllThrottlingValueSenders.
	 */
	private ArrayList<ThrottlingValueSender> throttlingValueSenders = new ArrayList<>();

	private StateAwarenessManager()
	{
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check stops two threads
	 * that both saw null from each building one.
	 */
	public static StateAwarenessManager getInstance()
	{
		if (instance == null)
		{
			synchronized (StateAwarenessManager.class)
			{
				if (instance == null)
				{
					instance = new StateAwarenessManager();
				}
			}
		}

		return instance;
	}

	public boolean hasState(String id)
	{
		return states.containsKey(id);
	}

	public boolean updateState(String id, String value)
	{
		return updateState(id, value, false, false);
	}

	/**
	 * Same as updateState, but the change is only logged when plugin feedback logging is on.
	 */
	public boolean updatePluginState(String id, String value)
	{
		return updateState(id, value, false, true);
	}

	/**
	 * Updates the value of a state and signals an info update.
	 * 
	 * @param id            - ids are unique
	 * @param value         - new string value of the state
	 * @param forceTrigger  - signal the change even if the value did not change
	 * @param isPluginState - If you set this to true, logging depends on logging plugin feedback
	 * @return true if a change event was posted
	 * */
	public boolean updateState(String id, String value, boolean forceTrigger, boolean isPluginState)
	{
		// A new id starts from "", so creating a state with an empty value posts nothing and
		// returns false.
		String oldValue = "";

		StateAwareness<String> awareness = null;

		if (states.containsKey(id))
		{
			// The id must name a text state; a list-valued state would fail when get() is read as
			// a String.
			awareness = (StateAwareness<String>) states.get(id);
			oldValue = awareness.get();
			// The value is stored before any check, so even the silent Twitch counts below keep
			// their newest value.
			awareness.set(value);
		}
		else
		{
			// A dynamic state gets a default StateInfo with only the id replaced, so its name
			// stays "Unknown State" and isUnknownState() is true.
			awareness = new StateAwareness<>();
			Logger.get().log("Updating a non existing state with id " + id + ". Creating a new dynamic state...");
			StateInfo newStateInfo = new StateInfo();
			newStateInfo.setId(id);
			awareness.setStateInfo(newStateInfo);
			awareness.set(value);
		}
		states.put(id, awareness);

		// These states are stored silently, without logging or change events
		if (id.equalsIgnoreCase(States.TWITCH_VIEWER_COUNT.id) || id.equalsIgnoreCase(States.TWITCH_FOLLOWER_COUNT.id) || id.equalsIgnoreCase(States.TWITCH_SUBSCRIBER_COUNT.id))
		{
			return false;
		}

		// The comparison ignores case, so "ON" to "on" posts nothing unless forceTrigger is set.
		if (forceTrigger || !(oldValue.equalsIgnoreCase(value)))
		{
			// && binds tighter than ||: log for a plugin state only when plugin feedback logging
			// is on, and always for other states. A null value throws at the length check whenever
			// this branch logs.
			if (isPluginState == true && Logger.get().isLoggingPluginFeedback() || isPluginState == false)
			{
				// Values of 200 characters or more are not printed, only noted as trimmed.
				if (value.length() < 200)
				{
					Logger.get().log("State System", "Changed state " + id + " from " + oldValue + " to value " + value);
				}
				else
				{
					Logger.get().log("State System", "Changed state " + id + " to *** value trimmed because it is too long. ***");
				}
			}

			// The event is posted whether or not the change was logged.
			PubSub.get().post(new StateAwareChangeEvent(id, value));

			// The connector id is built from the state id, e.g. "volume" gives
			// "VALUE_CONNECTOR_VOLUME".
			if (PageManager.get().hasConnectorWithId("VALUE_CONNECTOR_" + id.toUpperCase()))
			{
				try
				{
					// Only whole numbers pass; "12.5" or text throws, is logged, and leaves the
					// connector untouched. After clamping, "150" becomes 100 and "-5" becomes 0.
					// force is true, so the sender gets the value even when the stored level has
					// not changed.
					int value_int = Integer.parseInt(value);
					// Never allow values smaller 0 and bigger 100
					value_int = Math.min(100, Math.max(value_int, 0));
					setConnectorState("VALUE_CONNECTOR_" + id.toUpperCase(), value_int, true);
				}
				catch (Exception ex)
				{
					Logger.get().logError("Values", "Cannot set slider information because the Value does not follow the requirements: " + value);
				}
			}

			// True means the event was posted, even if the connector update failed.
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Replaces any existing state with the same id, with no logging and no change event.
	 */
	public void registerState(StateInfo stateInfo, String defaultValue)
	{
		StateAwareness<String> awareness = new StateAwareness<>();
		awareness.setStateInfo(stateInfo);
		awareness.set(defaultValue);
		states.put(stateInfo.id, awareness);
	}

	/**
	 * Returns null for an unknown id.
	 */
	public StateAwareness<?> getStateById(String id)
	{
		return states.get(id);
	}

	/**
	 * Copies the map values into a new list, retrying on ArrayIndexOutOfBoundsException up to ten
	 * times with 10 ms pauses (about 100 ms in all). Returns null if every attempt fails.
	 */
	public ArrayList<StateAwareness<?>> getStates()
	{
		int retryCount = 0;
		ArrayList<StateAwareness<?>> data = null;
		do
		{
			try
			{
				data = new ArrayList<StateAwareness<?>>(states.values());
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Tools.sleep(10);
				retryCount++;
			}
		}
		while (data == null && retryCount < 10);
		if (data == null)
		{
			// never should happen - we have many retries.
			Logger.get().logError("Non-breaking issue code 973341 - Could not handle state list properly. States may be temporary not showing. ");
		}
		return data;
	}

	/**
	 *
	 * @param stateMode    - inclusion or exclusion ( use STATE_FILTERING_EXCLUDE or STATE_FILTERING_INCLUDE )
	 *                     If you use STATE_FILTERING_EXCLUDE, only states are included that are failed to be included in your list param.
	 *                     If you use STATE_FILTERING_INCLUDE, only states are included that are included in your list param.
	 * @param stateIDList- List of ids of StateAwareness items. Must be contained in the map state
	 * @return a filtered list with given filtering mode
	 * */
	public ArrayList<StateAwareness<?>> getFilteredStates(int stateMode, ArrayList<String> stateIDList)
	{
		ArrayList<StateAwareness<?>> states = getStates();
		ArrayList<StateAwareness<?>> filteredList = new ArrayList<>();

		for (StateAwareness<?> state : states)
		{
			// A state is kept when list membership equals (mode is INCLUDE). For INCLUDE, an id in
			// the list gives true == true and is kept. For EXCLUDE, it gives true == false and is
			// dropped. Any mode other than INCLUDE acts as EXCLUDE, and ids match
			// case-sensitively.
			if (stateIDList.contains(state.getStateInfo().id) == (stateMode == STATE_FILTERING_INCLUDE))
			{
				filteredList.add(state);
			}
		}

		return filteredList;
	}

	/**
	 * Null until reloadStatesLists has run.
	 */
	public ArrayList<StateAwareness<?>> getTwitchStates()
	{
		return twitchStates;
	}

	/**
	 * Unlike updateState, this always logs and posts a StateAwareChangeChoiceListEvent, even when
	 * the list is unchanged. nameOrId is only passed through to that event.
	 */
	public void updateStateList(String stateId, ArrayList<String> newValues, String nameOrId)
	{
		StateAwareness<ArrayList<String>> awareness = null;

		if (states.containsKey(stateId))
		{
			// For an existing state only the value changes; its StateInfo options keep their old
			// entries.
			awareness = (StateAwareness<ArrayList<String>>) states.get(stateId);
			awareness.set(newValues);
		}
		else
		{
			awareness = new StateAwareness<>();
			StateInfo info = new StateInfo();
			info.id = stateId;
			// A new list state gets its options from the first values it receives.
			info.options.addAll(newValues);
			awareness.setStateInfo(info);
			awareness.set(newValues);
		}

		states.put(stateId, awareness);

		Logger.get().log("State System", "Choice list with " + stateId + " has changed to value " + newValues.toString());

		PubSub.get().post(new StateAwareChangeChoiceListEvent(stateId, newValues, nameOrId));
	}

	public void removeState(String stateId)
	{
		states.remove(stateId);
	}

	public ArrayList<String> getStateList(String stateId)
	{
		// Returns null for unknown ids and for states whose value is not a list, such as text
		// states.
		if (states.containsKey(stateId) && states.get(stateId).get() instanceof ArrayList)
		{
			return (ArrayList<String>) states.get(stateId).get();
		}
		return null;
	}

	/**
	 * Registering overwrites earlier values of these ids. The closing reloadStatesLists builds the
	 * grouped lists, so this must run before their getters are used.
	 */
	public void registerStates()
	{
		registerState(States.STATE_SLOBS_RECORDING, "");
		registerState(States.STATE_SLOBS_STREAMING, "");
		registerState(States.STATE_OBS_STUDIO_MODE, "");
		registerState(States.STATE_OBS_REPLAY_BUFFER_STATES, "");
		// Any OS that OSUtils does not report as Windows is recorded as "MacOS".
		registerState(States.STATE_OS, OSUtils.isWindowsOs() ? "Windows" : "MacOS");

		registerState(States.TWITCH_LAST_CLIP_URL, "");
		registerState(States.TWITCH_VIEWER_COUNT, "0");
		registerState(States.TWITCH_CHATTER_COUNT, "0");
		registerState(States.TWITCH_FOLLOWER_COUNT, "0");
		registerState(States.TWITCH_SUBSCRIBER_COUNT, "0");
		registerState(States.TWITCH_LAST_NEW_SUB, "");
		registerState(States.TWITCH_LAST_SUB_GIFTER, "");
		registerState(States.TWITCH_LAST_RESUB, "");
		registerState(States.TWITCH_LAST_CHANNEL_POINTS_PERSON, "");
		registerState(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE, "");
		registerState(States.TWITCH_LAST_BITS_PERSON, "");
		registerState(States.TWITCH_LAST_BITS_AMOUNT, "");
		registerState(States.TWITCH_LAST_BITS_MESSAGE, "");
		registerState(States.TWITCH_LAST_BITS_CONTEXT, "");
		registerState(States.TWITCH_RAID_NAME, "");
		registerState(States.TWITCH_RAID_AMOUNT, "");
		registerState(States.TWITCH_HOST_NAME, "");
		registerState(States.TWITCH_LAST_FOLLOWER, "");
		registerState(States.TWITCH_LAST_VIP_NAME, "");
		registerState(States.TWITCH_LAST_VIP_MESSAGE, "");
		registerState(States.TWITCH_LAST_SUB_NAME, "");
		registerState(States.TWITCH_LAST_SUB_MESSAGE, "");
		registerState(States.TWITCH_LAST_MOD_NAME, "");
		registerState(States.TWITCH_LAST_MOD_MESSAGE, "");
		registerState(States.TWITCH_LAST_STAFF_NAME, "");
		registerState(States.TWITCH_LAST_STAFF_MESSAGE, "");
		registerState(States.TWITCH_LAST_BROADCASTER_NAME, "");
		registerState(States.TWITCH_LAST_BROADCASTER_MESSAGE, "");
		registerState(States.TWITCH_LAST_WHISPER_NAME, "");
		registerState(States.TWITCH_LAST_WHISPER_MESSAGE, "");
		registerState(States.TWITCH_GIFTSUBBOMB_GIFTER, "-");
		registerState(States.TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED, "0");
		registerState(States.TWITCH_GIFTSUBBOMB_TIER, "-1");
		registerState(States.TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED, "0");

		registerState(States.STATE_XSPLIT_RECORDING, "");
		registerState(States.STATE_XSPLIT_TWITCH_STREAMING, "");
		registerState(States.STATE_XSPLIT_FACEBOOK_STREAMING, "");
		registerState(States.STATE_XSPLIT_YOUTUBE_STREAMING, "");
		registerState(States.STATE_XSPLIT_YOUNOW_STREAMING, "");
		registerState(States.STATE_XSPLIT_USTREAM_STREAMING, "");
		registerState(States.STATE_XSPLIT_RESTREAM_STREAMING, "");
		registerState(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING, "");
		registerState(States.STATE_XSPLIT_PERISCOPE_STREAMING, "");

		// Five chat slots, 0 to 4, each with a message and a sender state. For example, slot 2
		// gives id "twitch_chat_message_2" and code "${twitch-chat2}". These ids are not in
		// getTwitchIds, so they fall into otherStates.
		for (int i = 0; i < 5; i++)
		{
			// Register twitch messages
			StateInfo messageState = new StateInfo();
			messageState.id = "twitch_chat_message_" + i;
			messageState.code = "${twitch-chat" + i + "}";
			messageState.prettyName = Messages.getString("DynamicText.twitch_chat_message_prefix") + i;
			registerState(messageState, "");

			// Register twitch senders
			StateInfo senderState = new StateInfo();
			senderState.id = "twitch_chat_sender_" + i;
			senderState.code = "${twitch-sender" + i + "}";
			senderState.prettyName = Messages.getString("DynamicText.twitch_chat_sender_prefix") + i;
			registerState(senderState, "");
		}

		reloadStatesLists();
	}

	/**
	 * A fresh list on each call; it decides which states reloadStatesLists puts in twitchStates
	 * and keeps out of otherStates.
	 */
	public static ArrayList<String> getTwitchIds()
	{
		ArrayList<String> includes = new ArrayList<String>();
		includes.add(States.TWITCH_LAST_CLIP_URL.id);
		includes.add(States.TWITCH_VIEWER_COUNT.id);
		includes.add(States.TWITCH_CHATTER_COUNT.id);
		includes.add(States.TWITCH_FOLLOWER_COUNT.id);
		includes.add(States.TWITCH_SUBSCRIBER_COUNT.id);
		includes.add(States.TWITCH_LAST_NEW_SUB.id);
		includes.add(States.TWITCH_LAST_SUB_GIFTER.id);
		includes.add(States.TWITCH_LAST_RESUB.id);
		includes.add(States.TWITCH_LAST_CHANNEL_POINTS_PERSON.id);
		includes.add(States.TWITCH_LAST_CHANNEL_POINTS_MESSAGE.id);
		includes.add(States.TWITCH_LAST_BITS_PERSON.id);
		includes.add(States.TWITCH_LAST_BITS_AMOUNT.id);
		includes.add(States.TWITCH_LAST_BITS_MESSAGE.id);
		includes.add(States.TWITCH_LAST_BITS_CONTEXT.id);
		includes.add(States.TWITCH_RAID_NAME.id);
		includes.add(States.TWITCH_RAID_AMOUNT.id);
		includes.add(States.TWITCH_HOST_NAME.id);
		includes.add(States.TWITCH_LAST_FOLLOWER.id);
		includes.add(States.TWITCH_LAST_VIP_NAME.id);
		includes.add(States.TWITCH_LAST_VIP_MESSAGE.id);
		includes.add(States.TWITCH_LAST_SUB_NAME.id);
		includes.add(States.TWITCH_LAST_SUB_MESSAGE.id);
		includes.add(States.TWITCH_LAST_STAFF_NAME.id);
		includes.add(States.TWITCH_LAST_STAFF_MESSAGE.id);
		includes.add(States.TWITCH_LAST_MOD_NAME.id);
		includes.add(States.TWITCH_LAST_MOD_MESSAGE.id);
		includes.add(States.TWITCH_LAST_BROADCASTER_NAME.id);
		includes.add(States.TWITCH_LAST_BROADCASTER_MESSAGE.id);
		includes.add(States.TWITCH_LAST_WHISPER_NAME.id);
		includes.add(States.TWITCH_LAST_WHISPER_MESSAGE.id);

		includes.add(States.TWITCH_GIFTSUBBOMB_GIFTER.id);
		includes.add(States.TWITCH_GIFTSUBBOMB_AMOUNT_GIFTED.id);
		includes.add(States.TWITCH_GIFTSUBBOMB_TIER.id);
		includes.add(States.TWITCH_GIFTSUBBOMB_AMOUNT_ALL_TIME_GIFTED.id);

		return includes;
	}

	public static ArrayList<String> getXSplitIds()
	{
		ArrayList<String> includes = new ArrayList<String>();
		includes.add(States.STATE_XSPLIT_RECORDING.id);
		includes.add(States.STATE_XSPLIT_TWITCH_STREAMING.id);
		includes.add(States.STATE_XSPLIT_FACEBOOK_STREAMING.id);
		includes.add(States.STATE_XSPLIT_YOUTUBE_STREAMING.id);
		includes.add(States.STATE_XSPLIT_YOUNOW_STREAMING.id);
		includes.add(States.STATE_XSPLIT_USTREAM_STREAMING.id);
		includes.add(States.STATE_XSPLIT_RESTREAM_STREAMING.id);
		includes.add(States.STATE_XSPLIT_CUSTOM_RTMP_STREAMING.id);
		includes.add(States.STATE_XSPLIT_PERISCOPE_STREAMING.id);

		return includes;
	}

	public static ArrayList<String> getSlobsStateStrings()
	{
		ArrayList<String> includes = new ArrayList<String>();
		includes.add(States.STATE_SLOBS_RECORDING.id);
		includes.add(States.STATE_SLOBS_STREAMING.id);
		return includes;
	}

	private static ArrayList<String> getObsStateStrings()
	{
		ArrayList<String> includes = new ArrayList<String>();
		includes.add(States.STATE_OBS_STUDIO_MODE.id);
		includes.add(States.STATE_OBS_REPLAY_BUFFER_STATES.id);
		return includes;
	}

	/**
	 * Read from ValueManager at call time, so custom ids follow the current values.
	 */
	public static ArrayList<String> getCustomStateIds()
	{
		ArrayList<String> includes = new ArrayList<String>();
		for (Value value : ValueManager.get().getValuesFlatlist())
		{
			includes.add(value.getId());
		}
		return includes;
	}

	/**
	 * otherStates holds every state in none of the group id lists. An id listed in two groups,
	 * such as a custom value sharing a Twitch id, appears in both group lists. Each filter call
	 * takes its own snapshot of the map.
	 */
	public void reloadStatesLists()
	{
		ArrayList<String> excluded = new ArrayList<>();
		excluded.addAll(getXSplitIds());
		excluded.addAll(getTwitchIds());
		excluded.addAll(getCustomStateIds());
		excluded.addAll(getSlobsStateStrings());
		excluded.addAll(getObsStateStrings());

		otherStates = getInstance().getFilteredStates(STATE_FILTERING_EXCLUDE, excluded);
		twitchStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getTwitchIds());
		xSplitStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getXSplitIds());
		customStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getCustomStateIds());
		obsStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getObsStateStrings());
		slobsStates = getInstance().getFilteredStates(STATE_FILTERING_INCLUDE, getSlobsStateStrings());

	}

	public ArrayList<StateAwareness<?>> getxSplitStates()
	{
		return xSplitStates;
	}

	public void setxSplitStates(ArrayList<StateAwareness<?>> xSplitStates)
	{
		this.xSplitStates = xSplitStates;
	}

	public ArrayList<StateAwareness<?>> getCustomStates()
	{
		return customStates;
	}

	public void setCustomStates(ArrayList<StateAwareness<?>> customStates)
	{
		this.customStates = customStates;
	}

	public void setTwitchStates(ArrayList<StateAwareness<?>> twitchStates)
	{
		this.twitchStates = twitchStates;
	}

	public void setObsStates(ArrayList<StateAwareness<?>> obsStates)
	{
		this.obsStates = obsStates;
	}

	public ArrayList<StateAwareness<?>> getObsStates()
	{
		return obsStates;
	}

	public void setSlobsStates(ArrayList<StateAwareness<?>> slobsStates)
	{
		this.slobsStates = slobsStates;
	}

	public ArrayList<StateAwareness<?>> getSlobsStates()
	{
		return slobsStates;
	}

	public ArrayList<StateAwareness<?>> getOtherStates()
	{
		return otherStates;
	}

	public void setOtherStates(ArrayList<StateAwareness<?>> defaultStates)
	{
		this.otherStates = defaultStates;
	}

	/**
	 * Rebuilds only otherStates with the same exclusions; the other group lists stay as they were.
	 */
	public void reloadOtherStatesList()
	{
		ArrayList<String> excluded = new ArrayList<>();
		excluded.addAll(getXSplitIds());
		excluded.addAll(getTwitchIds());
		excluded.addAll(getCustomStateIds());
		excluded.addAll(getSlobsStateStrings());
		excluded.addAll(getObsStateStrings());

		otherStates = getInstance().getFilteredStates(STATE_FILTERING_EXCLUDE, excluded);
	}

	/**
	 * Stores the level like setConnectorState but never contacts a sender. The -999999 default
	 * makes the first write for an id always differ.
	 */
	public void updateConnectorStateWithoutUpdatingConnectedDevices(String connectorId, double val)
	{
		System.out.println("set (1) val: " + val + " | " + connectorId);

		int oldVal = connectorStates.getOrDefault(connectorId, -999999);

		int newValue = (int) (val * 100);

		if (oldVal != newValue)
		{
			connectorStates.put(connectorId, newValue);
		}

	}

	/**
	 * The sender receives the raw val, while the map stores val times 100. From updateState, val
	 * is 0 to 100, so 75 is stored as 7500 and sent as 75.0. A push happens only when forced or
	 * changed, and only if some page has this connector.
	 */
	public void setConnectorState(String connectorId, double val, boolean force)
	{
		System.out.println("set (2) val: " + val + " | " + connectorId);

		int oldVal = connectorStates.getOrDefault(connectorId, -999999);

		int newValue = (int) (val * 100);

		if (oldVal != newValue)
		{
			connectorStates.put(connectorId, newValue);
		}

		if (force || oldVal != newValue)
		{
			if (PageManager.get().hasConnectorWithId(connectorId))
			{
				ThrottlingValueSender sender = getThrottlingValueSenderById(connectorId);

				if (sender == null)
				{
					// A new sender starts with this first value; later calls only hand it new
					// values through updateValue.
					sender = new ThrottlingValueSender(connectorId, val);
					sender.start();
					throttlingValueSenders.add(sender);
				}
				else
				{
					sender.updateValue(val);
				}
			}
		}
	}

	private ThrottlingValueSender getThrottlingValueSenderById(String id)
	{
		for (ThrottlingValueSender sender : throttlingValueSenders)
		{
			if (sender.getConnectorId().equalsIgnoreCase(id))
			{
				return sender;
			}
		}
		return null;
	}

	/**
	 * After clearing, the next setConnectorState for a connector creates and starts a fresh
	 * sender.
	 */
	public void clearAllThrottlingValueSenders()
	{
		for (ThrottlingValueSender sender : throttlingValueSenders)
		{
			sender.kill();
		}
		throttlingValueSenders.clear();
	}

	/**
	 * Returns -1 when nothing is stored; stored values are scaled by 100.
	 */
	public int getConnectorState(String connectorId)
	{
		if (connectorStates.containsKey(connectorId))
		{
			return connectorStates.get(connectorId);
		}
		return -1;
	}

	/**
	 * Only volume-source and plugin actions are handled; other connectors get nothing.
	 */
	public void sendCurrentStateToMobile(BaseAction connector)
	{
		if (connector instanceof SetVolumeWindowsAudioSourceAction)
		{
			String id = connector.getConnectorId();
			// This undoes the ×100 scaling with truncation, e.g. a stored 4567 gives 45.67 and
			// then 45.
			int vol = (int) (0.01f * getConnectorState(id));
			System.out.println("stored val: " + vol);
			// a negative stored state means no value is known yet
			if (getConnectorState(id) >= 0)
			{
				StateStore.getInstance().getConnectionHandler().sendConnectorValueUpdate(id, vol);
			}
		}
		else if (connector instanceof PluginAction)
		{
			String id = connector.getConnectorId();
			// Same scaling and non-negative check as the volume branch.
			int vol = (int) (0.01f * getConnectorState(id));
			System.out.println("stored val: " + vol + " | " + id);
			if (getConnectorState(id) >= 0)
			{
				StateStore.getInstance().getConnectionHandler().sendConnectorValueUpdate(id, vol);
			}
		}
	}
}
