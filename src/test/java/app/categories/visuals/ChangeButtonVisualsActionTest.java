/*
 * Plays the phone with a local ServerSocket and checks the button-visual packages the desktop
 * pushes to it. Before each case, the preferences and session point the server IP, second port and
 * client IP at that socket; after each case it is closed. One case runs a flow directly. One
 * presses and releases a stored button through the down and up threads. One confirms the action's
 * editor on the JavaFX thread and checks that the stored direction survives.
 */
package app.categories.visuals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.connection.HandleButtonDownThread;
import app.core.connection.HandleButtonUpThread;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.EditActionFactory;
import app.utils.StateStore;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

class ChangeButtonVisualsActionTest {

	private ServerSocket phone;

	@BeforeEach
	void listenAsThePhone() throws Exception {
		// Port 0 picks a free port; the 5000 ms timeout makes accept throw instead of hanging when
		// fewer packages arrive than expected.
		phone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		phone.setSoTimeout(5000);
		Pref.get().setServerIp("127.0.0.1");
		Pref.get().setPortTwo(phone.getLocalPort());
		StateStore.getInstance().getSession().setClientIp("127.0.0.1");
	}

	@AfterEach
	void stopListening() throws Exception {
		phone.close();
	}

	@Test
	void aFlowPushesItsPackagesInOrderForItsButton() throws Exception {
		ChangeButtonVisualsAction action = titleAndBackgroundChange();
		ArrayList<BaseAction> flow = new ArrayList<>();
		flow.add(action);
		// start() runs the flow on its own thread while receive blocks here on accept. The grid
		// location and the last page name become btnX, btnY and pageTitle in every package.
		new ExecuteFlowThread(flow, "", new GridLocation(2, 1), false, "visuals-flow", null).start();

		List<JSONObject> pushed = receive(2);
		// The title package must arrive before the background package.
		assertEquals("updateButtonTitle", pushed.get(0).getString("type"));
		assertEquals("New title", pushed.get(0).getString("btnTitle"));
		assertEquals("updateButtonBackground", pushed.get(1).getString("type"));
		assertEquals(0xFF112233, pushed.get(1).getInt("btnBgStart"));
		for (JSONObject update : pushed) {
			assertEquals(2, update.getInt("btnX"));
			assertEquals(1, update.getInt("btnY"));
			assertEquals("visuals-flow", update.getString("pageTitle"));
		}
	}

	@Test
	void holdingAButtonStoresAndChangesItsVisualsAndReleasingRestoresThem() throws Exception {
		TemplatePage page = new TemplatePage("visuals-hold", "visuals-hold");
		TouchObject button = new TouchObject();
		button.setHoldChangeVisualAction(titleAndBackgroundChange());
		// The button sits at column 1, row 0 of a saved page, matching the x and y of the cell
		// sent by the down and up threads.
		page.updateTouchObject(1, 0, button);
		PageManager.get().savePage(page);
		JSONObject cell = new JSONObject().put("x", 1).put("y", 0);

		new HandleButtonDownThread(cell, "visuals-hold").start();
		// All three down packages are read before the up thread starts, so the restore package
		// cannot mix into them.
		List<String> down = types(receive(3));
		new HandleButtonUpThread(cell, "visuals-hold").start();
		List<String> up = types(receive(1));

		assertEquals(List.of("tempStoreButtonVisuals", "updateButtonTitle", "updateButtonBackground"), down);
		assertEquals(List.of("restoreButtonVisuals"), up);
	}

	@Test
	void confirmingTheEditorKeepsTheStoredBackgroundDirection() throws Exception {
		ChangeButtonVisualsAction action = titleAndBackgroundChange();
		action.setBackgroundDirection(3);
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		AtomicReference<Throwable> error = new AtomicReference<>();
		CountDownLatch done = new CountDownLatch(1);
		// Stages must be created on the FX thread, so the work runs in runLater. The latch and the
		// AtomicReference carry completion and any error back to this thread.
		Platform.runLater(() -> {
			try {
				EditActionFactory.show(action, new Stage());
				Window editor = Window.getWindows().stream().filter(window -> window instanceof AddChangeButtonVisualsStage)
						.findFirst().get();
				// Firing the default button confirms the editor, which must leave the direction
				// set earlier as 3.
				for (Node node : editor.getScene().getRoot().lookupAll(".button")) {
					if (((Button) node).isDefaultButton()) {
						((Button) node).fire();
					}
				}
			} catch (Throwable t) {
				error.set(t);
			} finally {
				done.countDown();
			}
		});
		// Fails if the FX work does not finish within 10 s.
		assertEquals(true, done.await(10, TimeUnit.SECONDS));
		assertEquals(null, error.get());
		assertEquals(3, action.getBackgroundDirection());
	}

	/**
	 * An action that changes both the title and the background colours, so one run yields a title
	 * package and then a background package.
	 */
	private static ChangeButtonVisualsAction titleAndBackgroundChange() {
		ChangeButtonVisualsAction action = new ChangeButtonVisualsAction();
		action.setChangeTitle(true);
		action.setNewTitle("New title");
		action.setChangeBackgroundColors(true);
		action.setStartColor(0xFF112233);
		action.setEndColor(0xFF445566);
		return action;
	}

	/** Each package comes on its own connection as one "ubv=" line. */
	private List<JSONObject> receive(int count) throws Exception {
		List<JSONObject> packages = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			try (Socket connection = phone.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				// If a connection closes before sending a line, readLine returns null and the
				// substring call throws.
				String line = in.readLine();
				assertEquals("ubv=", line.substring(0, 4), line);
				packages.add(new JSONObject(line.substring(4)));
			}
		}
		return packages;
	}

	/**
	 * Keeps only each package's type, in arrival order.
	 */
	private static List<String> types(List<JSONObject> packages) {
		List<String> types = new ArrayList<>();
		for (JSONObject changePackage : packages) {
			types.add(changePackage.getString("type"));
		}
		return types;
	}
}
