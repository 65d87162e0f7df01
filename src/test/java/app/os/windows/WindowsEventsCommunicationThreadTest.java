/*
 * The three tests share one WindowsEventsCommunicationThread and one port, and must run in the
 * given order. The first test plays the services side through a ServerSocket: it sends
 * audio-source and mute messages, checks the states, connector values and mute event they produce,
 * and closes the server afterwards. The second and third tests use a separate Java process started
 * from stubs/StandInServices.java on the same port, whose output lines are collected. They check
 * that volume actions send the expected messages and that a process-list request fills the process
 * list stage. Output lines starting with CONNECTED and RECV mark the thread connecting and each
 * message received.
 */
package app.os.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.common.eventbus.Subscribe;

import app.categories.media.actions.SetVolumeWindowsAudioSourceAction;
import app.categories.media.actions.SetVolumeWindowsDefaultAudioAction;
import app.categories.media.events.OnWindowsAudioSourceMuteEvent;
import app.core.audio.WindowsAudioApi;
import app.core.states.StateAwareChangeEvent;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.section.pages.autonav.processlist.ProcInfoItem;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.utils.PubSub;
import javafx.application.Platform;
import javafx.scene.control.ListView;

/**
 * The thread starts only on Windows in the program; here it is started directly, first against
 * this test playing the services program, then against the stand-in in stubs/.
 */
@TestMethodOrder(OrderAnnotation.class)
class WindowsEventsCommunicationThreadTest {

	/**
	 * Used only by the first test, which closes it so that the port is free for the process
	 * started later.
	 */
	private static ServerSocket services;
	private static Process standIn;
	/**
	 * Every line the separate process prints, added by a reader thread and read by the test
	 * thread, hence a thread-safe list.
	 */
	private static final List<String> standInOutput = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void startThread() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Port 0 picks a free loopback port, which is stored in the servicesPort preference before
		// the thread starts.
		services = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// accept throws after 10 seconds instead of hanging if the thread never connects.
		services.setSoTimeout(10000);
		Pref.get().setString("servicesPort", String.valueOf(services.getLocalPort()));
		new WindowsEventsCommunicationThread().start();
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		services.close();
		if (standIn != null) {
			standIn.destroy();
		}
	}

	@Test
	@Order(1)
	void reportedAudioSourcesBecomeStatesAndVolumeConnectorsAndMutesTriggerTheEvent() throws Exception {
		// Collects every state change posted on PubSub while the messages are handled.
		List<StateAwareChangeEvent> changes = new CopyOnWriteArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void onChange(StateAwareChangeEvent event) {
				changes.add(event);
			}
		};
		PubSub.get().register(listener);
		// Accepts the thread's connection; each message is one JSON object per line, and autoflush
		// sends each println at once.
		try (Socket socket = services.accept();
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
			// One default output device at volume 0.42, then one input device at 0.25 with no
			// isDefaultDevice flag.
			out.println("{\"type\":\"audioSourcesOut\",\"sources\":[{\"deviceId\":\"{out-1}\",\"deviceName\":\"Speakers\",\"vol\":0.42,\"ismuted\":false,\"isDefaultDevice\":true}]}");
			out.println("{\"type\":\"audioSourcesIn\",\"sources\":[{\"deviceId\":\"{in-1}\",\"deviceName\":\"Microphone\",\"vol\":0.25,\"ismuted\":false}]}");
			// The mute message gives the device id in upper case, and it is expected to match the
			// device {out-1}.
			out.println("{\"type\":\"mute\",\"deviceId\":\"{OUT-1}\",\"ismuted\":true}");
			String mutedId = WindowsAudioApi.STATE_ID_AUDIO_OUT_MUTE_STATE + "Speakers";
			// The state id is the mute prefix plus the device name, and the wait lasts until its
			// value is "muted".
			waitFor(() -> changes.stream().anyMatch(change -> change.getId().equals(mutedId) && change.getStringValue().equals("muted")));
		} finally {
			PubSub.get().unregister(listener);
			// Frees the port that the separate process of the later tests listens on.
			services.close();
		}

		// Volumes 0.42 and 0.25 are stored as whole percents, 42 and 25.
		assertEquals("42", StateAwarenessManager.getInstance().getStateById(WindowsAudioApi.STATE_ID_AUDIO_OUT + "Speakers").get());
		assertEquals("25", StateAwarenessManager.getInstance().getStateById(WindowsAudioApi.STATE_ID_AUDIO_IN + "Microphone").get());
		// Connector values are 100 times the percent, so 0.42 gives 4200.
		assertEquals(4200, StateAwarenessManager.getInstance().getConnectorState(WindowsAudioApi.CONNECTOR_ID_SOURCE_VOLUME + "Speakers"));
		// The default-volume connector with suffix 0 takes the default output's 4200; suffix 1
		// stays at -1 because no input device was flagged as default.
		assertEquals(4200, StateAwarenessManager.getInstance().getConnectorState(WindowsAudioApi.CONNECTOR_ID_DEFAULT_VOLUME + "0"));
		assertEquals(-1, StateAwarenessManager.getInstance().getConnectorState(WindowsAudioApi.CONNECTOR_ID_DEFAULT_VOLUME + "1"));

		StateAwareChangeEvent muted = changes.stream().filter(change -> change.getId().endsWith("isMuted) - Speakers") && change.getStringValue().equals("muted"))
				.findFirst().get();
		// The event matches only its own source and mute state: Speakers and muted yes, unmuted or
		// Microphone no.
		assertTrue(muteEvent("Speakers", "muted").evaluate(muted));
		assertFalse(muteEvent("Speakers", "unmuted").evaluate(muted));
		assertFalse(muteEvent("Microphone", "muted").evaluate(muted));
	}

	@Test
	@Order(2)
	void windowsVolumeActionsReachTheServicesProgram() throws Exception {
		startStandIn();
		SetVolumeWindowsAudioSourceAction source = new SetVolumeWindowsAudioSourceAction();
		// The source action holds source type 0, device id {out-1} and volume 42; the default
		// action holds source type 1 and volume 15.
		source.fromJsonString(new JSONObject().put("kS", "Speakers").put("kSi", "{out-1}").put("kV", 42).put("kSrcT", 0).toString());
		SetVolumeWindowsDefaultAudioAction defaultInput = new SetVolumeWindowsDefaultAudioAction();
		defaultInput.fromJsonString(new JSONObject().put("kV", 15).put("kSrcT", 1).toString());

		source.doAction(null);
		// The connector value 70 replaces the stored 15, so the message sent carries vol 70.
		defaultInput.processConnectorValue(70);

		// The two messages may arrive in either order; the wait ends once both have been logged.
		waitFor(() -> received("setVolume") != null && received("setDefaultVolume") != null);
		JSONObject sent = received("setVolume");
		assertEquals("{out-1} 0 42", sent.getString("deviceId") + " " + sent.getInt("sourceType") + " " + sent.getInt("vol"));
		sent = received("setDefaultVolume");
		assertEquals("1 70", sent.getInt("sourceType") + " " + sent.getInt("vol"));
	}

	@Test
	@Order(3)
	@SuppressWarnings("unchecked")
	void processListRequestIsAnsweredIntoTheProcessListStage() throws Exception {
		startStandIn();
		CompletableFuture<ProcInfoListStage> opened = new CompletableFuture<>();
		// Creating the stage on the FX thread is the only step the test takes to get the list
		// filled.
		Platform.runLater(() -> opened.complete(new ProcInfoListStage()));
		ProcInfoListStage stage = opened.get(10, TimeUnit.SECONDS);
		try {
			ListView<ProcInfoItem> list = (ListView<ProcInfoItem>) stage.getScene().getRoot().lookup(".list-view");
			// Waits until the list holds at least one process whose name starts with java.
			waitFor(() -> list.getItems().stream().anyMatch(item -> item.getProcess().startsWith("java")));
			// Every entry must also pass isValid.
			assertTrue(list.getItems().stream().allMatch(ProcInfoItem::isValid));
		} finally {
			// Unregisters the stage from PubSub, clears the static isShown flag and closes the
			// stage on the FX thread.
			PubSub.get().unregister(stage);
			ProcInfoListStage.isShown.set(false);
			Platform.runLater(stage::close);
		}
	}

	private static OnWindowsAudioSourceMuteEvent muteEvent(String source, String muteState) {
		OnWindowsAudioSourceMuteEvent event = new OnWindowsAudioSourceMuteEvent();
		// Settings of the event: source kS, source type kSrcT 0 and mute state kMS.
		event.fromJsonString(new JSONObject().put("kS", source).put("kSrcT", 0).put("kMS", muteState).toString());
		return event;
	}

	private static JSONObject received(String type) {
		for (String line : standInOutput) {
			// Lines starting with "RECV " hold JSON after that 5-character prefix; the first line
			// with the given type is returned, or null if none has arrived yet.
			if (line.startsWith("RECV ") && new JSONObject(line.substring(5)).optString("type").equals(type)) {
				return new JSONObject(line.substring(5));
			}
		}
		return null;
	}

	/** Starts the stand-in on the port of the services program and waits until the thread is connected. */
	private static void startStandIn() throws Exception {
		// The process is started once and reused by the later test, listening on the port from the
		// servicesPort preference.
		if (standIn == null) {
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			// Runs the single-file source with the java launcher of the running JDK from the
			// working directory; stderr is merged into the output read below.
			standIn = new ProcessBuilder(java, "stubs/StandInServices.java", "--port", String.valueOf(Pref.get().getServicesPort()))
					.directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						standInOutput.add(line);
					}
				} catch (Exception e) {
					// the stand-in stopped
				}
			});
			// A daemon thread, so a reader blocked in readLine does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
		}
		waitFor(() -> standInOutput.stream().anyMatch(line -> line.startsWith("CONNECTED")));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 checks, 100 ms apart, which is about 20 seconds, then one last check that
		// fails with the process output in its message.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out; stand-in output: " + standInOutput);
	}
}
