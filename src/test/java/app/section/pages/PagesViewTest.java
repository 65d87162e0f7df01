/*
 * Drives the button editor as a user would: it sets the title text, picks a begin colour, and adds
 * an action and an event from the catalogue. It then saves through PagesView into a new page file,
 * reads the file back and compares the result with the edited button. All UI work happens in one
 * block run by runOnFxThread, which rethrows any failure inside it as an AssertionError on the
 * test thread.
 */
package app.section.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.fileio.events.OnFileChangesEvent;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import app.frames.Messages;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

class PagesViewTest {

	@Test
	void aButtonEditedInTheEditorIsSavedInItsPageFileAndReadBackEqual() throws Exception {
		// A unique page name per run; the page is saved first so that getPage finds it.
		String path = "editor-test-" + System.nanoTime();
		PageManager.get().savePage(new TemplatePage(path, path));
		AtomicReference<TouchObject> edited = new AtomicReference<>();

		runOnFxThread(() -> {
			TouchObject button = PageManager.get().getPage(path).getTouchObject(1, 2).copy();
			// built in the order the editor window builds it
			TouchButtonControl control = new TouchButtonControl(new Stage());
			Pane left = control.getLeftSection(control.getActionListType());
			Pane main = control.getMainSection();
			Pane right = control.getRightSection();
			control.setTouchObject(1, 2, button, 100, 100);
			control.updatePreview();
			Pane root = new HBox(left, main, right);
			// The root needs a scene before applyCss, and the CSS and layout pass lets style-class
			// lookups such as ".text-area" find the controls.
			new Scene(root);
			root.applyCss();
			root.layout();

			((TextArea) right.lookup(".text-area")).setText("Hello");
			ColorPicker begin = colorPicker(right, Messages.getString("General.begin"));
			begin.setValue(Color.web("#ff0000"));
			// Firing ActionEvent after setting the value mimics a user's pick, so handlers on the
			// picker's action run.
			begin.fireEvent(new ActionEvent());
			// Context 0 supplies the action and context 1 the event, which is why they are read
			// back from getActions and getEvents.
			control.startAddAction(catalogueEntry(0, CreateFileAction.class));
			control.startAddAction(catalogueEntry(1, OnFileChangesEvent.class));
			control.prepareForSaving();
			control.cleanUp();

			PagesView pagesView = new PagesView(null);
			pagesView.setNewPage(path);
			pagesView.setAndSaveTouchObject(1, 2, button);
			edited.set(button);
		});

		String stored = Files.readString(Paths.get(Api.getPagesDir(), path + ".json"));
		TouchObject readBack = TemplatePage.fromJson(path, new JSONObject(stored)).getTouchObject(1, 2);
		assertEquals("Hello", readBack.getTitle());
		// The web colour "#ff0000" is expected back as the AWT colour (255, 0, 0).
		assertEquals(new java.awt.Color(255, 0, 0), readBack.getBackgroundColor());
		assertEquals(CreateFileAction.class, readBack.getActions().get(0).getClass());
		assertEquals(OnFileChangesEvent.class, readBack.getEvents().get(0).getClass());
		// similar compares JSON content, so the whole edited button must match what was stored.
		assertTrue(edited.get().toJson().similar(readBack.toJson()), readBack.toJson().toString());
	}

	/**
	 * The empty filter "" lists every entry in the context; orElseThrow fails the test when no
	 * entry has the given window class.
	 */
	private static ActionInfo catalogueEntry(int context, Class<?> actionClass) {
		return ActionManager.getFilteredCategoryActionsList(context, "").getActions().stream()
				.filter(info -> info.getActionWindowClass() == actionClass).findFirst().orElseThrow();
	}

	/**
	 * The colour picker of the settings row with this label.
	 */
	private static ColorPicker colorPicker(Pane section, String label) {
		// Each colour picker is expected inside an HBox whose first child is its label.
		for (Node node : section.lookupAll(".color-picker")) {
			Node first = ((HBox) node.getParent()).getChildren().get(0);
			if (first instanceof Label && ((Label) first).getText().equals(label)) {
				return (ColorPicker) node;
			}
		}
		throw new AssertionError("no colour picker " + label);
	}

	static void runOnFxThread(Runnable runnable) throws InterruptedException {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Keeps the toolkit running when the editor's windows close, so later FX work can still
		// run.
		Platform.setImplicitExit(false);
		AtomicReference<Throwable> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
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
		// Errors thrown on the FX thread are caught there and rethrown here, so the test fails
		// instead of losing them.
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
	}
}
