/*
 * Logger is a lazily created singleton. Each line gets a timestamp, a level and an optional tag,
 * and is then printed and appended to log.txt. Lines marked as plugin feedback are dropped unless
 * plugin logging has been turned on. Once turnOffLogging has run, every line is dropped.
 */
package app.core.logging;

import app.core.api.Api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes the log lines of the program to log.txt in the base data folder and to the standard output.
 */
public class Logger {

	private static Logger instance;

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private boolean loggingOn = true;
	private boolean logPluginFeedback = false;

	private Logger() {
	}

	/**
	 * @return the one logger of the program
	 */
	public static synchronized Logger get() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public void log(String message) {
		write("INFO", null, message);
	}

	public void log(String tag, String message) {
		write("INFO", tag, message);
	}

	/**
	 * @param isPluginFeedback lines of plugins are only written when plugin logging is on
	 */
	public void log(String tag, String message, boolean isPluginFeedback) {
		// Plugin logging starts off, so plugin lines are dropped until changePluginLogging(true)
		// or turnOnPluginLogging is called.
		if (isPluginFeedback && !logPluginFeedback) {
			return;
		}
		write("INFO", tag, message);
	}

	public void logError(String message) {
		write("ERROR", null, message);
	}

	public void logError(String tag, String message) {
		write("ERROR", tag, message);
	}

	public void changePluginLogging(boolean on) {
		logPluginFeedback = on;
	}

	public void turnOnPluginLogging() {
		logPluginFeedback = true;
	}

	public void turnOffLogging() {
		loggingOn = false;
	}

	public boolean isLoggingPluginFeedback() {
		return logPluginFeedback;
	}

	private synchronized void write(String level, String tag, String message) {
		if (!loggingOn) {
			return;
		}
		// For tag "Net" and message "up", the line reads "<time> INFO [Net] up". With a null tag
		// the bracketed part is left out.
		String line = LocalDateTime.now().format(TIME_FORMAT) + " " + level + " " + (tag == null ? "" : "[" + tag + "] ") + message;
		System.out.println(line);
		File dir = new File(Api.getBaseDataDir());
		// The folder is created if it is missing. The file is opened in append mode and closed
		// again for each line, and the synchronized method keeps concurrent lines from
		// interleaving.
		dir.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "log.txt"), true))) {
			out.println(line);
		} catch (IOException e) {
			// An IOException is reported on standard error rather than passed to the caller.
			System.err.println("Could not write the log file: " + e.getMessage());
		}
	}
}
