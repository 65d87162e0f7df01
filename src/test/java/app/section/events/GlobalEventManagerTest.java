/*
 * Tests global event flows. A FlowTemplate holds value-change events, each followed by an action
 * that creates a file, and it is stored in GlobalEventManager. Updating the watched state should
 * run the actions after an event, up to the next event, only when that event's comparison holds.
 * The outcome is seen through files appearing in a temporary dir. Each test instance gets its own
 * state id and entry id from nanoTime, and the entry is removed after every test so stored events
 * do not pile up.
 */
package app.section.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.states.StateAwarenessManager;
import app.section.flows.FlowTemplate;
import app.utils.StateStore;

class GlobalEventManagerTest {

	@TempDir
	Path dir;

	/**
	 * A fresh state id keeps events left by other tests or runs from reacting to the updates made
	 * here.
	 */
	private final String id = "global-test-" + System.nanoTime();
	/**
	 * The mask keeps 27 bits of nanoTime, so the id is positive and fits an int.
	 */
	private final FlowTemplate entry = new FlowTemplate((int) (System.nanoTime() & 0x7ffffff), "test");

	@AfterEach
	void removeEntry() {
		for (FlowTemplate stored : GlobalEventManager.get().getEvents()) {
			// Matches by id rather than by reference, because after load() the stored entry can be
			// a different object with the same id.
			if (stored.getId() == entry.getId()) {
				GlobalEventManager.get().removeAndSave(stored);
			}
		}
	}

	@Test
	void aStoredGlobalEventRunsItsActionsWithNoPageShown() throws Exception {
		// No page is shown, so a match proves the global event runs independently of any page.
		StateStore.getInstance().getSession().setCurrentPage(null);
		Path created = dir.resolve("created");
		// Equals "5" is the only event; updating the state to "5" should create the file.
		add(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_EQUALS, "5", created);
		GlobalEventManager.get().addAndSave(entry);
		// read back from the data file, as after a restart
		GlobalEventManager.get().load();

		// Only the copy loaded back from the data file can react here, which shows the event
		// survived saving.
		StateAwarenessManager.getInstance().updateState(id, "5");
		waitFor(created);
	}

	@Test
	void eachEventRunsOnlyTheActionsUpToTheNextEventWhenItsComparisonHolds() throws Exception {
		// With the state at "5": equals 5 holds and higher than 3 holds, while lower than 3 and
		// not-equals 5 fail. The non-numeric "x" never satisfies higher.
		add(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_EQUALS, "5", dir.resolve("equal"));
		add(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_HIGHER, "3", dir.resolve("higher"));
		add(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_LOWER, "3", dir.resolve("lower"));
		add(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_NOT_EQUALS, "5", dir.resolve("not-equal"));
		add(OnStateAwarenessChangedEvent.CUSTOM_STATE_COMPARE_HIGHER, "x", dir.resolve("not-a-number"));
		GlobalEventManager.get().addAndSave(entry);

		StateAwarenessManager.getInstance().updateState(id, "5");
		waitFor(dir.resolve("equal"));
		waitFor(dir.resolve("higher"));
		// The extra 300 ms gives actions that fire wrongly time to create their files before the
		// checks below.
		Thread.sleep(300);
		assertFalse(Files.exists(dir.resolve("lower")));
		assertFalse(Files.exists(dir.resolve("not-equal")));
		assertFalse(Files.exists(dir.resolve("not-a-number")));
	}

	/**
	 * Adds a value event with its compare type and value, followed by creating the file.
	 */
	private void add(int compareType, String value, Path file) {
		OnStateAwarenessChangedEvent event = new OnStateAwarenessChangedEvent();
		event.setIsCustomStateMode();
		event.setStateId(id);
		event.setCompareType(compareType);
		event.setStateValue(value);
		CreateFileAction action = new CreateFileAction();
		action.setFilePath(file.toString());
		entry.getFlow().add(event);
		entry.getFlow().add(action);
	}

	/**
	 * Polls up to 50 times at 100 ms, then fails with the missing path in the message.
	 */
	private static void waitFor(Path file) throws InterruptedException {
		for (int i = 0; i < 50 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(file), file + " was not created");
	}
}
