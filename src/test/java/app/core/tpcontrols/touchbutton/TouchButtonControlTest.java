/*
 * Drives the button editor control on the JavaFX thread. One test adds every catalogue entry to a
 * fresh button and checks that each either adds something or opens a window, and that
 * block-opening actions add their closing actions too. Others check graphics-upgrade data when
 * switching between buttons, an icon file that cannot be copied, and the fraction handling of a
 * double picker. runOnFxThread carries any error back to the test thread.
 */
package app.core.tpcontrols.touchbutton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import app.categories.fileio.actions.IfFileAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.navigation.GoToPageAction;
import app.core.api.InlineActionContainer;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.objects.TouchObject;
import app.core.views.ValueSpinner;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

class TouchButtonControlTest {

	/** Integrations that are set up first when one of their actions is added. */
	private static final Set<Integer> SET_UP_FIRST = Set.of(6, 11, 15, 19);

	@Test
	void everyCatalogueEntryCanBeAddedAndBlockOpenersBringTheirClosers() throws Exception {
		List<String> failed = new ArrayList<>();
		Map<Class<?>, List<String>> blocks = new HashMap<>();
		runOnFxThread(() -> {
			// Entries whose category is in SET_UP_FIRST are skipped, because adding them would
			// start that setup instead of adding an action.
			for (ActionInfo entry : ActionManager.getFilteredCategoryActionsList(1, "").getActions()) {
				if (SET_UP_FIRST.contains(entry.getCat())) {
					continue;
				}
				// Each entry gets a new control, with its three sections created, and a new
				// button. That way nothing added for one entry counts for the next.
				TouchButtonControl control = new TouchButtonControl(new Stage());
				control.getLeftSection(0);
				control.getMainSection();
				control.getRightSection();
				TouchObject button = new TouchObject();
				control.setTouchObject(0, 0, button, 100, 100);
				// The window list is copied before adding, so any window the add opens, such as a
				// dialog, can be told apart afterwards.
				List<Window> windowsBefore = new ArrayList<>(Window.getWindows());

				control.startAddAction(entry);
				List<Window> opened = Window.getWindows().stream().filter(window -> !windowsBefore.contains(window))
						.collect(Collectors.toList());
				// An entry fails only when it neither added an action or event nor opened a
				// window.
				if (button.getActions().size() + button.getEvents().size() == 0 && opened.isEmpty()) {
					failed.add(entry.getName());
				}
				// Records, per action window class, the simple names of the actions the add put on
				// the button; the assertions below check the block openers.
				blocks.put(entry.getActionWindowClass(),
						button.getActions().stream().map(action -> action.getClass().getSimpleName()).collect(Collectors.toList()));
				// The opened windows are closed and the control cleaned up so they do not pile up
				// across the loop.
				opened.forEach(window -> ((Stage) window).close());
				control.cleanUp();
			}
		});
		// Comparing with an empty list shows the names of every entry that failed, not just the
		// first.
		assertEquals(List.of(), failed);
		assertEquals(List.of("IfFileAction", "EndIfFileAction"), blocks.get(IfFileAction.class));
		assertEquals(List.of("LogicIfAction", "LogicElseAction", "LogicEndIfAction"), blocks.get(LogicIfAndElseAction.class));
		assertEquals(List.of("LogicRepeatAmountAction", "LogicRepeatAmountEndAction"),
				blocks.get(LogicRepeatAmountAction.class));
	}

	@Test
	void switchingToAButtonWithoutUpgradeDropsTheShownOneAndAnIconThatCannotBeCopiedIsNotSet() throws Exception {
		TouchObject upgraded = new TouchObject();
		upgraded.setGraphicsUpgradeId(101);
		upgraded.setGraphicsUpgradeData("{\"optionId\":2}");
		TouchObject plain = new TouchObject();
		TouchObject unknownUpgrade = new TouchObject();
		unknownUpgrade.setGraphicsUpgradeId(201);
		unknownUpgrade.setGraphicsUpgradeData("kept");
		runOnFxThread(() -> {
			TouchButtonControl control = new TouchButtonControl(new Stage());
			control.getLeftSection(0);
			control.getMainSection();
			control.getRightSection();
			control.setTouchObject(0, 0, upgraded, 100, 100);
			control.setTouchObject(0, 0, unknownUpgrade, 100, 100);
			// The buttons are shown in the order upgraded, unknownUpgrade, plain, so the save
			// message below arrives while the button without an upgrade is shown.
			control.setTouchObject(0, 0, plain, 100, 100);
			control.onSaveGraphicsUpgradeSettingsMessage(new SaveGraphicsUpgradeSettingsMessage());
			// missing.png does not exist, so it cannot be copied, and after prepareForSaving the
			// button's image name must still be empty.
			control.setIconFile(new File("missing.png"));
			control.prepareForSaving();
			control.cleanUp();
		});
		// The plain button gets empty upgrade data, while the button with id 201 keeps both its id
		// and its data.
		assertEquals("", plain.getGraphicsUpgradeData());
		assertEquals(201, unknownUpgrade.getGraphicsUpgradeId());
		assertEquals("kept", unknownUpgrade.getGraphicsUpgradeData());
		assertEquals("", plain.getImageName());
	}

	@Test
	void aDoublePickerInAnActionRowKeepsFractionsOfItsValueAndStep() throws Exception {
		AtomicReference<Object> reported = new AtomicReference<>();
		runOnFxThread(() -> {
			// The picker starts at 2.5 with bounds 0 and 10 and a step of 0.5. Firing its third
			// child raises the value by one step.
			ValueSpinner picker = new InlineActionContainer(new GoToPageAction())
					.addDoublePicker(InlineActionContainer.SECTION_FULL, 2.5, 0, 10, 0.5, reported::set);
			((Button) picker.getChildren().get(2)).fire();
		});
		// 2.5 plus the 0.5 step gives 3.0, which shows neither the value nor the step was rounded
		// to a whole number.
		assertEquals(3.0, (double) reported.get(), 1e-9);
	}

	private static void runOnFxThread(Runnable runnable) throws InterruptedException {
		try {
			// Startup throws IllegalStateException once the toolkit runs, so that case is ignored
			// and the toolkit is reused.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Without this the toolkit would shut down when the last stage closes, and later runLater
		// calls in other tests would never run.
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
		// Waits up to 60 seconds, then rethrows any captured error on the test thread so JUnit
		// reports it.
		assertTrue(done.await(60, TimeUnit.SECONDS));
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
	}
}
