/*
 * Tests FileChangeWatcher, which each test starts as a thread and which is interrupted after every
 * test. The first test saves a page whose button has a file-changes event followed by a
 * create-file action, makes that page current, then appends to the watched file until the created
 * file appears, which shows the flow under the event ran. The second test fills the watched path
 * from a registered state and listens on PubSub for FileChangedMsg; once the state's value
 * changes, changes to the file named by the new value must be posted. appendUntil keeps writing
 * because the watcher may not be watching the file yet.
 */
package app.categories.fileio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.eventbus.Subscribe;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.FileChangedMsg;
import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.ConnectedDeviceInfo;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.states.HandleStateChangesService;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.PubSub;
import app.utils.StateStore;

class FileChangeWatcherTest {

	@TempDir
	Path dir;

	private final FileChangeWatcher watcher = new FileChangeWatcher();

	@AfterEach
	void stop() {
		watcher.interrupt();
	}

	@Test
	void appendingToAWatchedFileRunsTheFlowUnderTheFileEvent() throws Exception {
		// A ConnectedDeviceInfo is put in place only when none is set, so one set by earlier code
		// stays as it was.
		if (Api.deviceConnected == null) {
			Api.deviceConnected = new ConnectedDeviceInfo();
		}
		// The state change service is killed in the finally block, so it stops even when the
		// assertion fails.
		HandleStateChangesService service = new HandleStateChangesService();
		service.start();
		watcher.start();
		try {
			Path watched = dir.resolve("watched.txt");
			Path created = dir.resolve("created");
			// the page is saved after the watcher started: it follows page changes
			TemplatePage page = page("file-event-test", fileEvent(watched.toString()), createFile(created));
			StateStore.getInstance().getSession().setCurrentPage(page.getPath());

			// The created file exists only after the CreateFileAction under the file event has
			// run.
			appendUntil(watched, () -> Files.exists(created));
		} finally {
			service.kill();
		}
	}

	@Test
	void theWatchedFileFollowsTheValueInItsPath() throws Exception {
		String id = "file-watch-test-" + System.nanoTime();
		// The id is made unique with nanoTime and registered with the value "one", so the watched
		// path $fileWatchTest{id}.txt resolves to dir/one.txt.
		StateAwarenessManager.getInstance().registerState(new StateInfo(id, id, "$fileWatchTest{" + id + "}"), "one");
		page("file-watch-test", fileEvent(dir + "/$fileWatchTest{" + id + "}.txt"));
		// The set is concurrent because the listener may add to it while appendUntil reads it on
		// the test thread.
		Set<Path> posted = ConcurrentHashMap.newKeySet();
		Object listener = new Object() {
			@Subscribe
			public void onFileChange(FileChangedMsg msg) {
				posted.add(msg.getFile().toPath());
			}
		};
		PubSub.get().register(listener);
		watcher.start();
		try {
			appendUntil(dir.resolve("one.txt"), () -> posted.contains(dir.resolve("one.txt")));
			// After the state changes to "two", the path resolves to two.txt, and appending there
			// must post a message for that file.
			StateAwarenessManager.getInstance().updateState(id, "two");
			appendUntil(dir.resolve("two.txt"), () -> posted.contains(dir.resolve("two.txt")));
		} finally {
			// Unregistering keeps this listener from receiving messages during later tests.
			PubSub.get().unregister(listener);
		}
	}

	private static TemplatePage page(String path, BaseAction... events) {
		TemplatePage page = new TemplatePage(path, path);
		TouchObject button = new TouchObject();
		button.getEvents().addAll(List.of(events));
		page.updateTouchObject(0, 0, button);
		PageManager.get().savePage(page);
		return page;
	}

	private static OnFileChangesEvent fileEvent(String path) {
		OnFileChangesEvent event = new OnFileChangesEvent();
		event.setFilePath(path);
		return event;
	}

	private static CreateFileAction createFile(Path file) {
		CreateFileAction action = new CreateFileAction();
		action.setFilePath(file.toString());
		return action;
	}

	/**
	 * Appends a line to the file every 200 ms, as the watcher may not watch it yet, until done.
	 */
	private static void appendUntil(Path file, BooleanSupplier done) throws Exception {
		// At most 50 tries, 200 ms apart, give the watcher about 10 seconds.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Files.writeString(file, "line\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			Thread.sleep(200);
		}
		// The check is repeated after the loop so that running out of tries fails the test.
		assertTrue(done.getAsBoolean(), "no change seen for " + file);
	}
}
