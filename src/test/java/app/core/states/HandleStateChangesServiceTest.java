/*
 * Checks that HandleStateChangesService runs the flow under a button's event when the event's
 * condition is met. A button's event list alternates an event with the actions of its flow. The
 * page is saved and made current before each test, since events are looked up on the current page.
 * Flows create files in a temporary folder, and the test waits for those files to appear.
 */
package app.core.states;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.logic.actions.LogicSetButtonState;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.connection.ConnectedDeviceInfo;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

class HandleStateChangesServiceTest {

	@TempDir
	Path dir;

	/**
	 * JUnit makes a new test instance per test, so each test gets its own service, started in
	 * showPage and killed in stop.
	 */
	private final HandleStateChangesService service = new HandleStateChangesService();
	private final TemplatePage page = new TemplatePage("events-test", "events-test");

	@BeforeEach
	void showPage() {
		if (Api.deviceConnected == null) {
			Api.deviceConnected = new ConnectedDeviceInfo();
		}
		service.start();
		PageManager.get().savePage(page);
		StateStore.getInstance().getSession().setCurrentPage(page.getPath());
	}

	@AfterEach
	void stop() {
		service.kill();
	}

	@Test
	void aValueChangeRunsOnlyTheFlowUnderTheMatchingComparison() throws Exception {
		String id = "events-test-" + System.nanoTime();
		Path equal = dir.resolve("equal");
		Path notEqual = dir.resolve("not-equal");
		// The list holds an equals-5 event, then its create-file action, then a not-equals-5
		// event, then its create-file action. Each event's flow is the action that follows it.
		button(0, valueEvent(id, "5", false), createFile(equal), valueEvent(id, "5", true), createFile(notEqual));

		// The value 6 fails the equals check and passes the not-equals one, so only the not-equal
		// file may appear.
		StateAwarenessManager.getInstance().updateState(id, "6");
		waitFor(notEqual);
		assertFalse(Files.exists(equal));

		// the start test's own service may run the same flow once more; let it finish
		Thread.sleep(500);
		// The not-equal file is deleted so the next step shows that changing the value to 5 does
		// not create it again.
		Files.delete(notEqual);
		StateAwarenessManager.getInstance().updateState(id, "5");
		waitFor(equal);
		assertFalse(Files.exists(notEqual));
	}

	@Test
	void setButtonStateRunsTheFlowUnderTheButtonChangeEvent() throws Exception {
		Path on = dir.resolve("on");
		button(1, new OnButtonChangeEvent(), createFile(on));

		// The set-button-state action runs at the button's location (1,0) on the current page.
		// Calling run() directly keeps it on the test thread, and the service is expected to pick
		// up the change.
		new ExecuteFlowThread(new ArrayList<>(List.of(new LogicSetButtonState())), page.getPath(), new GridLocation(1, 0), false,
				page.getTitle(), null).run();
		waitFor(on);
	}

	private void button(int x, BaseAction... events) {
		TouchObject button = new TouchObject();
		button.getEvents().addAll(List.of(events));
		page.updateTouchObject(x, 0, button);
	}

	private static OnStateAwarenessChangedEvent valueEvent(String id, String value, boolean doesNotEqual) {
		OnStateAwarenessChangedEvent event = new OnStateAwarenessChangedEvent();
		event.setStateId(id);
		event.setStateValue(value);
		event.setDoesNotEqual(doesNotEqual);
		return event;
	}

	private static CreateFileAction createFile(Path file) {
		CreateFileAction action = new CreateFileAction();
		action.setFilePath(file.toString());
		return action;
	}

	private static void waitFor(Path file) throws InterruptedException {
		// Waits up to 50 times 100 ms, about five seconds, for the flow to create the file.
		for (int i = 0; i < 50 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(file), file + " was not created");
	}
}
