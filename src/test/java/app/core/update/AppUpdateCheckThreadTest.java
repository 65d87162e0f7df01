/*
 * Runs the update check against a local HTTP server whose reply the test sets. A reply is a
 * version line, then a link line, then the "what's new" text. The tests check which replies create
 * an update notification, that a repeated check adds no second one, and what the menu check
 * reports to its callback. The update URL and track are set once in settings before all tests.
 */
package app.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.utils.SettingsUtil;

class AppUpdateCheckThreadTest {

	private static HttpServer server;
	/**
	 * Both fields are volatile because the test thread writes reply and reads query, while the
	 * server's handler thread does the opposite.
	 */
	private static volatile String reply;
	private static volatile String query;

	@BeforeAll
	static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler stores the request's query string for the assertions and answers with the
		// current reply as a UTF-8 body.
		server.createContext("/request_update_info.php", exchange -> {
			query = exchange.getRequestURI().getQuery();
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Points the update check at this server's random port and selects the non-beta track.
		SettingsUtil.getInstance().setSetting("updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/request_update_info.php");
		SettingsUtil.getInstance().setSetting("beta", "false");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void newerVersionOfTheRunningTrackGivesOneUnreadNotification() {
		reply = "3.1.7.2.9\nhttp://127.0.0.1/new.html\nFaster pages\n";
		new AppUpdateCheckThread().run();
		// The check runs twice with the same reply, and the count of one below shows the second
		// run added no duplicate.
		new AppUpdateCheckThread().run();

		// The query must carry the build track and the running version; the query itself is shown
		// if the assertion fails.
		assertTrue(query.contains("build=alpha") && query.contains("currentversion=301007"), query);
		List<Notification> found = updateNotifications("3.1.7.2.9");
		assertEquals(1, found.size());
		assertFalse(found.get(0).isRead());
		// The message keeps everything after the link line, including its trailing newline.
		assertEquals("Faster pages\n", found.get(0).getMessage());
		// A notification with "what's new" text gets two custom actions, of types 0 and 52.
		assertEquals(List.of(0, 52), found.get(0).getCustomActions().stream().map(a -> a.getType()).collect(Collectors.toList()));
	}

	@Test
	void olderOrOtherTrackVersionGivesNone() {
		for (String version : List.of("3.1.7.2.3", "3.1.9.1.0", "3.1.7.2.4")) {
			// Each reply carries only a version and empty link and text lines; none of these
			// versions may produce a notification.
			reply = version + "\n\n";
			new AppUpdateCheckThread().run();
			assertEquals(List.of(), updateNotifications(version));
		}
	}

	@Test
	void replyWithoutWhatsNewLineStillNotifies() {
		reply = "3.1.7.2.10";
		new AppUpdateCheckThread().run();

		List<Notification> found = updateNotifications("3.1.7.2.10");
		assertEquals(1, found.size());
		// With no link or text lines the notification still appears, but with one custom action
		// instead of two.
		assertEquals(1, found.get(0).getCustomActions().size());
	}

	@Test
	void menuCheckReportsNewerAndRunningVersion() {
		AtomicBoolean available = new AtomicBoolean();
		reply = "3.1.7.2.11\n\n";
		new AppCheckNewVersionAvailable((isAvailable, version, url) -> available.set(isAvailable)).run();
		assertTrue(available.get());

		reply = "3.1.7.2.4\n\n";
		new AppCheckNewVersionAvailable((isAvailable, version, url) -> available.set(isAvailable)).run();
		assertFalse(available.get());

		// an empty reply or a version that is not a number still gets an answer
		for (String notAVersion : List.of("", "3.1.7.x.5\n\n")) {
			reply = notAVersion;
			// The flag is set to true first, so reading false afterwards proves the callback ran
			// with a "not available" answer.
			available.set(true);
			new AppCheckNewVersionAvailable((isAvailable, version, url) -> available.set(isAvailable)).run();
			assertFalse(available.get());
		}
	}

	private static List<Notification> updateNotifications(String version) {
		// Looks up notifications by the id the check gives them: a fixed prefix plus the
		// user-friendly form of the version.
		String id = "NEW_UPDATE_AVAILABLE_" + AppVersion.from(version).getUserFriendlyVersionString();
		return NotificationManager.get().getNotifications().stream().filter(n -> n.getId().equals(id)).collect(Collectors.toList());
	}
}
