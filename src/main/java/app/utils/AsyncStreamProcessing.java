package app.utils;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Drains an output stream of a started process on its own thread and writes each line to the log,
 * as an error when the type is "ERROR".
 */
public class AsyncStreamProcessing extends Thread {

	private final InputStream stream;
	private final String type;
	private final String tag;

	/**
	 * @param stream the stream to read
	 * @param type   "LOG" or "ERROR"
	 * @param tag    the log tag
	 */
	public AsyncStreamProcessing(InputStream stream, String type, String tag) {
		this.stream = stream;
		this.type = type;
		this.tag = tag;
		// Daemon, so a process that never closes its stream cannot keep the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		// Reading ends when the process closes the stream; the try closes the reader and the
		// stream with it.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Compared ignoring case; any type other than "ERROR" is logged as plain output.
				if ("ERROR".equalsIgnoreCase(type)) {
					Logger.get().logError(tag, line);
				} else {
					Logger.get().log(tag, line);
				}
			}
		} catch (IOException e) {
			Logger.get().logError(tag, "Could not read the process output: " + e.getMessage());
		}
	}
}
