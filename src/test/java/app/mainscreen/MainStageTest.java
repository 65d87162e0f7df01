/*
 * Starts the whole application once through the splash screen and checks the main window it
 * builds. Each tab of the main tab pane must show its expected centre and right views, start-up
 * must write no exception to the log, and a deep link to a page must switch to the pages tab. Both
 * tests share the window through the static started field, which is set by startMainWindowOnce;
 * that method is synchronized and returns at once after the first call. Errors from FX tasks go to
 * the FX thread's uncaught-exception handler, which adds them to the shared errors list.
 */
package app.mainscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.core.MainJavaFXApp;
import app.core.api.Api;
import app.core.objects.DeepLink;
import app.core.utilities.Pref;
import app.frames.SplashScreen;
import app.section.pages.PagesView;
import app.utils.PubSub;
import app.utils.SettingsUtil;
import javafx.application.Platform;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

class MainStageTest {

	/**
	 * Filled by the FX thread's uncaught-exception handler and read by the tests on their own
	 * thread.
	 */
	private static final List<Throwable> errors = new ArrayList<>();
	private static MainStage started;
	/**
	 * Only the part of log.txt written during this start-up.
	 */
	private static String startLog;

	@Test
	void startBuildsTheMainWindowAndEveryTabLoads() throws Exception {
		startMainWindowOnce();

		List<String> centres = new ArrayList<>();
		TabPane tabs = (TabPane) started.getScene().getRoot().lookup(".MainMenuTabPane");
		// Tabs are walked from last to first, so the pages tab at index 0 is selected last.
		for (int i = tabs.getTabs().size() - 1; i >= 0; i--) {
			int index = i;
			// one tab a turn of the FX thread, as clicks come
			runOnFxThread(() -> {
				tabs.getSelectionModel().select(index);
				BorderPane content = (BorderPane) tabs.getTabs().get(index).getContent();
				// Each tab is recorded as its centre class plus its right class, for example
				// PagesView+PageInfoView for index 0.
				centres.add(content.getCenter().getClass().getSimpleName() + "+" + content.getRight().getClass().getSimpleName());
			});
		}
		assertTrue(errors.isEmpty(), "exceptions: " + errors);
		assertEquals(List.of("LogView+LogInfoView", "GuideAndHelpScreen+GuidesAndHelpInfoView", "AssetsMarketView+AssetsInfoView",
				"TemplatesScreen+FlowsInfoView", "GlobalEventsScreen+GlobalEventsInfoView", "ValuesScreen+ValuesInfoView",
				"PagesView+PageInfoView"), centres);
		// The text "Exception" or " failed: " anywhere in the start-up log fails the test, and the
		// log is shown in the message.
		assertFalse(startLog.contains("Exception") || startLog.contains(" failed: "), startLog);
	}

	@Test
	void deepLinkToAPageOpensThePagesTabFromAnotherTab() throws Exception {
		startMainWindowOnce();
		TabPane tabs = (TabPane) started.getScene().getRoot().lookup(".MainMenuTabPane");
		// Index 6 is the last tab, the log view, so the deep link has to switch tabs.
		runOnFxThread(() -> tabs.getSelectionModel().select(6));

		// Posted on the PubSub bus from the test thread, with the base template path as the page.
		PubSub.get().post(new DeepLink(1001, Api.BASE_TEMPLATE_PATH, null));
		runOnFxThread(() -> {
			// the deep link is handled in a later turn of the FX thread
		});

		List<Object> shown = new ArrayList<>();
		runOnFxThread(() -> {
			shown.add(tabs.getSelectionModel().getSelectedIndex());
			shown.add(((BorderPane) tabs.getTabs().get(0).getContent()).getCenter().getClass());
		});
		// After the link, the selected tab is 0, and its centre is a PagesView.
		assertEquals(List.of(0, PagesView.class), shown);
	}

	private static synchronized void startMainWindowOnce() throws Exception {
		if (started != null) {
			return;
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// The server IP and the update URL point at the local machine before the application
		// starts.
		Pref.get().setServerIp("127.0.0.1");
		SettingsUtil.getInstance().setSetting("updateUrl", "http://127.0.0.1:9/request_update_info.php");
		Path logFile = Paths.get(Api.getBaseDataDir(), "log.txt");
		// Current end of the log, so only lines added by this start are read; it is 0 when the log
		// does not exist yet.
		long logStart = Files.exists(logFile) ? Files.size(logFile) : 0;
		// The value before start-up, so the wait below can tell when start-up has replaced it.
		MainStage before = MainStage.ref;
		runOnFxThread(() -> {
			// Installed on the FX thread itself, so exceptions from later FX tasks end up in
			// errors.
			Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
			new SplashScreen(new MainJavaFXApp(), false).show();
		});
		// Polls up to 300 times, 100 ms apart, which is about 30 seconds, for the main window to
		// be created.
		for (int i = 0; i < 300 && MainStage.ref == before; i++) {
			Thread.sleep(100);
		}
		assertNotNull(MainStage.ref, "the main window was not built");
		runOnFxThread(() -> {
			// the main window is built in one turn of the FX thread
		});
		started = MainStage.ref;
		byte[] log = Files.readAllBytes(logFile);
		// Decodes the log from the saved offset to its end.
		startLog = new String(log, (int) logStart, log.length - (int) logStart, StandardCharsets.UTF_8);
	}

	private static void runOnFxThread(Runnable runnable) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				runnable.run();
			} catch (RuntimeException e) {
				// Hands the exception to the handler installed at start instead of letting
				// runLater swallow it, so it ends up in errors.
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			} finally {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}
}
