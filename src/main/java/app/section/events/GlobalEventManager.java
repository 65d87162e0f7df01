package app.section.events;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.FileChangedMsg;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.states.StateAwareChangeEvent;
import app.core.states.localevents.StateChangeEvent;
import app.section.flows.FlowTemplate;
import app.utils.CryptoUtils;
import app.utils.PubSub;
import app.utils.StateStore;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * Singleton keeping the global events: entries whose action list starts with an event and that
 * run whatever page the device shows. They are stored encrypted as a JSON array in
 * globalevents.dat in the data folder.
 * <p>
 * As on a button, an entry's list is read as events each followed by their actions; when a value
 * or state changes (OnStateAwarenessChangedEvent, OnStateChangeEvent) or a watched file changes
 * (OnFileChangesEvent), the actions of each matching event run as a flow of their own.
 */
public class GlobalEventManager {

	private static final String DATAFILE_NAME = "globalevents.dat";

	/**
	 * volatile is needed for the double-checked locking in get(), so no thread sees a half-built
	 * instance.
	 */
	private static volatile GlobalEventManager instance;

	/**
	 * Event handlers iterate this list on other threads while the UI adds and removes entries.
	 * Copy-on-write iteration never throws ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<FlowTemplate> events = new CopyOnWriteArrayList<>();

	private GlobalEventManager() {
		// Entries are loaded before registering, so the first events delivered are matched against
		// the stored entries.
		load();
		PubSub.get().register(this);
	}

	public static GlobalEventManager get() {
		if (instance == null) {
			synchronized (GlobalEventManager.class) {
				if (instance == null) {
					instance = new GlobalEventManager();
				}
			}
		}
		return instance;
	}

	private static File getDataFile() {
		return new File(Api.getBaseDataDir() + File.separator + DATAFILE_NAME);
	}

	/**
	 * Reads the entries from the data file; a missing file gives no entries.
	 */
	public void load() {
		// Cleared first so a reload replaces entries instead of adding to them. If reading fails
		// partway, only the entries read before the failure remain.
		events.clear();
		File file = getDataFile();
		if (!file.exists()) {
			return;
		}
		try {
			// The file holds encrypted text, which is decrypted before it is parsed as JSON.
			String data = CryptoUtils.decrypt(FileUtils.readFileToString(file, "UTF-8"));
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				events.add(FlowTemplate.createFromJson(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			Logger.get().logError("Global Events", "Could not load the global events: " + e.getMessage());
		}
	}

	/**
	 * Writes all entries to the data file.
	 */
	public void save() {
		JSONArray array = new JSONArray();
		// The whole list is written each time. A failed write is only logged, and the in-memory
		// entries keep their changes.
		for (FlowTemplate event : events) {
			array.put(event.toJson());
		}
		try {
			FileUtils.writeStringToFile(getDataFile(), CryptoUtils.encrypt(array.toString()), "UTF-8");
		} catch (Exception e) {
			Logger.get().logError("Global Events", "Could not save the global events: " + e.getMessage());
		}
	}

	public ArrayList<FlowTemplate> getEvents() {
		// Returns a copy, so changing the list does not change the entries. The FlowTemplate
		// objects themselves are shared.
		return new ArrayList<>(events);
	}

	public boolean hasEventWithId(int id) {
		for (FlowTemplate event : events) {
			if (event.getId() == id) {
				return true;
			}
		}
		return false;
	}

	public void addAndSave(FlowTemplate event) {
		events.add(event);
		save();
	}

	public void removeAndSave(FlowTemplate event) {
		events.remove(event);
		save();
	}

	/**
	 * @return true for the event classes global events react to
	 */
	public static boolean isSupportedEvent(Class<?> eventClass) {
		return eventClass == OnStateAwarenessChangedEvent.class || eventClass == OnStateChangeEvent.class
				|| eventClass == OnFileChangesEvent.class;
	}

	@Subscribe
	public void onStateAwareChangeEvent(StateAwareChangeEvent event) {
		// Changes without a text value are ignored. matches relies on the value being non-null.
		if (event.getStringValue() != null) {
			runMatching(action -> action instanceof OnStateAwarenessChangedEvent
					&& matches((OnStateAwarenessChangedEvent) action, event));
		}
	}

	@Subscribe
	public void onStateChangeEvent(StateChangeEvent event) {
		if (event.getStringValue() != null) {
			runMatching(action -> action instanceof OnStateChangeEvent && matches((OnStateChangeEvent) action, event));
		}
	}

	@Subscribe
	public void onFileChange(FileChangedMsg msg) {
		// The stored path may hold state placeholders, resolved at each change. It is then
		// compared with the changed file's absolute path, ignoring case.
		runMatching(action -> action instanceof OnFileChangesEvent && StateStore
				.formatWithStateReplacement(((OnFileChangesEvent) action).getFilePath(), null)
				.equalsIgnoreCase(msg.getFile().getAbsolutePath()));
	}

	/**
	 * Starts, for every entry, the actions following each event that the test accepts, up to the
	 * next event.
	 */
	private void runMatching(Predicate<BaseAction> test) {
		for (FlowTemplate entry : events) {
			ArrayList<BaseAction> actions = null;
			// The list is copied because the flow editor may change an entry's live list while it
			// is scanned. Actions before the first event belong to no event and never run.
			for (BaseAction action : new ArrayList<>(entry.getFlow())) {
				if (action.isEvent()) {
					// Reaching an event closes the previous segment. It starts only if its event
					// matched.
					start(entry, actions);
					// For example, with [E1, a, b, E2, c] where only E1 matches, a and b run
					// together and c is skipped.
					actions = test.test(action) ? new ArrayList<>() : null;
				} else if (actions != null) {
					actions.add(action);
				}
			}
			// The last segment has no following event to close it.
			start(entry, actions);
		}
	}

	private static void start(FlowTemplate entry, List<BaseAction> actions) {
		if (actions != null && !actions.isEmpty()) {
			Logger.get().log("Global Events", "Event triggered: " + entry.getName());
			// Each matching segment runs as its own flow on its own thread, from a copy of its
			// actions.
			new ExecuteFlowThread(new ArrayList<>(actions), null, null).start();
		}
	}

	/**
	 * The same rules as on a button: by text (does-not-equal case-sensitive, equal ignoring case), or
	 * in value and plug-in mode by the compare type (equal, not equal, higher, lower).
	 */
	private static boolean matches(OnStateAwarenessChangedEvent action, StateAwareChangeEvent event) {
		if (!action.getStateId().equalsIgnoreCase(event.getId())) {
			return false;
		}
		String newState = event.getStringValue();
		if (!action.isCustomStateMode() && !action.isPluginStateMode() && !action.isWindowsAudioSourceVolumeChangeEvent()) {
			// In text mode, does-not-equal compares case-sensitively, while equal ignores case.
			return action.isDoesNotEqual() ? !newState.equals(action.getStateValue()) : newState.equalsIgnoreCase(action.getStateValue());
		}
		switch (action.getCompareType()) {
			case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_EQUALS:
				return newState.equalsIgnoreCase(action.getStateValue());
			case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_NOT_EQUALS:
				return !newState.equalsIgnoreCase(action.getStateValue());
			case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_HIGHER:
			case OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_LOWER:
				try {
					// For example, a new value "12.5" against a stored "10" gives 2.5, so only
					// HIGHER matches. Equal numbers match neither HIGHER nor LOWER. Text on either
					// side matches neither.
					double difference = Double.parseDouble(newState) - Double.parseDouble(action.getStateValue());
					return action.getCompareType() == OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_HIGHER ? difference > 0 : difference < 0;
				} catch (NumberFormatException e) {
					return false;
				}
			default:
				return false;
		}
	}

	/**
	 * Matches when the new text equals the event's value (ignoring case and surrounding spaces), or
	 * differs from it in does-not-equal mode.
	 */
	private static boolean matches(OnStateChangeEvent action, StateChangeEvent event) {
		if (!action.getStateId().equalsIgnoreCase(event.getId())) {
			return false;
		}
		// != flips the result in does-not-equal mode. For example, " On" against "on" is equal, so
		// it matches only when does-not-equal is off.
		return event.getStringValue().trim().equalsIgnoreCase(action.getStateValue().trim()) != action.isDoesNotEqual();
	}
}
