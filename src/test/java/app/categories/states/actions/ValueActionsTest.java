/*
 * Runs value actions through ExecuteFlowThread and checks the stored value afterwards through
 * StateAwarenessManager. Each case creates its value with addValue, which first removes any
 * earlier value with that id, so reruns start from the default. Randomizing a value and fetching a
 * value from a URL change it without Pro. Set, increment and calculate only take effect once the
 * connected device reports Pro; the last case turns Pro on and resets it in a finally block.
 */
package app.categories.states.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.categories.fileio.actions.WriteToFileAction;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.connection.ConnectedDeviceInfo;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.objects.Message;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import javafx.application.Platform;

class ValueActionsTest {

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// A fresh device info, which the Pro case shows counts as not Pro, so no earlier Pro
		// status carries into these cases.
		Api.deviceConnected = new ConnectedDeviceInfo();
	}

	private static Value addValue(String id, String defaultValue) {
		ValueManager.get().removeStateById(id);
		return ValueManager.get().addAndSave(id, id, defaultValue, new IntStringPair(Value.TYPE_NUMBER, "Number"), "");
	}

	/**
	 * Reads the live state of a value; the cast assumes the state holds a String.
	 */
	private static String current(String id) {
		return (String) StateAwarenessManager.getInstance().getStateById(id).get();
	}

	private static void run(LocalStates localStates, BaseAction... actions) {
		// Runs synchronously on the calling thread, so the values are final when run returns;
		// localStates may be null when no action reads local states.
		new ExecuteFlowThread(new ArrayList<>(List.of(actions)), "main", new GridLocation(0, 0), false, "main", localStates).run();
	}

	@Test
	void aFlowRandomizesAValueAndWritesItsCodeIntoAFile(@TempDir Path dir) throws Exception {
		addValue("i6random", "0");
		LogicRandomizeCustomState randomize = new LogicRandomizeCustomState();
		randomize.fromJsonString("{\"kSI\":\"i6random\",\"kS\":7,\"kE\":9}");
		Path file = Files.writeString(dir.resolve("random.txt"), "");
		WriteToFileAction write = new WriteToFileAction();
		write.setFilePath(file.toString());
		write.setTextValue("$val{i6random}");

		// The write action runs after the randomize, so "$val{i6random}" expands to the new
		// number, which must lie between 7 and 9 and equal the stored value.
		run(null, randomize, write);

		int written = Integer.parseInt(Files.readString(file));
		assertTrue(written >= 7 && written <= 9, "written: " + written);
		assertEquals(String.valueOf(written), current("i6random"));
	}

	@Test
	void urlToValueThenReplaceTextInIt() throws Exception {
		Value value = addValue("i6url", "");
		// Port 0 lets the system pick a free port, which is read back with getAddress to build the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/score", exchange -> {
			byte[] body = "score: 41".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			LogicUrlToStateAction url = new LogicUrlToStateAction();
			url.updateData("kS", value.getJson().toString());
			url.updateData("kU", "http://127.0.0.1:" + server.getAddress().getPort() + "/score");
			LogicStateReplaceTextAction replace = new LogicStateReplaceTextAction();
			replace.updateData("kS", value.getJson().toString());
			// "sc.re: " matches "score: " only because the dot matches any character. The
			// replacement "$local{1}" expands to "n=", so "score: 41" becomes "n=41".
			replace.updateData("kR", "sc.re: ");
			replace.updateData("kV", "$local{1}");
			LocalStates localStates = new LocalStates();
			localStates.set("$local{1}", "n=");

			run(localStates, url, replace);
		} finally {
			// Stopped in finally so a failing flow does not leave the server bound.
			server.stop(0);
		}
		assertEquals("n=41", current("i6url"));
	}

	@Test
	void setIncrementAndCalculateChangeNothingUntilProIsBought() throws Exception {
		Value value = addValue("i6pro", "5");
		LogicSetCustomStateAction set = new LogicSetCustomStateAction();
		set.setId("i6pro");
		set.setValue("10");
		LogicIncrementCustomState increment = new LogicIncrementCustomState();
		increment.setId("i6pro");
		increment.setValue("2");
		LogicCalculateStatesAction calculate = new LogicCalculateStatesAction();
		calculate.updateData("kS1", value.getJson().toString());
		calculate.updateData("kS2", "$val{i6pro}");
		calculate.updateData("kC", 3);
		calculate.updateData("kV", "3");
		Path log = Paths.get(Api.getBaseDataDir(), "log.txt");
		// Only log text written after this size is checked, because the log file keeps earlier
		// runs' lines.
		long logSize = Files.size(log);

		run(null, set, increment, calculate);
		assertEquals("5", current("i6pro"));
		String logged = Files.readString(log).substring((int) logSize);
		assertTrue(logged.contains("Values cannot be used") && logged.contains("Pro Upgrade is required"), logged);

		try {
			// Marking the device as Pro lets the same three actions run: set gives 10, increment
			// gives 12, and calculate turns 12 into the expected 36.
			Api.deviceConnected.updateByMessage(Message.fromJsonString("{\"os\":\"android\",\"appcode\":\"1\",\"pro\":true}"));
			run(null, set, increment, calculate);
		} finally {
			// Both the device info and the stored upgrade flag with id 1 are reset, so later cases
			// run without Pro.
			Api.deviceConnected = new ConnectedDeviceInfo();
			Pref.get().setHasBeenUsingUpgradeWithId(1, false);
		}
		assertEquals("36", current("i6pro"));
	}
}
