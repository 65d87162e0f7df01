package app.utils;

import app.core.connection.ConnectionHandler;
import app.core.connection.multi.TPSession;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.states.localevents.StateChangeEvent;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton holding the run-time state of the connection: the session with the connected device,
 * the active connection handler, the history of shown pages, the on/off states of buttons and the
 * last text of states reported through StateChangeEvent. Also replaces state codes in text.
 */
public class StateStore {

	/**
	 * volatile for the double-checked locking in getInstance, so no thread sees a half-built
	 * store.
	 */
	private static volatile StateStore instance;

	private final TPSession session = new TPSession();
	private volatile ConnectionHandler connectionHandler;
	private final ArrayList<String> pageHistory = new ArrayList<>();
	private final ConcurrentHashMap<String, Boolean> boolStates = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, String> stringStates = new ConcurrentHashMap<>();

	private StateStore() {
		// Registered in the constructor; reported texts are kept only from then on.
		PubSub.get().register(this);
	}

	public static StateStore getInstance() {
		if (instance == null) {
			synchronized (StateStore.class) {
				if (instance == null) {
					instance = new StateStore();
				}
			}
		}
		return instance;
	}

	public TPSession getSession() {
		return session;
	}

	/**
	 * @return the active connection handler, null before one is installed
	 */
	public ConnectionHandler getConnectionHandler() {
		return connectionHandler;
	}

	public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	/**
	 * Records that a page is shown; showing the same page again adds nothing.
	 */
	public void addPageHistory(String pagePath) {
		if (pagePath == null) {
			return;
		}
		// pageHistory is a plain ArrayList, so every access holds its lock.
		synchronized (pageHistory) {
			// Only the newest entry is compared: A, B, A stays three entries.
			if (pageHistory.isEmpty() || !pageHistory.get(pageHistory.size() - 1).equals(pagePath)) {
				pageHistory.add(pagePath);
			}
		}
	}

	/**
	 * Goes back one page: drops the shown page and takes the one before it from the history. The
	 * returned page is recorded again when it is requested.
	 *
	 * @return the previous page, or null when there is none
	 */
	public String popPageFromHistory() {
		synchronized (pageHistory) {
			if (pageHistory.size() < 2) {
				return null;
			}
			// Both are removed: with [A, B, C] this returns B and leaves [A]; B is added again
			// when shown.
			pageHistory.remove(pageHistory.size() - 1);
			return pageHistory.remove(pageHistory.size() - 1);
		}
	}

	/**
	 * @return the on/off state of the button, or its initial state when it was never changed
	 */
	public boolean getBoolState(String pageId, GridLocation loc, boolean initialState) {
		if (loc == null) {
			return initialState;
		}
		// An unset state gives the initialState argument, not the page's own initial state.
		return boolStates.getOrDefault(boolKey(pageId, loc), initialState);
	}

	/**
	 * Sets the on/off state of a button and, when it changed, posts a StateChangeEvent for its
	 * location.
	 */
	public void setBoolState(String pageId, GridLocation loc, boolean value) {
		if (loc == null) {
			return;
		}
		// With no stored value the page's initial state counts as the previous one, so setting a
		// button to it posts nothing.
		Boolean old = boolStates.put(boolKey(pageId, loc), value);
		boolean previous = old != null ? old : getInitialState(pageId, loc);
		if (previous != value) {
			// A copy, so receivers do not share the caller's location.
			PubSub.get().post(new StateChangeEvent(loc.copy(), value));
		}
	}

	/**
	 * Flips the on/off state of a button (a button never changed starts from its initial state)
	 * and posts a StateChangeEvent for its location.
	 */
	public void toggleBoolState(String pageId, GridLocation loc) {
		if (loc == null) {
			return;
		}
		// Posts every time, as a toggle always changes the state.
		boolean value = !boolStates.getOrDefault(boolKey(pageId, loc), getInitialState(pageId, loc));
		boolStates.put(boolKey(pageId, loc), value);
		PubSub.get().post(new StateChangeEvent(loc.copy(), value));
	}

	private static boolean getInitialState(String pageId, GridLocation loc) {
		try {
			TemplatePage page = PageManager.get().getPage(pageId);
			if (page == null) {
				// Also matched by compared titles, so an id naming the page by its title still
				// finds it.
				for (TemplatePage candidate : PageManager.get().getPages()) {
					if (pageId != null && Tools.backwardsCompatiblePageTitle(pageId).equals(Tools.backwardsCompatiblePageTitle(candidate.getTitle()))) {
						page = candidate;
						break;
					}
				}
			}
			if (page != null && page.getTouchObject(loc) != null) {
				return page.getTouchObject(loc).isInitialBooleanState();
			}
		} catch (Exception e) {
			Logger.get().logError("States", "Could not read the initial state of the button at " + loc + ": " + e.getMessage());
		}
		// An unknown page, no button there, or any failure counts as off.
		return false;
	}

	private static String boolKey(String pageId, GridLocation loc) {
		// e.g. a button at x 2, y 3 gives "<page>|2|3", the page part passed through
		// backwardsCompatiblePageTitle.
		return Tools.backwardsCompatiblePageTitle(pageId) + "|" + loc.x + "|" + loc.y;
	}

	/**
	 * Compares the current text of a state with an expected text, ignoring case and surrounding
	 * spaces. Local codes ($local{...}) are read from the local states; a value that was never set
	 * has its default value.
	 *
	 * @return true when the state is known and equals the expected text
	 */
	public boolean checkStringState(String id, String expected, LocalStates localStates) {
		if (id == null || expected == null) {
			return false;
		}
		String current = null;
		// Sources in order: local states, a registered state, the last reported text, the value's
		// default.
		if (id.contains("$local{")) {
			current = localStates == null ? null : localStates.get(id);
		} else {
			StateAwareness<?> awareness = StateAwarenessManager.getInstance().getStateById(id);
			if (awareness != null && awareness.get() != null) {
				current = String.valueOf(awareness.get());
			} else if (stringStates.containsKey(id)) {
				current = stringStates.get(id);
			} else {
				Value value = ValueManager.get().getValueById(id);
				current = value == null ? null : value.getDefaultValue();
			}
		}
		// " On " matches "on"; a state with no known text never matches.
		return current != null && current.trim().equalsIgnoreCase(expected.trim());
	}

	/**
	 * Keeps the text of states reported through StateChangeEvent for checkStringState.
	 */
	@Subscribe
	public void onStateChangeEvent(StateChangeEvent event) {
		// Events without text do not clear the text kept from earlier.
		if (event.getStringValue() != null) {
			stringStates.put(event.getId(), event.getStringValue());
		}
	}

	/**
	 * Replaces the codes in a text with current values: $local{...} codes from the local states
	 * (when given and set), value codes ($val{id}) and the codes of registered states. Other text
	 * stays as it is.
	 *
	 * @param text        the text, may be null
	 * @param localStates the local states of the running flow, may be null
	 */
	public static String formatWithStateReplacement(String text, LocalStates localStates) {
		// Text without '{' is returned as is, without looking up any value.
		if (text == null || text.indexOf('{') < 0) {
			return text;
		}
		String result = text;

		// Local codes go first, so codes inside a local value are replaced by the later steps.
		if (localStates != null && result.contains("$local{")) {
			result = replaceLocalCodes(result, localStates);
		}

		for (Value value : ValueManager.get().getValuesFlatlist()) {
			String code = value.getCode();
			if (result.contains(code)) {
				StateAwareness<?> awareness = StateAwarenessManager.getInstance().getStateById(value.getId());
				String current = awareness != null && awareness.get() != null ? String.valueOf(awareness.get()) : value.getDefaultValue();
				// replace changes every occurrence; a value with no current text and no default
				// becomes "".
				result = result.replace(code, current == null ? "" : current);
			}
		}

		ArrayList<StateAwareness<?>> states = StateAwarenessManager.getInstance().getStates();
		if (states != null) {
			for (StateAwareness<?> awareness : states) {
				StateInfo info = awareness.getStateInfo();
				// An empty code is skipped, as replacing "" would insert the value between every
				// character.
				if (info == null || info.code == null || info.code.isEmpty() || !result.contains(info.code)) {
					continue;
				}
				Object current = awareness.get();
				result = result.replace(info.code, current == null ? "" : String.valueOf(current));
			}
		}
		return result;
	}

	private static String replaceLocalCodes(String text, LocalStates localStates) {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (pos < text.length()) {
			// A code runs from "$local{" to the first '}' after it, and the whole code, braces
			// included, is the key.
			int start = text.indexOf("$local{", pos);
			int end = start < 0 ? -1 : text.indexOf('}', start);
			// Text from an unclosed "$local{" on is copied unchanged.
			if (start < 0 || end < 0) {
				out.append(text, pos, text.length());
				break;
			}
			String code = text.substring(start, end + 1);
			String value = localStates.get(code);
			out.append(text, pos, start);
			// An unset code stays in the text: with x set to 5, "a $local{x} $local{y}" gives "a 5
			// $local{y}".
			out.append(value != null ? value : code);
			pos = end + 1;
		}
		return out.toString();
	}
}
