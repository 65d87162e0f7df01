package app.sdk;

import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.utils.StateUtils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin system. A plugin is a folder in the plugins folder of the data folder with a
 * description file, plugin.json:
 *
 * <pre>
 * { "id": "...", "name": "...", "run": ["program", "argument", ...],
 *   "states":  [ { "id", "name", "default", "choices": [...] } ],
 *   "actions": [ { "id", "name", "prefix", "cmd", "format", "description",
 *                  "data": [ { "id", "default", "choices": [...] } ] } ],
 *   "events":  [ { "id", "name", "format", "valueType", "state", "choices": [...] } ] }
 * </pre>
 *
 * A plugin with "run" is started in its folder and talks with this program in lines of JSON. It
 * receives {"type":"action","pluginId","actionId","cmd","data":{field id: value}},
 * {"type":"visuals","page","x","y"} and {"type":"close"}; it sends {"type":"state","id","value"}
 * to change a state and {"type":"buttonTitle","page","x","y","text"} to change a button's title.
 * Every other line it writes goes to the log while plugin feedback is logged. No plugin is
 * installed until one is imported.
 */
public class Sdk {

	/** Name of the description file in a plugin folder. */
	public static final String DESCRIPTION_FILE = "plugin.json";

	/** Category ids of plugins start here, after the ids of the built-in categories. */
	private static final int FIRST_CATEGORY_ID = 1000;

	private static Sdk instance;

	/**
	 * Reader threads and the import thread walk this list while plugins are added and removed;
	 * each loop sees a snapshot, so removing during a loop is allowed.
	 */
	private final List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();

	/**
	 * Told which plugin state the user chose in a plugin menu.
	 */
	public interface OnPluginMenuItemSelectionListener {
		void onSelected(String id);
	}

	/**
	 * An installed plugin: its folder, its description and, while it runs, its process.
	 */
	public static class Plugin {
		private final File folder;
		private final JSONObject description;
		private Process process;
		private Writer input;

		Plugin(File folder, JSONObject description) {
			this.folder = folder;
			this.description = description;
		}

		public String getId() {
			// Without an "id" the folder name serves as the id.
			return description.optString("id", folder.getName());
		}

		public String getName() {
			return description.optString("name", getId());
		}

		private JSONArray list(String key) {
			JSONArray array = description.optJSONArray(key);
			// A missing list counts as empty, so callers never see null.
			return array == null ? new JSONArray() : array;
		}
	}

	private Sdk() {
	}

	/**
	 * The plugin system; the first call reads the installed plugins and starts them.
	 */
	public static synchronized Sdk get() {
		if (instance == null) {
			instance = new Sdk();
			// listFiles gives null when the plugins folder is missing or unreadable, and then no
			// plugin is loaded.
			File[] folders = getPluginsDir().listFiles(File::isDirectory);
			if (folders != null) {
				for (File folder : folders) {
					instance.load(folder);
				}
			}
		}
		return instance;
	}

	/** The folder the plugins are unpacked into. */
	public static File getPluginsDir() {
		return new File(Api.getBaseDataDir(), "plugins");
	}

	/**
	 * The installed plugins (Plugin objects).
	 */
	public List<Object> getPlugins() {
		return new ArrayList<Object>(plugins);
	}

	/**
	 * Unpacks a plugin file (a zip archive with plugin.json at its top) into a folder of the
	 * plugins folder named after the file, replacing an earlier version, then reads and starts the
	 * plugin.
	 *
	 * @return the plugin, or null when the file holds no readable plugin
	 */
	public Plugin installPlugin(File pluginFile) throws IOException {
		// Only the last extension is dropped, e.g. "clock.v2.zip" becomes "clock.v2"; a name
		// without a dot stays as it is.
		String name = pluginFile.getName().replaceFirst("\\.[^.]*$", "");
		Path target = getPluginsDir().toPath().resolve(name).normalize();
		// unpacked next to the plugins folder, so the finished folder can be moved in at once
		Files.createDirectories(target.getParent());
		// Keeping the temporary folder on the same file store lets Files.move rename the filled
		// folder; across stores, moving a non-empty folder throws.
		Path unpacked = Files.createTempDirectory(target.getParent().getParent(), "plugin-import");
		try {
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(pluginFile.toPath()))) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					Path path = unpacked.resolve(entry.getName()).normalize();
					// After normalizing, an entry such as "../x" lies outside the temporary folder
					// and ends the import before anything is written there.
					if (!path.startsWith(unpacked)) {
						throw new IOException("The plugin file holds a path outside its folder: " + entry.getName());
					}
					if (entry.isDirectory()) {
						Files.createDirectories(path);
					} else {
						Files.createDirectories(path.getParent());
						// Copies only the current entry; a repeated entry name overwrites the
						// earlier file.
						Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			// The description must sit at the top of the archive, not in a subfolder; the finally
			// block removes what was unpacked.
			if (!Files.isRegularFile(unpacked.resolve(DESCRIPTION_FILE))) {
				Logger.get().logError("Plugins", pluginFile.getName() + " holds no " + DESCRIPTION_FILE);
				return null;
			}
			// The old process is stopped before its folder is deleted, so it is not left running
			// from deleted files.
			for (Plugin old : plugins) {
				if (old.folder.toPath().normalize().equals(target)) {
					stop(old);
					plugins.remove(old);
				}
			}
			// Files.move throws when the target exists, so the old folder goes first.
			deleteFolder(target);
			Files.move(unpacked, target);
		} finally {
			// After a successful move the temporary folder no longer exists and nothing is
			// deleted; after a failure the partial files go.
			deleteFolder(unpacked);
		}
		// Null when the unpacked description cannot be read.
		return load(target.toFile());
	}

	private static void deleteFolder(Path folder) throws IOException {
		if (Files.exists(folder)) {
			try (Stream<Path> paths = Files.walk(folder)) {
				// Reverse order deletes the files in a folder before the folder itself, which must
				// be empty to be deleted.
				for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(path);
				}
			}
		}
	}

	/**
	 * Reads the plugin in the folder, registers its states and starts it.
	 */
	private Plugin load(File folder) {
		Plugin plugin;
		try {
			plugin = new Plugin(folder, new JSONObject(Files.readString(new File(folder, DESCRIPTION_FILE).toPath())));
			// Every state, action and event must be an object with a string id. getString throws
			// otherwise, so a bad plugin is rejected before any of its states is registered.
			for (String key : new String[] { "states", "actions", "events" }) {
				for (int i = 0; i < plugin.list(key).length(); i++) {
					plugin.list(key).getJSONObject(i).getString("id");
				}
			}
		} catch (IOException | JSONException e) {
			Logger.get().logError("Plugins", "Cannot read the plugin in " + folder + ": " + e.getMessage());
			return null;
		}
		JSONArray states = plugin.list("states");
		for (int i = 0; i < states.length(); i++) {
			JSONObject state = states.getJSONObject(i);
			ArrayList<String> choices = strings(state.optJSONArray("choices"));
			// A state with choices is registered with them; without choices it takes any value.
			StateInfo info = choices.isEmpty() ? new StateInfo(state.getString("id"), state.optString("name"))
					: new StateInfo(state.getString("id"), state.optString("name"), choices);
			// A state id "volume" gives the code "${volume}".
			info.code = "${" + info.id + "}";
			info.pluginName = plugin.getName();
			StateAwarenessManager.getInstance().registerState(info, state.optString("default"));
		}
		// The plugin is listed even when it has no "run" or fails to start.
		plugins.add(plugin);
		Logger.get().log("Plugins", "Loaded plugin " + plugin.getId() + " from " + folder);
		start(plugin);
		return plugin;
	}

	private void start(Plugin plugin) {
		JSONArray run = plugin.description.optJSONArray("run");
		if (run == null || run.isEmpty()) {
			return;
		}
		try {
			// stderr is merged into stdout, so the single reader drains both and every line
			// reaches handleLine.
			plugin.process = new ProcessBuilder(strings(run)).directory(plugin.folder).redirectErrorStream(true)
					.start();
			plugin.input = new OutputStreamWriter(plugin.process.getOutputStream(), StandardCharsets.UTF_8);
			InputStream output = plugin.process.getInputStream();
			Thread reader = new Thread(() -> readOutput(plugin, output), "Plugin " + plugin.getId());
			// A daemon thread does not keep the program alive after the plugin hangs.
			reader.setDaemon(true);
			reader.start();
			Logger.get().log("Plugins", "Started plugin " + plugin.getId());
		} catch (IOException e) {
			Logger.get().logError("Plugins", "Cannot start plugin " + plugin.getId() + ": " + e.getMessage());
		}
	}

	private void readOutput(Plugin plugin, InputStream output) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(output, StandardCharsets.UTF_8))) {
			// readLine returns null once the plugin closes its output, usually when it ends.
			for (String line; (line = reader.readLine()) != null;) {
				handleLine(plugin, line);
			}
		} catch (IOException e) {
			// the plugin ended
		}
		Logger.get().log("Plugins", "Plugin " + plugin.getId() + " stopped");
	}

	private void handleLine(Plugin plugin, String line) {
		JSONObject message;
		try {
			message = new JSONObject(line);
		} catch (JSONException e) {
			if (Logger.get().isLoggingPluginFeedback()) {
				Logger.get().log("Plugins", plugin.getId() + ": " + line);
			}
			return;
		}
		String type = message.optString("type");
		if (type.equals("state")) {
			// Missing fields read as "", and a missing x or y reads as 0.
			StateAwarenessManager.getInstance().updatePluginState(message.optString("id"), message.optString("value"));
		} else if (type.equals("buttonTitle")) {
			StateUtils.doChangeButtonTextWith(message.optString("page"),
					new GridLocation(message.optInt("x"), message.optInt("y")), message.optString("text"));
		} else {
			Logger.get().log("Plugins", plugin.getId() + " sent an unknown message: " + line);
		}
	}

	/**
	 * Sends one line to the plugin with this id.
	 *
	 * @return false when the plugin is not running
	 */
	boolean send(String pluginId, JSONObject message) {
		for (Plugin plugin : plugins) {
			// Plugins may share an id; the first one that is running gets the line.
			if (plugin.getId().equals(pluginId) && send(plugin, message)) {
				return true;
			}
		}
		Logger.get().log("Plugins", "Plugin " + pluginId + " is not running, cannot send " + message.optString("type"));
		return false;
	}

	private static boolean send(Plugin plugin, JSONObject message) {
		// Locking on the plugin keeps lines from different threads whole and stops stop() from
		// closing the writer mid-write.
		synchronized (plugin) {
			if (plugin.process == null || !plugin.process.isAlive()) {
				return false;
			}
			try {
				// JSONObject.toString puts no line breaks in the text, so one message is always
				// one line.
				plugin.input.write(message.toString() + "\n");
				plugin.input.flush();
				return true;
			} catch (IOException e) {
				Logger.get().logError("Plugins", "Cannot send to plugin " + plugin.getId() + ": " + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Asks every running plugin for new visuals of the button at the location on the page.
	 */
	void requestVisuals(String pageName, GridLocation location) {
		JSONObject message = new JSONObject().put("type", "visuals").put("page", pageName);
		if (location != null) {
			message.put("x", location.x).put("y", location.y);
		}
		for (Plugin plugin : plugins) {
			// Plugins that are not running are skipped without a log entry.
			send(plugin, message);
		}
	}

	/**
	 * True when a plugin changed its states or settings since the dynamic values were updated.
	 * Plugin states are registered with StateAwarenessManager when the plugin is read, where the
	 * dynamic values are taken from, so this is never the case.
	 */
	public boolean hasDirtyPlugin() {
		return false;
	}

	/**
	 * Updates the dynamic values that plugins offer to flows; see hasDirtyPlugin.
	 */
	public void updateDynamicVars() {
	}

	/**
	 * The readable name of a plugin state; the id itself when no plugin knows it.
	 */
	public String getPrettyNameFromStateId(String stateId) {
		for (Plugin plugin : plugins) {
			JSONArray states = plugin.list("states");
			for (int i = 0; i < states.length(); i++) {
				if (states.getJSONObject(i).optString("id").equals(stateId)) {
					return plugin.getName() + ": " + states.getJSONObject(i).optString("name", stateId);
				}
			}
		}
		// A null id gives "".
		return stateId == null ? "" : stateId;
	}

	/**
	 * A menu per plugin with its states; choosing one tells the listener its id.
	 */
	public ArrayList<MenuItem> getMenusForStatesPerPlugin(OnPluginMenuItemSelectionListener listener) {
		ArrayList<MenuItem> menus = new ArrayList<MenuItem>();
		for (Plugin plugin : plugins) {
			Menu menu = new Menu(plugin.getName());
			JSONArray states = plugin.list("states");
			for (int i = 0; i < states.length(); i++) {
				// getString cannot fail here because load accepted only entries with string ids.
				String id = states.getJSONObject(i).getString("id");
				MenuItem item = new MenuItem(states.getJSONObject(i).optString("name", id));
				item.setOnAction(event -> listener.onSelected(id));
				menu.getItems().add(item);
			}
			// Plugins without states get no menu.
			if (!menu.getItems().isEmpty()) {
				menus.add(menu);
			}
		}
		return menus;
	}

	/**
	 * Adds a category per plugin to the action tree: its actions in every context but the hold
	 * list (2), its events in the event context (1). The entries carry the arguments the button
	 * editor hands to PluginAction and PluginEvent.
	 */
	public void loadCategories(Stage parentStage, TreeItem<ActionInfo> rootNode, boolean isSearching, int context) {
		for (int p = 0; p < plugins.size(); p++) {
			Plugin plugin = plugins.get(p);
			// The id follows the plugin's position in the list, e.g. the third plugin gets 1002,
			// so ids shift when a plugin is removed.
			int category = FIRST_CATEGORY_ID + p;
			TreeItem<ActionInfo> node = new TreeItem<ActionInfo>(new ActionInfo(plugin.getName(), category, ""));
			// In context 2 no actions are offered.
			JSONArray actions = context == 2 ? new JSONArray() : plugin.list("actions");
			for (int i = 0; i < actions.length(); i++) {
				JSONObject action = actions.getJSONObject(i);
				ArrayList<Object> fields = new ArrayList<Object>();
				ArrayList<Object> values = new ArrayList<Object>();
				JSONArray data = action.optJSONArray("data");
				for (int j = 0; data != null && j < data.length(); j++) {
					fields.add(data.getJSONObject(j));
					values.add(data.getJSONObject(j).optString("default"));
				}
				// The arguments are positional and must stay in step with what the button editor
				// hands to PluginAction.
				Object[] args = { action.getString("id"), plugin.getId(), action.optString("name"),
						action.optString("prefix", plugin.getName()), action.optInt("type"), action.optString("cmd"),
						color(action.optString("color")), color(action.optString("colorDark")),
						action.optInt("executionType"), false, action.optString("format"), fields, values,
						action.optString("description") };
				node.getChildren().add(new TreeItem<ActionInfo>(
						new ActionInfo(action.optString("name"), category, PluginAction.class, args, false)));
			}
			JSONArray events = context == 1 ? plugin.list("events") : new JSONArray();
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i);
				// Positional as well; the order must match what the button editor hands to
				// PluginEvent.
				Object[] args = { event.getString("id"), event.optString("name"), event.optInt("type"),
						event.optString("format"), event.optString("valueType"), strings(event.optJSONArray("choices")),
						event.optString("state") };
				node.getChildren().add(new TreeItem<ActionInfo>(
						new ActionInfo(event.optString("name"), category, PluginEvent.class, args, true)));
			}
			// A plugin with nothing to offer in this context gets no category.
			if (!node.getChildren().isEmpty()) {
				node.setExpanded(isSearching);
				rootNode.getChildren().add(node);
			}
		}
	}

	private static Color color(String hex) {
		try {
			// Accepts text such as "#ff8800" or "0xff8800"; empty or unreadable text gives null.
			return hex.isEmpty() ? null : Color.decode(hex);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static ArrayList<String> strings(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * Asks every running plugin to stop.
	 */
	public void stopAllPlugins() {
		for (Plugin plugin : plugins) {
			// This only asks; a plugin that does not stop is ended by killAll.
			if (send(plugin, new JSONObject().put("type", "close"))) {
				Logger.get().log("Plugins", "Stopping plugin " + plugin.getId());
			}
		}
	}

	/**
	 * Ends the processes of plugins that did not stop within a second.
	 */
	public void killAll() {
		for (Plugin plugin : plugins) {
			stop(plugin);
		}
	}

	private static void stop(Plugin plugin) {
		synchronized (plugin) {
			if (plugin.process == null) {
				return;
			}
			try {
				// Closing its input gives the plugin end of input, then it has one second to exit
				// before it is ended by force.
				plugin.input.close();
				if (!plugin.process.waitFor(1, TimeUnit.SECONDS)) {
					plugin.process.destroyForcibly();
				}
			} catch (IOException | InterruptedException e) {
				plugin.process.destroyForcibly();
			}
			// Clearing the process makes a second stop do nothing and makes send report the plugin
			// as not running.
			plugin.process = null;
		}
	}
}
