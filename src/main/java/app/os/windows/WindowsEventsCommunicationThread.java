package app.os.windows;

import app.categories.media.localevents.SetDefaultWindowsVolumeMsg;
import app.core.audio.WindowsAudioApi;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.section.pages.autonav.processlist.ListOfProcInfoAvailableMsg;
import app.section.pages.autonav.processlist.RequestProcInfoListMsg;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link with the companion services program on Windows, which reports audio devices and running
 * processes and carries out volume requests. MainJavaFXApp starts it on Windows only. It connects
 * to the services program on the loopback address at Pref.getServicesPort() and connects again
 * when the link drops.
 * <p>
 * Both sides write one JSON object a line, with "type":
 * <ul>
 * <li>reports: "audioSourcesOut" and "audioSourcesIn" ("sources": array of deviceId, deviceName,
 * vol 0-1, ismuted, isDefaultDevice), "volume" (deviceId, vol), "defaultVolume" (sourceType 0
 * output or 1 input, vol), "mute" (deviceId, ismuted), "defaultMute" (sourceType, ismuted),
 * "procInfoList" ("list": array of process, title)</li>
 * <li>requests: "setVolume" (deviceId, sourceType, vol 0-100), "setDefaultVolume" (sourceType,
 * vol), "requestProcInfoList"</li>
 * </ul>
 */
public class WindowsEventsCommunicationThread extends Thread {

	private static final String TAG = "Windows Events";
	/**
	 * The pause after each failed or closed connection before the next attempt.
	 */
	private static final long RECONNECT_DELAY_MS = 3000;

	/**
	 * Null while disconnected. It is volatile because send runs on posting threads, not on this
	 * one.
	 */
	private volatile PrintWriter writer;

	public WindowsEventsCommunicationThread() {
		super("WindowsEventsCommunicationThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		// Registered once, before the first attempt, so requests posted while disconnected still
		// reach send, which logs them as not sent.
		PubSub.get().register(this);
		Logger.get().log(TAG, "Waiting for the services program");
		// A failure is logged only once until a connection succeeds, so a missing services program
		// does not add a line every 3 seconds.
		boolean loggedFailure = false;
		while (true) {
			// The port is read again on every attempt, so a changed preference takes effect at the
			// next reconnect.
			int port = Pref.get().getServicesPort();
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				// Auto-flush is on, so each println in send goes out at once.
				writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				Logger.get().log(TAG, "Connected to the services program on port " + port);
				loggedFailure = false;
				String line;
				// Each line is one JSON report, handled on this thread, so a slow handler delays
				// reading the next line.
				while ((line = in.readLine()) != null) {
					handleReport(line);
				}
				Logger.get().log(TAG, "The services program closed the connection");
			} catch (IOException e) {
				if (!loggedFailure) {
					Logger.get().logError(TAG, "Could not reach the services program on port " + port + ": " + e.getMessage());
					loggedFailure = true;
				}
			}
			// Cleared once the socket is closed, so send logs instead of writing to a dead stream.
			writer = null;
			try {
				Thread.sleep(RECONNECT_DELAY_MS);
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop and ends the thread.
				return;
			}
		}
	}

	/**
	 * A line that is not JSON, or lacks a field read with get*, is logged and skipped, and the
	 * link stays up. A missing "list" is passed on as null.
	 */
	private void handleReport(String line) {
		try {
			JSONObject report = new JSONObject(line);
			WindowsAudioApi audio = WindowsAudioApi.get();
			switch (report.optString("type")) {
			case "audioSourcesOut":
				audio.parseWindowsAudioSourcesOut(report.getJSONArray("sources").toString());
				break;
			case "audioSourcesIn":
				audio.parseWindowsAudioSourcesIn(report.getJSONArray("sources").toString());
				break;
			case "volume":
				audio.updateAudioVolumeBySourceId(report.getString("deviceId"), report.getDouble("vol"));
				break;
			case "defaultVolume":
				audio.updateDefaultAudioVolume(report.getInt("sourceType"), report.getDouble("vol"));
				break;
			case "mute":
				audio.updateAudioMuteStateBySourceId(report.getString("deviceId"), report.getBoolean("ismuted"));
				break;
			case "defaultMute":
				audio.updateDefaultAudioMuteState(report.getInt("sourceType"), report.getBoolean("ismuted"));
				break;
			case "procInfoList":
				PubSub.get().post(new ListOfProcInfoAvailableMsg(report.optJSONArray("list")));
				break;
			default:
				Logger.get().log(TAG, "Unknown report of the services program: " + report.optString("type"));
			}
		} catch (JSONException e) {
			Logger.get().logError(TAG, "Could not read the report of the services program: " + e.getMessage());
		}
	}

	private void send(JSONObject request) {
		// Read once into a local, so a reconnect that replaces or clears the writer cannot change
		// it between the null check and the write.
		PrintWriter out = writer;
		if (out == null) {
			Logger.get().log(TAG, "Not connected to the services program, not sent: " + request.optString("type"));
			return;
		}
		// Locked on the writer so that lines from several posting threads are never interleaved.
		synchronized (out) {
			out.println(request.toString());
		}
	}

	@Subscribe
	public void onRequestProcInfoListMsg(RequestProcInfoListMsg msg) {
		send(new JSONObject().put("type", "requestProcInfoList"));
	}

	@Subscribe
	public void onSetVolumeWindowsAudioSourceMsg(SetVolumeWindowsAudioSourceMsg msg) {
		// Requests carry vol on a 0-100 scale, unlike the 0-1 of reports. The message's value is
		// sent as is.
		send(new JSONObject().put("type", "setVolume").put("deviceId", msg.getSourceId()).put("sourceType", msg.getSourceType())
				.put("vol", msg.getVolume()));
	}

	@Subscribe
	public void onSetDefaultWindowsVolumeMsg(SetDefaultWindowsVolumeMsg msg) {
		send(new JSONObject().put("type", "setDefaultVolume").put("sourceType", msg.getSourceType()).put("vol", msg.getVolume()));
	}
}
