/*
 * Checks that picking a Twitch chat event in the button editor first asks in a dialog whether
 * Twitch is set up. Answering No leaves the button without events and Twitch not set up; answering
 * Yes marks Twitch as set up and adds the event. addAndAnswer triggers the pick on the FX thread,
 * polls the FX thread for a showing DialogPane, fires the chosen button, then waits for the pick
 * to finish. integrationBits reads a number from the production update-track URL; the bit with
 * value 4 must be clear before set-up and set after it.
 */
package app.onboarding.firstuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.objects.TouchObject;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import app.core.update.AppUpdater;
import app.core.update.AppVersion;
import app.core.utilities.Pref;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitch.events.OnNewTwitchChatMessageEvent;
import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

class IntegrationOnboarderTest {

	/** Picks the entry in the editor on the FX thread and answers the set-up dialog. */
	private static void addAndAnswer(TouchButtonControl control, ActionInfo entry, ButtonType answer) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				// done counts down only once the pick returns, and the test waits for it only
				// after answering the dialog.
				control.onSelectedActionInfo(entry);
			} finally {
				done.countDown();
			}
		});
		DialogPane[] dialog = new DialogPane[1];
		// Up to 100 checks, 100 ms apart, which is about 10 seconds; each check reads the window
		// list on the FX thread.
		for (int i = 0; i < 100 && dialog[0] == null; i++) {
			Thread.sleep(100);
			CountDownLatch looked = new CountDownLatch(1);
			Platform.runLater(() -> {
				for (Window window : Window.getWindows()) {
					// Any showing window whose root is a DialogPane is taken as the set-up dialog;
					// if there are several, the last one found is used.
					if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
						dialog[0] = (DialogPane) window.getScene().getRoot();
					}
				}
				looked.countDown();
			});
			looked.await(5, TimeUnit.SECONDS);
		}
		assertTrue(dialog[0] != null, "no set-up dialog");
		assertTrue(dialog[0].getContentText().contains("Twitch"), dialog[0].getContentText());
		// The button is looked up and fired on the FX thread as well.
		Platform.runLater(() -> ((javafx.scene.control.Button) dialog[0].lookupButton(answer)).fire());
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private static int integrationBits() {
		// The seed value runs from just after "seed=" up to the first "&" in the query.
		String url = AppUpdater.getTrackUrl(AppVersion.TRACK_PRODUCTION).getQuery();
		String seed = url.substring(url.indexOf("seed=") + 5, url.indexOf('&'));
		// The last three characters of the seed, with any R removed, are parsed as an int.
		return Integer.parseInt(seed.substring(seed.length() - 3).replace("R", ""));
	}

	@Test
	void aTwitchEntryWaitsForTheSetUpDialogAndIsAddedOnceMarkedSetUp() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Both the set-up flag and the used preference are reset, so the test starts with Twitch
		// neither set up nor used.
		TwitchApi.setSetupByUser(false);
		Pref.get().setString("integration_twitch_used", "false");
		assertEquals(0, integrationBits() & 4);
		// The entry whose class is OnNewTwitchChatMessageEvent, taken from the list returned with
		// an empty filter.
		ActionInfo entry = ActionManager.getFilteredCategoryActionsList(1, "").getActions().stream()
				.filter(info -> info.getActionWindowClass() == OnNewTwitchChatMessageEvent.class).findFirst().get();
		TouchObject button = new TouchObject();
		TouchButtonControl[] control = new TouchButtonControl[1];
		CountDownLatch built = new CountDownLatch(1);
		Platform.runLater(() -> {
			// The three sections are built before the empty button is set, all on the FX thread.
			control[0] = new TouchButtonControl(new Stage());
			control[0].getLeftSection(control[0].getActionListType());
			control[0].getMainSection();
			control[0].getRightSection();
			control[0].setTouchObject(0, 0, button, 100, 100);
			built.countDown();
		});
		assertTrue(built.await(10, TimeUnit.SECONDS));
		try {
			// Answering No must add nothing and leave Twitch not set up.
			addAndAnswer(control[0], entry, ButtonType.NO);
			assertFalse(TwitchApi.isSetupByUser());
			assertTrue(button.getEvents().isEmpty());

			addAndAnswer(control[0], entry, ButtonType.YES);
			assertTrue(TwitchApi.isSetupByUser());
			assertEquals(1, button.getEvents().size());
			assertTrue(button.getEvents().get(0) instanceof OnNewTwitchChatMessageEvent);
			assertEquals(4, integrationBits() & 4);
		} finally {
			// cleanUp and the flag reset run even when an assertion fails, so later code starts
			// with Twitch not set up.
			control[0].cleanUp();
			TwitchApi.setSetupByUser(false);
		}
	}
}
