package app.os.macos;

import app.core.logging.Logger;
import app.utils.OSUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge to macOS: runs AppleScript commands and reads the voices, one after the other. On other
 * systems it logs and does nothing.
 */
public class MacOs {

	private static MacOs instance;

	private final ExecutorService commandRunner = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "MacOs");
		thread.setDaemon(true);
		return thread;
	});

	private volatile ArrayList<String> voices = new ArrayList<String>();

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
			Logger.get().log("MacOs", "Volume commands run on macOS only, not run: " + command);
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
	 * Loads the names of the voices of the system's speech synthesis ("say -v ?"), in the
	 * background.
	 */
	public void loadVoices() {
		if (!OSUtils.isMacOs()) {
			Logger.get().log("MacOs", "Voices are loaded on macOS only");
			return;
		}
		commandRunner.execute(() -> {
			try {
				Process process = new ProcessBuilder("say", "-v", "?").redirectErrorStream(true).start();
				ArrayList<String> names = new ArrayList<String>();
				for (String line : new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
					// each line: name, language code, "# sample text"
					String[] parts = line.split("\\s{2,}|\\s+(?=[a-z]{2}[_-][A-Z]{2}\\s)", 2);
					if (!parts[0].isBlank()) {
						names.add(parts[0].trim());
					}
				}
				process.waitFor();
				voices = names;
				Logger.get().log("MacOs", "Loaded " + names.size() + " voices");
			} catch (Exception e) {
				Logger.get().logError("MacOs", "Could not load the voices: " + e.getMessage());
			}
		});
	}
}
