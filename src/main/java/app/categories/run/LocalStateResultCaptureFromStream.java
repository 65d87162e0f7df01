package app.categories.run;

import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the output of a script, writing each line to the log, and when the stream ends stores it
 * (lines joined with line breaks) in the script result local state.
 */
public class LocalStateResultCaptureFromStream extends Thread {

	/**
	 * Read to its end on this thread; whoever starts the process owns the stream and only hands it
	 * over here.
	 */
	private final InputStream stream;
	private final LocalStates localStates;

	public LocalStateResultCaptureFromStream(InputStream stream, LocalStates localStates) {
		this.stream = stream;
		this.localStates = localStates;
		// A daemon thread, so a script that keeps its output open cannot keep the program from
		// exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Logger.get().log("Batch Script", line);
				// Breaks go only between lines: "a" and "b" give "a\nb" with no trailing break,
				// and no output gives "".
				if (output.length() > 0) {
					output.append('\n');
				}
				output.append(line);
			}
		} catch (IOException e) {
			Logger.get().logError("Run", "Could not read the script output: " + e.getMessage());
		}
		// Also reached after a read error, so the lines read until then are still stored; with no
		// local states the output is only logged.
		if (localStates != null) {
			localStates.set(LocalStatesManager.LOCAL_STATE_MAC_SCRIPT_RESULT.code, output.toString());
		}
	}
}
