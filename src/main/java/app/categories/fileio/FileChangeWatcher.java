package app.categories.fileio;

import app.categories.fileio.events.OnFileChangesEvent;
import app.categories.fileio.msg.FileChangedMsg;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.section.events.GlobalEventManager;
import app.section.flows.FlowTemplate;
import app.utils.PubSub;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Watches the files named by the file change events (OnFileChangesEvent) of all pages and global
 * events, through the folders holding them, and posts a FileChangedMsg when one of them is created,
 * changed or deleted. The paths are read again, with state codes replaced, about every second, so
 * edited pages and changed values are followed.
 */
public class FileChangeWatcher extends Thread {

	private static final String TAG = "File watcher";

	/**
	 * Registered folders by path. A folder whose files are no longer wanted, or whose key became
	 * invalid, is cancelled and dropped on the next update.
	 */
	private final Map<Path, WatchKey> folders = new HashMap<>();
	/** The watched files by their absolute path, each with its path as the event names it. */
	private Map<Path, String> files = new HashMap<>();

	public FileChangeWatcher() {
		super("FileChangeWatcher");
		// A daemon thread, so it never keeps the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		WatchService watchService;
		try {
			watchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			Logger.get().logError(TAG, "Could not watch files: " + e.getMessage());
			return;
		}
		// Each pass rereads the wanted files first, so the one-second poll timeout also sets how
		// soon edited paths take effect.
		while (!isInterrupted()) {
			updateWatchedFiles(watchService);
			WatchKey key;
			try {
				key = watchService.poll(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				break;
			}
			// Timed out with no events: loop again to refresh the watched files.
			if (key == null) {
				continue;
			}
			Path folder = (Path) key.watchable();
			// A set, so several events for one file under one key, such as create then modify,
			// post a single message, in first-seen order.
			Set<Path> changed = new LinkedHashSet<>();
			for (WatchEvent<?> event : key.pollEvents()) {
				if (event.context() instanceof Path) {
					changed.add(folder.resolve((Path) event.context()));
				}
			}
			// Reset before posting so the key queues new events again. A key that fails to reset
			// is invalid and is dropped on the next update.
			key.reset();
			for (Path path : changed) {
				// Events name every entry in the folder; only wanted files post, with the path as
				// the event wrote it.
				String file = files.get(path);
				if (file != null) {
					PubSub.get().post(new FileChangedMsg(new File(file)));
				}
			}
		}
		try {
			watchService.close();
		} catch (IOException e) {
			Logger.get().logError(TAG, "Could not stop watching: " + e.getMessage());
		}
	}

	/**
	 * Reads the files to watch from the pages and global events, and watches the existing folders
	 * holding them.
	 */
	private void updateWatchedFiles(WatchService watchService) {
		Map<Path, String> wanted = new HashMap<>();
		for (TemplatePage page : PageManager.get().getPages()) {
			for (int x = 0; x < page.getColumns(); x++) {
				for (int y = 0; y < page.getRows(); y++) {
					addFiles(page.getTouchObject(x, y).getEvents(), wanted);
				}
			}
		}
		for (FlowTemplate entry : GlobalEventManager.get().getEvents()) {
			addFiles(entry.getFlow(), wanted);
		}

		Set<Path> wantedFolders = new LinkedHashSet<>();
		for (Path file : wanted.keySet()) {
			// A root path has no parent and is not watched.
			if (file.getParent() != null) {
				wantedFolders.add(file.getParent());
			}
		}
		// An invalid key is removed here and registered again below if its folder still exists.
		folders.entrySet().removeIf(folder -> {
			if (!wantedFolders.contains(folder.getKey()) || !folder.getValue().isValid()) {
				folder.getValue().cancel();
				return true;
			}
			return false;
		});
		for (Path folder : wantedFolders) {
			// A folder that does not exist yet is retried on every update, about once a second.
			if (!folders.containsKey(folder) && Files.isDirectory(folder)) {
				try {
					folders.put(folder, folder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE));
				} catch (IOException e) {
					Logger.get().logError(TAG, "Could not watch " + folder + ": " + e.getMessage());
				}
			}
		}
		files = wanted;
	}

	private static void addFiles(List<BaseAction> actions, Map<Path, String> wanted) {
		for (BaseAction action : actions) {
			if (action instanceof OnFileChangesEvent) {
				// State codes are replaced without local states, since no flow is running here.
				String path = StateStore.formatWithStateReplacement(((OnFileChangesEvent) action).getFilePath(), null);
				if (path == null || path.isBlank()) {
					continue;
				}
				try {
					// Keyed by the absolute, normalized path so it matches folder.resolve(name)
					// from the events. For example, "logs/../a.txt" becomes the working folder
					// plus "a.txt". Two spellings of one file keep the last one's text.
					wanted.put(Paths.get(path).toAbsolutePath().normalize(), path);
				} catch (InvalidPathException e) {
					// not a path: nothing to watch
				}
			}
		}
	}
}
