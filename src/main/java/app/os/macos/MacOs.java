package app.os.macos;

import app.core.logging.Logger;
import app.utils.OSUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge to macOS: runs AppleScript commands, one after the other. Does nothing on other systems.
 */
public class MacOs {

	private static MacOs instance;

	private final ExecutorService commandRunner = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "MacOs");
		thread.setDaemon(true);
		return thread;
	});

	private MacOs() {
	}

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
			return;
		}
		commandRunner.execute(() -> {
			try {
				Process process = new ProcessBuilder("osascript", "-e", command).redirectErrorStream(true).start();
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
	 * Loads the voices of the system's speech synthesis.
	 */
	public void loadVoices() {
		if (!OSUtils.isMacOs()) {
			return;
		}
		// TODO(media): read the voices ("say -v ?") for the speech actions.
	}
}
