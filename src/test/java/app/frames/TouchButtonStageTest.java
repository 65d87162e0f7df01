/*
 * Drives the button editor stage on the FX thread: the keyboard shortcuts for select and copy,
 * Escape clearing the selection and then closing without saving, the live state shown on an
 * extended-if line, and which actions open an editor window. Each test that saves a page uses a
 * unique page name. Each test runs its UI steps through runOnFxThread, which rethrows on the test
 * thread any failure raised inside the FX task.
 */
package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.run.RunPowershellScriptAction;
import app.core.api.actions.ActionFactory;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.MultiActionSelectManager;
import app.utils.StateStore;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

class TouchButtonStageTest {

	@Test
	void theKeysSelectCopyAndClearTheActionsAndEscapeClosesWithoutSaving() throws Exception {
		// nanoTime makes the page name unique for each run, so a page saved earlier is not picked
		// up.
		String path = "keys-test-" + System.nanoTime();
		TemplatePage page = new TemplatePage(path, path);
		TouchObject button = new TouchObject();
		button.getActions().add(new CreateFileAction());
		button.getActions().add(new CreateFileAction());
		page.updateTouchObject(0, 0, button);
		PageManager.get().savePage(page);
		// JSON of the saved button; it is compared at the end to show that nothing done in the
		// stage was written back.
		String stored = page.getTouchObject(0, 0).toJson().toString();
		MultiActionSelectManager manager = MultiActionSelectManager.getInstance();
		AtomicReference<TouchButtonStage> stage = new AtomicReference<>();

		runOnFxThread(() -> {
			stage.set(new TouchButtonStage(path, 0, 0, button.copy(), 100, 100));
			stage.get().show();
			stage.get().getScene().getRoot().requestFocus();
			// Ctrl+A selects both actions, and Ctrl+C copies them and also clears the selection.
			press(stage.get().getScene(), KeyCode.A, true);
			assertEquals(2, manager.getSelectedCount());
			press(stage.get().getScene(), KeyCode.C, true);
			assertEquals(2, manager.getCopiedCount());
			assertEquals(0, manager.getSelectedCount());

			press(stage.get().getScene(), KeyCode.A, true);
			// The first Escape only clears the selection and leaves the stage open; a second
			// Escape, with nothing selected, closes it.
			press(stage.get().getScene(), KeyCode.ESCAPE, false);
			assertEquals(0, manager.getSelectedCount());
			assertTrue(stage.get().isShowing());
			press(stage.get().getScene(), KeyCode.ESCAPE, false);
			assertFalse(stage.get().isShowing());
		});
		// Runs after the FX task has finished: the stored JSON still equals the JSON taken before
		// the stage opened, so closing with Escape did not save.
		assertEquals(stored, PageManager.get().getPage(path).getTouchObject(0, 0).toJson().toString());
	}

	@Test
	void anExtendedIfLineShowsTheStateOfTheEditedButton() throws Exception {
		String path = "if-state-test-" + System.nanoTime();
		TemplatePage page = new TemplatePage(path, path);
		TouchObject button = new TouchObject();
		// The extended-if action is built from raw JSON, with one entry in list kL that holds kVS
		// 3.
		button.getActions().add(ActionFactory.getActionFromJsonString(new JSONObject().put("KEY_TYPE", LogicExtendedIfAction.TYPE)
				.put("kL", new JSONArray().put(new JSONObject().put("kVS", 3))).toString()));
		page.updateTouchObject(1, 0, button);
		PageManager.get().savePage(page);
		// The boolean state of this page's cell 1,0, the cell the stage edits, is set to true.
		StateStore.getInstance().setBoolState(path, new GridLocation(1, 0), true);

		AtomicReference<List<String>> labels = new AtomicReference<>();
		runOnFxThread(() -> {
			TouchButtonStage stage = new TouchButtonStage(path, 1, 0, button.copy(), 100, 100);
			stage.show();
			// Collects the text of every label in the stage.
			labels.set(stage.getScene().getRoot().lookupAll(".label").stream().map(node -> ((Label) node).getText())
					.collect(Collectors.toList()));
			stage.close();
		});
		// The expected line is the localized "current" text followed by ": On".
		assertTrue(labels.get().contains(Messages.getString("General.current") + ": On"), labels.get().toString());
	}

	@Test
	void onlyAnEditableActionOpensAnEditor() throws Exception {
		runOnFxThread(() -> {
			Stage parent = new Stage();
			// A CreateFileAction opens no editor window.
			EditActionFactory.show(new CreateFileAction(), parent);
			assertEquals(List.of(), editorWindows());

			RunPowershellScriptAction script = new RunPowershellScriptAction();
			// A PowerShell script action opens exactly one PowershellScriptStage, which is closed
			// before the task ends.
			EditActionFactory.show(script, parent);
			List<Window> editors = editorWindows();
			assertEquals(1, editors.size());
			((Stage) editors.get(0)).close();
		});
	}

	private static List<Window> editorWindows() {
		return Window.getWindows().stream().filter(window -> window instanceof EditActionFactory.PowershellScriptStage)
				.collect(Collectors.toList());
	}

	private static void press(Scene scene, KeyCode code, boolean control) {
		// The KeyEvent flags are shift, control, alt and meta in that order, so only Ctrl can be
		// set here; the event is fired straight at the scene.
		Event.fireEvent(scene, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
	}

	private static void runOnFxThread(Runnable runnable) throws InterruptedException {
		try {
			// Starting the toolkit a second time throws IllegalStateException, which is taken to
			// mean that it is already running.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Keeps the toolkit running when a test closes its last window.
		Platform.setImplicitExit(false);
		AtomicReference<Throwable> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// Any throwable, assertion failures included, is stored and rethrown as an AssertionError
		// on the test thread; a task still running after 30 seconds fails the test.
		Platform.runLater(() -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				error.set(e);
			} finally {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
	}
}
