package app.os.macos;

import app.core.logging.Logger;
import app.utils.OSUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge to macOS: runs AppleScript commands, one after the other. On other systems it logs and
 * does nothing.
 */
public class MacOs {

	private static MacOs instance;

	/**
	 * A single daemon thread runs commands one at a time in the order given and does not keep the
	 * JVM alive at exit.
	 */
	private final ExecutorService commandRunner = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "MacOs");
		thread.setDaemon(true);
		return thread;
	});

	private MacOs() {
	}

	/**
	 * Synchronized so that two first callers cannot create two instances, each with its own runner
	 * thread.
	 */
	public static synchronized MacOs get() {
		if (instance == null) {
			instance = new MacOs();
		}
		return instance;
	}

	/**
	 * Runs an AppleScript volume command (for example "set volume input volume 50").
	 */
	public void addVolumeCommand(String command) {
		if (!OSUtils.isMacOs()) {
			Logger.get().log("MacOs", "Volume commands run on macOS only, not run: " + command);
			return;
		}
		commandRunner.execute(() -> {
			try {
				// The command is passed as one argument after -e, not through a shell.
				Process process = new ProcessBuilder("osascript", "-e", command).redirectErrorStream(true).start();
				// Errors are merged into the output, which is read to the end so a full pipe
				// cannot block osascript before waitFor.
				process.getInputStream().readAllBytes();
				int exitCode = process.waitFor();
				if (exitCode != 0) {
					Logger.get().logError("MacOs", "Volume command failed (" + exitCode + "): " + command);
				}
			} catch (Exception e) {
				Logger.get().logError("MacOs", "Could not run volume command: " + e.getMessage());
			}
		});
	}

	/**
	 * Called at start on macOS. Nothing reads the voices of the system's speech synthesis, so none
	 * are loaded; off macOS the call is logged.
	 */
	public void loadVoices() {
		if (!OSUtils.isMacOs()) {
			Logger.get().log("MacOs", "Voices are loaded on macOS only");
		}
	}
}
