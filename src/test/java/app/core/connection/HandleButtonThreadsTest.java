/*
 * Runs the button press, down and up threads against pages saved in PageManager and checks what
 * they do. Presses act on whichever page the session holds as current, so a GoToPage press must
 * push the new page before the next press reaches it. Pushed pages are collected from a loopback
 * listener set as port two. Actions that write to a file are checked by polling the file's
 * content.
 */
package app.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.categories.fileio.actions.AppendToFileAction;
import app.categories.navigation.GoToPageAction;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.utils.StateStore;

class HandleButtonThreadsTest {

	@TempDir
	Path dir;

	/**
	 * The "kP" data key holds the path of the page to go to, or GoToPageAction.PREVIOUS_PAGE.
	 */
	private static BaseAction goTo(String page) {
		GoToPageAction action = new GoToPageAction();
		action.updateData("kP", page);
		return action;
	}

	private static BaseAction append(File file, String text) {
		AppendToFileAction action = new AppendToFileAction();
		action.setFilePath(file.getPath());
		action.setTextValue(text);
		return action;
	}

	/**
	 * Builds a page with one action on the button at column 0 and another at column 1, both in row
	 * 0, and saves it so the press threads can find it by path.
	 */
	private static TemplatePage page(String path, BaseAction first, BaseAction second) {
		TemplatePage page = new TemplatePage(path, path);
		TouchObject one = new TouchObject();
		one.getActions().add(first);
		page.updateTouchObject(0, 0, one);
		TouchObject two = new TouchObject();
		two.getActions().add(second);
		page.updateTouchObject(1, 0, two);
		PageManager.get().savePage(page);
		return page;
	}

	private static JSONObject at(int x, int y) {
		return new JSONObject().put("x", x).put("y", y);
	}

	/** Waits for the next page pushed to the phone and returns its path. */
	private static String pushedPage(BlockingQueue<String> lines) throws Exception {
		// Waits up to five seconds; a missing line or one without the page prefix fails the test
		// and shows what arrived instead.
		String line = lines.poll(5, TimeUnit.SECONDS);
		assertTrue(line != null && line.startsWith(DeviceUpdatePageThread.PREFIX), "no page pushed: " + line);
		return new JSONObject(line.substring(DeviceUpdatePageThread.PREFIX.length())).getString("path");
	}

	private static void waitForContent(File file, String expected) throws Exception {
		// Polls the file up to 50 times, 100 ms apart, for about five seconds. The final assertion
		// then reports the actual content if it never matched.
		for (int i = 0; i < 50 && !new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void aGoToPagePushesThePageAndTheNextPressActsOnIt() throws Exception {
		File out = Files.createFile(dir.resolve("out.txt")).toFile();
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		try (ServerSocket phone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread listener = new Thread(() -> {
				// Closing the server socket at the end of the try makes accept throw; the catch
				// swallows that and the loop condition then stops the thread.
				while (!phone.isClosed()) {
					try (Socket socket = phone.accept();
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
						lines.add(in.readLine());
					} catch (Exception closed) {
						// the test ended
					}
				}
			});
			listener.setDaemon(true);
			listener.start();
			Pref.get().setPortTwo(phone.getLocalPort());
			StateStore.getInstance().getSession().setClientIp("127.0.0.1");

			// First page: (0,0) goes to the second page and (1,0) appends "first". Second page:
			// (0,0) appends "second" and (1,0) goes back.
			TemplatePage first = page("flow-test-first", goTo("flow-test/second"), append(out, "first"));
			page("flow-test/second", append(out, "second"), goTo(GoToPageAction.PREVIOUS_PAGE));
			// The page must be confirmed as pushed before pressing, because presses act on the
			// page the session now holds as current.
			first.sendToMobile(false, 0);
			assertEquals("flow-test-first", pushedPage(lines));

			// Trace: (1,0) on the first page writes "first". (0,0) pushes the second page. (0,0)
			// there writes "second". (1,0) goes back to the first page, where (1,0) writes "first"
			// again, giving "firstsecondfirst".
			new HandleButtonPressThread(at(1, 0)).run();
			waitForContent(out, "first");
			new HandleButtonPressThread(at(0, 0)).run();
			assertEquals("flow-test/second", pushedPage(lines));
			new HandleButtonPressThread(at(0, 0)).run();
			waitForContent(out, "firstsecond");
			new HandleButtonPressThread(at(1, 0)).run();
			assertEquals("flow-test-first", pushedPage(lines));
			new HandleButtonPressThread(at(1, 0)).run();
			waitForContent(out, "firstsecondfirst");
		}
	}

	@Test
	void downAndUpReachTheHoldActionOfTheButtonOnTheCurrentPage() {
		StringBuilder calls = new StringBuilder();
		// The anonymous hold action records the order of the down and up calls it receives;
		// doAction is left empty.
		TemplatePage page = new TemplatePage("flow-test-hold", "flow-test-hold");
		TouchObject button = new TouchObject();
		button.setHoldAction(new BaseAction() {
			@Override
			public void doAction(LocalStates localStates) {
			}

			@Override
			public void doButtonDown() {
				calls.append("down ");
			}

			@Override
			public void doButtonUp() {
				calls.append("up");
			}
		});
		page.updateTouchObject(2, 1, button);
		PageManager.get().savePage(page);
		StateStore.getInstance().getSession().setCurrentPage("flow-test-hold");

		// run() is called directly, so each thread's work finishes on the test thread before the
		// next call.
		new HandleButtonDownThread(at(2, 1)).run();
		new HandleButtonUpThread(at(2, 1)).run();
		assertEquals("down up", calls.toString());
	}
}
