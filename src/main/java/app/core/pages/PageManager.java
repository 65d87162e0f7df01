package app.core.pages;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.utils.StateStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Keeps all pages. Each page is a JSON file in the pages folder; its path is the file path relative
 * to that folder without ".json", with "/" as separator. The main page (Api.BASE_TEMPLATE_PATH) is
 * created when it does not exist.
 */
public class PageManager {

	private static final String TAG = "Pages";
	private static final String EXTENSION = ".json";

	private static PageManager instance;

	/**
	 * Keyed by page path, so saving a page under a path that is already present replaces the
	 * earlier page.
	 */
	private final Map<String, TemplatePage> pages = new ConcurrentHashMap<>();

	private PageManager() {
		loadPages();
	}

	/**
	 * @return the page manager; the first call reads all pages from disk
	 */
	public static synchronized PageManager get() {
		if (instance == null) {
			instance = new PageManager();
		}
		return instance;
	}

	private void loadPages() {
		Path dir = Paths.get(Api.getPagesDir());
		if (Files.isDirectory(dir)) {
			// Files.walk also enters subfolders, so a page in a subfolder gets a path containing
			// "/". The stream holds open directory handles and must be closed.
			try (Stream<Path> files = Files.walk(dir)) {
				files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(EXTENSION))
						.forEach(p -> loadPage(dir, p));
			} catch (IOException e) {
				Logger.get().logError(TAG, "Could not read the pages folder: " + e.getMessage());
			}
		}
		// This runs after all files are read, so an existing main page file is never overwritten.
		// It also runs when the folder is missing, which leaves at least one page.
		if (!pages.containsKey(Api.BASE_TEMPLATE_PATH)) {
			savePage(new TemplatePage(Api.BASE_TEMPLATE_PATH, Api.BASE_TEMPLATE_PATH));
		}
		Logger.get().log(TAG, pages.size() + " page(s) loaded");
	}

	private void loadPage(Path dir, Path file) {
		// Example: <pages>/games/menu.json gives "games/menu.json" and then the path "games/menu".
		// Backslashes on Windows become "/" here.
		String relative = dir.relativize(file).toString().replace(File.separatorChar, '/');
		String path = relative.substring(0, relative.length() - EXTENSION.length());
		try {
			String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			// A file that cannot be read or parsed is logged and skipped, and the other pages
			// still load.
			pages.put(path, TemplatePage.fromJson(path, new JSONObject(content)));
		} catch (Exception e) {
			Logger.get().logError(TAG, "Could not read page " + path + ": " + e.getMessage());
		}
	}

	/**
	 * Stores the page in its file and keeps it as the current version of that path.
	 */
	public void savePage(TemplatePage page) {
		// The map is updated before the write, so a failed write still keeps the page for this
		// run.
		pages.put(page.getPath(), page);
		File file = new File(Api.getPagesDir(), page.getPath().replace('/', File.separatorChar) + EXTENSION);
		try {
			// Creates the subfolders that a path such as "games/menu" needs.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), page.toStorageJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Logger.get().logError(TAG, "Could not save page " + page.getPath() + ": " + e.getMessage());
		}
	}

	/**
	 * @param pathOrTitle the path of the page, or its title
	 * @return the page with this path, else the first page with this title, or null when there is none
	 */
	public TemplatePage getPage(String pathOrTitle) {
		if (pathOrTitle == null) {
			return null;
		}
		// An exact path match is tried before any title.
		TemplatePage page = pages.get(pathOrTitle);
		if (page != null) {
			return page;
		}
		for (TemplatePage candidate : pages.values()) {
			if (pathOrTitle.equals(candidate.getTitle())) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * @return all pages
	 */
	public ArrayList<TemplatePage> getPages() {
		return new ArrayList<>(pages.values());
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * @return the title of the page with this path, or the last part of the path when there is no
	 *         such page
	 */
	public String getPageNameFromPath(String path) {
		TemplatePage page = getPage(path);
		if (page != null) {
			return page.getTitle();
		}
		if (path == null) {
			return "";
		}
		// Example: "games/sub/menu" gives "menu".
		return path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
	}

	/**
	 * Sets the on/off state of the button with this id.
	 *
	 * @param pageTitle the title of the page holding the button, or "" to look on every page
	 */
	public void setStateButtonByPageTitle(String pageTitle, String buttonId, boolean state) {
		if (buttonId == null) {
			return;
		}
		for (TemplatePage page : pages.values()) {
			// A null or empty title matches every page.
			if (pageTitle != null && !pageTitle.isEmpty() && !pageTitle.equals(page.getTitle())) {
				continue;
			}
			for (int x = 0; x < page.getColumns(); x++) {
				for (int y = 0; y < page.getRows(); y++) {
					if (buttonId.equals(page.getTouchObject(x, y).getId())) {
						// The state is stored under the page title and grid location, so every
						// matching cell gets it.
						StateStore.getInstance().setBoolState(page.getTitle(), new GridLocation(x, y), state);
					}
				}
			}
		}
	}

	/**
	 * @return true when an action with this connector id is on any page
	 */
	public boolean hasConnectorWithId(String connectorId) {
		if (connectorId == null) {
			return false;
		}
		for (TemplatePage page : pages.values()) {
			for (int x = 0; x < page.getColumns(); x++) {
				for (int y = 0; y < page.getRows(); y++) {
					TouchObject obj = page.getTouchObject(x, y);
					for (BaseAction action : obj.getConnectors()) {
						// Returns at the first match.
						if (connectorId.equals(action.getConnectorId())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
