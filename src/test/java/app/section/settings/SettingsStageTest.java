/*
 * Checks that the second port and the update track set in SettingsStage are written to
 * settings.properties and shown again when the window is reopened. The fields are changed on the
 * FX thread and the default button is fired; any restart dialog that opens meanwhile is closed.
 * The file and a fresh window are then read. The old values are put back in finally, because the
 * settings persist beyond the test.
 */
package app.section.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.core.api.Api;
import app.core.utilities.Pref;
import app.utils.SettingsUtil;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

class SettingsStageTest {

	@Test
	void portTwoAndTrackSavedInTheWindowAreReadBack() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// closing the dialog below must not end the toolkit
		Platform.setImplicitExit(false);
		int oldPortTwo = Pref.get().getPortTwo();
		String oldTrack = SettingsUtil.getInstance().getSetting("beta", "false");
		int newPortTwo;
		// Binding port 0 yields a free port number, and the socket is closed at once so the
		// setting can use it.
		try (ServerSocket socket = new ServerSocket(0)) {
			newPortTwo = socket.getLocalPort();
		}
		try {
			SettingsStage stage = onFxThread(SettingsStage::new);
			Button ok = onFxThread(() -> {
				// The second StandardTextfield is taken to be port two. Selecting combo index 1 is
				// expected to store "true" under setting.beta.
				portTwoField(stage).setText(String.valueOf(newPortTwo));
				trackBox(stage).getSelectionModel().select(1);
				return (Button) stage.getScene().getRoot().lookupAll(".StandardButtonDarker").stream()
						.filter(node -> ((Button) node).isDefaultButton()).findFirst().get();
			});
			// the port change asks for a restart in a dialog, which is closed here
			CompletableFuture<Void> saved = new CompletableFuture<>();
			// fire() does not return while the restart dialog is open, so completing saved marks
			// the end of the save.
			Platform.runLater(() -> {
				ok.fire();
				saved.complete(null);
			});
			// Every 100 ms, for up to about 10 s, closes any window whose root is a DialogPane.
			// The window list is copied first, because closing a window changes it.
			for (int i = 0; i < 100 && !saved.isDone(); i++) {
				Thread.sleep(100);
				Platform.runLater(() -> new ArrayList<>(Window.getWindows()).stream()
						.filter(window -> window.getScene() != null && window.getScene().getRoot() instanceof DialogPane)
						.forEach(window -> ((Stage) window).close()));
			}
			// Fails with a timeout if fire never returned.
			saved.get(10, TimeUnit.SECONDS);

			Properties stored = new Properties();
			try (InputStream in = new FileInputStream(Api.getBaseDataDir() + "/settings.properties")) {
				stored.load(in);
			}
			List<Object> reopened = onFxThread(() -> {
				SettingsStage again = new SettingsStage();
				return List.of(portTwoField(again).getText(), trackBox(again).getSelectionModel().getSelectedIndex());
			});
			// One assertion over all four values shows them together when any of them differs.
			assertEquals(List.of(String.valueOf(newPortTwo), "true", String.valueOf(newPortTwo), 1),
					List.of(stored.getProperty("portTwo"), stored.getProperty("setting.beta"), reopened.get(0), reopened.get(1)));
		} finally {
			Pref.get().setPortTwo(oldPortTwo);
			SettingsUtil.getInstance().setSetting("beta", oldTrack);
		}
	}

	private static TextField portTwoField(Stage stage) {
		List<Node> fields = new ArrayList<>(stage.getScene().getRoot().lookupAll(".StandardTextfield"));
		return (TextField) fields.get(1);
	}

	@SuppressWarnings("unchecked")
	private static ComboBox<String> trackBox(Stage stage) {
		return (ComboBox<String>) stage.getScene().getRoot().lookup(".StandardComboBox");
	}

	private static <T> T onFxThread(Callable<T> callable) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
