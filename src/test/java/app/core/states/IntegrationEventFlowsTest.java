/*
 * Checks that events from integrations, loaded from their saved JSON, run the flows under them
 * when the matching message or state arrives. A fresh page with one button is made current before
 * each test. Events are added to that button followed by an action that creates a file, and a
 * created file marks a flow that ran.
 */
package app.core.states;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.categories.fileio.actions.CreateFileAction;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.ConnectedDeviceInfo;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.integrations.twitch.TwitchIncomingChatMessage;
import app.integrations.twitch.msg.TwitchChatMessage;
import app.utils.PubSub;
import app.utils.StateStore;

class IntegrationEventFlowsTest {

	@TempDir
	Path dir;

	private HandleStateChangesService service;
	private TouchObject button;

	@BeforeEach
	void showPageWithButton() {
		if (Api.deviceConnected == null) {
			Api.deviceConnected = new ConnectedDeviceInfo();
		}
		service = new HandleStateChangesService();
		// A nanoTime-based path gives each test its own page, so events added in one test are not
		// on the button another test uses.
		String path = "integrations" + System.nanoTime();
		TemplatePage page = new TemplatePage(path, path);
		button = new TouchObject();
		page.updateTouchObject(0, 0, button);
		PageManager.get().savePage(page);
		StateStore.getInstance().getSession().setCurrentPage(path);
	}

	@AfterEach
	void stop() {
		service.kill();
	}

	/** Adds the event read from its saved JSON, followed by an action creating the file. */
	private File on(String eventJson, String fileName) {
		// The event goes in first and the create-file action right after it, so that action is the
		// flow run when the event fires.
		BaseAction event = ActionFactory.getActionFromJsonString(eventJson);
		CreateFileAction create = new CreateFileAction();
		File file = dir.resolve(fileName).toFile();
		create.setFilePath(file.getPath());
		button.getEvents().add(event);
		button.getEvents().add(create);
		return file;
	}

	private static boolean appears(File file) throws InterruptedException {
		// Waits up to 30 times 100 ms, about three seconds. That delay also gives a flow that
		// should not run the time to show it does not.
		for (int i = 0; i < 30 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file.exists();
	}

	@Test
	void aChatMessageRunsTheFlowOfTheEventForItsSendersRoleOnly() throws Exception {
		// The shared event uses text "!GO" and kC 1, which matches "please !go now" despite the
		// case difference. The copy with kC 4 must equal the whole message, so it stays silent.
		String chat = new JSONObject().put("KEY_TYPE", "TWITCH_ON_CHAT_MESSAGE_EVENT").put("kMT", "!GO").put("kC", 1)
				.put("kUA", 0).toString();
		File forModerators = on(new JSONObject(chat).put("kUM", 1).toString(), "moderators");
		File forVips = on(new JSONObject(chat).put("kUV", 1).toString(), "vips");
		// The last event sets kUA to 1 on top of kC 4, so its file would only appear if that
		// comparison were wrongly met.
		File forEveryone = on(new JSONObject(chat).put("kUA", 1).put("kC", 4).toString(), "everyone");

		PubSub.get().post(new TwitchChatMessage(
				new TwitchIncomingChatMessage("please !go now", false, false, false, true, false, false, false), null));

		assertTrue(appears(forModerators));
		// Only the moderator event's file may appear for this message; the VIP event must not run.
		assertFalse(appears(forVips));
		assertFalse(forEveryone.exists(), "an equals event matched a longer message");
	}

	@Test
	void aStreamElementsStateChangeRunsTheEventAwaitingThatState() throws Exception {
		// Each kO value picks the state an event waits for; the file names follow what the
		// assertions expect.
		File muted = on("{\"KEY_TYPE\":\"SE_ON_ALERT_MUTE_EVENT\",\"kO\":1}", "muted");
		File unmuted = on("{\"KEY_TYPE\":\"SE_ON_ALERT_MUTE_EVENT\",\"kO\":2}", "unmuted");
		File widgetShown = on("{\"KEY_TYPE\":\"SE_ON_MEDIA_REQUEST_WIDGET_SHOW_HIDE_EVENT\",\"kO\":2}", "shown");

		// Both state updates are to "On". The assertions show that the first runs the kO 1 mute
		// event and not the kO 2 one, and that the second runs the widget event with kO 2.
		StateAwarenessManager.getInstance().updateState("com.streamelements.obslive.alerts-mute", "On", true, false);
		StateAwarenessManager.getInstance().updateState("com.streamelements.obslive.media-request-show-on-stream", "On",
				true, false);

		assertTrue(appears(muted));
		assertTrue(appears(widgetShown));
		assertFalse(unmuted.exists());
	}
}
