package app.sdk;

import app.core.api.actions.ActionInfo;
import app.core.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

/**
 * The plugin system: plugins add action categories, actions, events and states. No plugins are
 * loaded yet, so the lists below are empty.
 */
public class Sdk {

	private static final Sdk INSTANCE = new Sdk();

	private final List<Object> plugins = new ArrayList<Object>();

	/**
	 * Told which plugin state the user chose in a plugin menu.
	 */
	public interface OnPluginMenuItemSelectionListener {
		void onSelected(String id);
	}

	private Sdk() {
	}

	public static Sdk get() {
		return INSTANCE;
	}

	/**
	 * The loaded plugins (none yet).
	 */
	public List<Object> getPlugins() {
		// TODO(integrations): read the installed plugins and start them.
		return plugins;
	}

	/**
	 * True when a plugin changed its states or settings since the dynamic values were updated.
	 */
	public boolean hasDirtyPlugin() {
		return false;
	}

	/**
	 * Updates the dynamic values that plugins offer to flows.
	 */
	public void updateDynamicVars() {
		// TODO(integrations): register the states of every plugin with DynamicVarManager.
	}

	/**
	 * The readable name of a plugin state; the id itself when no plugin knows it.
	 */
	public String getPrettyNameFromStateId(String stateId) {
		return stateId == null ? "" : stateId;
	}

	/**
	 * Menu items with the states of every plugin; choosing one tells the listener its id.
	 */
	public ArrayList<MenuItem> getMenusForStatesPerPlugin(OnPluginMenuItemSelectionListener listener) {
		return new ArrayList<MenuItem>();
	}

	/**
	 * Adds the action categories of the plugins to the action tree.
	 */
	public void loadCategories(Stage parentStage, TreeItem<ActionInfo> rootNode, boolean isSearching, int context) {
		// TODO(integrations): add a category per plugin with its actions and events.
	}

	/**
	 * Asks every plugin to stop.
	 */
	public void stopAllPlugins() {
		if (!plugins.isEmpty()) {
			Logger.get().log("Plugins", "Stopping plugins");
		}
	}

	/**
	 * Ends the processes of plugins that did not stop.
	 */
	public void killAll() {
		plugins.clear();
	}
}
