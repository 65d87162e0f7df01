/*
 * Checks how the connection layer talks to a phone by putting both ends on the loopback interface.
 * The test drives the server side through a socket on port one or through direct calls to
 * Communication.handleMessage. It reads what gets pushed back from the phone listener on port two.
 * The listener and the port settings are static and shared across all tests, so each test drains
 * the pushes it causes. Otherwise a later readPush with the same prefix would pick up a leftover
 * line.
 */
package app.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.categories.navigation.GoToPageAction;
import app.core.api.Api;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.utils.StateStore;

class CommunicationTest {

	/**
	 * Plays the phone's side: each push to port two arrives as its own connection, one line per
	 * connection, which is the shape readPush relies on.
	 */
	private static ServerSocket phone;

	@BeforeAll
	static void startPhoneListener() throws Exception {
		// Port 0 lets the system choose a free port. The five-second accept timeout makes a
		// missing push fail the test with SocketTimeoutException instead of hanging it.
		phone = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		phone.setSoTimeout(5000);
		Pref.get().setServerIp("127.0.0.1");
		Pref.get().setPortTwo(phone.getLocalPort());
		// deviceConnected is a static shared with other tests, so it is only created when no
		// earlier test has set it.
		if (Api.deviceConnected == null) {
			Api.deviceConnected = new ConnectedDeviceInfo();
		}
		StateStore.getInstance().getSession().setClientIp("127.0.0.1");
		StateStore.getInstance().setConnectionHandler(new WifiConnectionHandler());
	}

	@AfterAll
	static void stopPhoneListener() throws Exception {
		// Closing the listener makes any later push to port two fail to connect instead of
		// queueing for a reader that no longer exists.
		phone.close();
		// the server of this test keeps its port; a later start binds another one
		Pref.get().setPortOne(freePort());
	}

	@Test
	void pageRequestToTheServerPushesTheCurrentPageToThePhone() throws Exception {
		// Each run of the server gets a fresh port, because an earlier ServerThread may still hold
		// the previous one.
		Pref.get().setPortOne(freePort());
		new ServerThread().start();
		// Both fields are cleared so the assertions below prove that the request set the client IP
		// from the socket and fell back to the base template page.
		StateStore.getInstance().getSession().setClientIp(null);
		StateStore.getInstance().getSession().setCurrentPage(null);
		try (Socket socket = new Socket("127.0.0.1", Pref.get().getPortOne());
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			// The ping/pong line pair is the handshake the server answers before any JSON request.
			out.println("pingtp");
			assertEquals("pongtp", in.readLine());
			out.println(message("PAGE", new JSONObject(), "Phone", "code"));
			// The reply on the request socket is an empty line; the page itself is not returned
			// here but pushed to the phone port with the "ufp=" prefix.
			assertEquals("", in.readLine());
		}
		assertEquals("127.0.0.1", StateStore.getInstance().getSession().getClientIp());
		JSONObject page = new JSONObject(readPush("ufp="));
		assertEquals(Api.BASE_TEMPLATE_PATH, page.getString("path"));
		assertEquals(Api.BASE_TEMPLATE_PATH, StateStore.getInstance().getSession().getCurrentPagePath());
		assertTrue(Api.deviceConnected.isConnectedIncoming());
		assertEquals("Phone", Api.deviceConnected.getDeviceName());
	}

	@Test
	void imageRequestPushesTheIconAndNothingForAPathOutsideTheIconsFolder() throws Exception {
		File icon = new File(Api.getIconsDir(), "conn-test.png");
		icon.getParentFile().mkdirs();
		Files.write(icon.toPath(), new byte[] { 1, 2, 3, 4 });
		// A real file sits where "../outside.png" would lead, so the only reason nothing is pushed
		// for that name is that it was refused.
		Files.write(new File(Api.getBaseDataDir(), "outside.png").toPath(), new byte[] { 9 });

		Communication.handleMessage(message("IMG", new JSONObject().put("imageName", "../outside.png"), "Phone", "code"));
		// x and y are echoed back in the image push, which is why the assertion can read x as 2.
		Communication.handleMessage(message("IMG", new JSONObject().put("imageName", "conn-test.png").put("x", 2).put("y", 1), "Phone", "code"));

		// the push for the icon is the first one: the path outside the folder pushed nothing
		JSONObject image = new JSONObject(readPush("ui="));
		assertEquals("conn-test.png", image.getString("COMMUNICATION_RESULT_IMAGE_NAME"));
		assertEquals(Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4 }), image.getString("COMMUNICATION_RESULT_IMAGE"));
		assertEquals(2, image.getInt("x"));
	}

	@Test
	void securedConnectionRefusesAnUnknownDeviceUntilItsNotificationIsAllowed() throws Exception {
		Pref.get().setSecuredClientConnection(true);
		try {
			// A nanoTime-based token is unknown to every earlier run, so the secured check refuses
			// it instead of finding it already allowed.
			String request = message("PAGE", new JSONObject(), "Unknown, phone", "code-" + System.nanoTime());
			assertEquals("TPNotAllowedTP", Communication.handleMessage(request));

			// the notification as MainStage builds it: code first, then the device name
			JSONObject json = new JSONObject(request);
			Notification notification = new Notification();
			NotificationAction allow = new NotificationAction.Builder().type(60)
					.addData(json.getString("accessToken"), json.getString("deviceName")).build();
			notification.addCustomAction(allow);
			NotificationManager.get().runAction(notification, allow);

			assertTrue(notification.isRead());
			assertEquals("", Communication.handleMessage(request));
			// The allowed request pushed a page; reading it here keeps that line from being taken
			// as the answer in another test.
			readPush("ufp=");
		} finally {
			// Secured mode is switched off even when an assertion fails, since the setting is
			// shared and would refuse every later request.
			Pref.get().setSecuredClientConnection(false);
		}
	}

	@Test
	void previousPageAfterGoingToAnotherPageShowsTheFirstPageAgain() throws Exception {
		PageManager.get().savePage(new TemplatePage("conn-test-second", "Second"));
		// Starting from the base template and requesting it puts that page first in the page
		// history that PREVIOUS_PAGE walks back through.
		StateStore.getInstance().getSession().setCurrentPage(Api.BASE_TEMPLATE_PATH);
		Communication.handleMessage(message("PAGE", new JSONObject().put("pageId", "getCurrentPage"), "Phone", "code"));
		readPush("ufp=");

		GoToPageAction goTo = new GoToPageAction();
		goTo.updateData("kP", "conn-test-second");
		Communication.requestNewPageClient(goTo);
		assertEquals("conn-test-second", new JSONObject(readPush("ufp=")).getString("path"));

		goTo.updateData("kP", GoToPageAction.PREVIOUS_PAGE);
		Communication.requestNewPageClient(goTo);
		assertEquals(Api.BASE_TEMPLATE_PATH, new JSONObject(readPush("ufp=")).getString("path"));
	}

	@Test
	void usbHandlerSendsEveryLineOverOneConnectionOnTheUsbPort() throws Exception {
		try (ServerSocket usb = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			usb.setSoTimeout(5000);
			Pref.get().setPortUsb(usb.getLocalPort());
			UsbConnectionHandler handler = new UsbConnectionHandler();
			// Both lines are sent before accept is called; the handler's connection waits in the
			// backlog, and the two lines must arrive in order over that single socket.
			handler.sendImage("ui={}");
			handler.sendConnectorValueUpdate("c1", 40);
			try (Socket socket = usb.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				assertEquals("ui={}", in.readLine());
				assertEquals(40, new JSONObject(in.readLine().substring("cvu=".length())).getInt("value"));
			}
			handler.kill();
		}
	}

	/** @return the next line pushed to the phone with this prefix, without the prefix; other pushes are skipped */
	private static String readPush(String prefix) throws Exception {
		// Loops over connections until one carries the prefix. If no such push comes, accept times
		// out after five seconds and the exception ends the loop.
		while (true) {
			try (Socket socket = phone.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line = in.readLine();
				if (line != null && line.startsWith(prefix)) {
					return line.substring(prefix.length());
				}
			}
		}
	}

	/**
	 * Builds a request in the JSON shape the server reads: type, data, deviceName and accessToken,
	 * plus fixed os, appcode and resolution fields.
	 */
	private static String message(String type, JSONObject data, String deviceName, String accessToken) {
		return new JSONObject().put("type", type).put("data", data).put("deviceName", deviceName).put("accessToken", accessToken)
				.put("os", "android").put("appcode", "200").put("resolutionX", 1080).put("resolutionY", 1920).toString();
	}

	private static int freePort() throws Exception {
		// Binds port 0 and closes the socket again, returning the port number the system handed
		// out.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
