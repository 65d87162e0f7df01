/*
 * Holds registered groups of dynamic variables in a copy-on-write list on one lazily created
 * instance. It turns those groups, the local states, the user-defined values and the states known
 * to StateAwarenessManager into nested JavaFX menus. Most getMenu methods append at most one
 * top-level menu to the popup, built through addMenu or addValueItems, which filter with the
 * criteria and drop any menu left empty. createItem ties each item to the listener so a click
 * hands the chosen variable back. getMenuStates and getMenuPluginStates take states from
 * registered groups first and record their ids, so the same state from the known list is not shown
 * twice.
 */
package app.core.dynamicvar;

import app.core.states.LocalStatesManager;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;
import app.section.values.ValueManager;
import app.section.values.model.ValueStructureModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/**
 * Keeps the registered groups of dynamic variables and fills context menus from which the user
 * picks one (for IF statements and for inserting codes into text).
 */
public class DynamicVarManager {

	private static DynamicVarManager instance;

	private final CopyOnWriteArrayList<DynamicGroup> groups = new CopyOnWriteArrayList<>();

	private DynamicVarManager() {
	}

	public static DynamicVarManager get() {
		if (instance == null) {
			// The second check inside the lock stops a thread that waited here from creating
			// another instance after the first thread has set it.
			synchronized (DynamicVarManager.class) {
				if (instance == null) {
					instance = new DynamicVarManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Adds a group.
	 */
	public void register(DynamicGroup group) {
		// Names are not checked, so registering two groups with the same name gives two sub menus
		// with that title.
		groups.add(group);
	}

	/**
	 * Replaces the group with the same name, or adds it when there is none.
	 */
	public synchronized void registerOrUpdate(DynamicGroup group) {
		// Names match case-sensitively and only the first match is replaced; synchronized keeps
		// two updates from both missing a match and both adding.
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getName().equals(group.getName())) {
				groups.set(i, group);
				return;
			}
		}
		groups.add(group);
	}

	public ArrayList<DynamicGroup> getGroups() {
		// Returns a snapshot, so callers can change the list without touching the registered
		// groups.
		return new ArrayList<>(groups);
	}

	/**
	 * Adds an item for each given variable to the popup.
	 */
	public void getMenuCustom(ContextMenu popup, DynamicVar.TagOptionListener listener, DynamicVar... vars) {
		// The criteria are not applied here, so every given variable gets an item, including ones
		// without a code.
		for (DynamicVar var : vars) {
			popup.getItems().add(createItem(var, listener));
		}
	}

	/**
	 * Adds a menu with the local values and a menu with the user-defined values to the popup.
	 */
	public void getMenuLocalStatesAndValues(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
		getMenuLocalStates(criteria, popup, listener);
		getMenuValues(criteria, popup, listener);
	}

	/**
	 * Adds a menu with the local values to the popup.
	 */
	public void getMenuLocalStates(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
		ArrayList<DynamicVar> locals = new ArrayList<>();
		for (StateInfo info : LocalStatesManager.LOCAL_STATES) {
			locals.add(DynamicVar.fromStateObject(info));
		}
		addMenu(popup.getItems(), Messages.getString("LocalStates.local_values"), locals, criteria, listener);
	}

	/**
	 * Adds a menu with the user-defined values, in their folders, to the popup.
	 */
	public void getMenuValues(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
		Menu menu = new Menu(Messages.getString("ActionCat.states"));
		addValueItems(menu, ValueManager.get().getRoot(), criteria, listener);
		if (!menu.getItems().isEmpty()) {
			popup.getItems().add(menu);
		}
	}

	private void addValueItems(Menu menu, ValueStructureModel folder, DynamicVarCriteria criteria, DynamicVar.TagOptionListener listener) {
		// Each item's user data is cast to ValueStructureModel, so every entry from getMenus must
		// carry one.
		for (MenuItem item : folder.getMenus()) {
			ValueStructureModel model = (ValueStructureModel) item.getUserData();
			if (model.isFolder()) {
				Menu sub = new Menu(model.getName());
				addValueItems(sub, model, criteria, listener);
				// Folders whose values were all rejected, directly or in deeper folders, are
				// dropped, so empty folders never show.
				if (!sub.getItems().isEmpty()) {
					menu.getItems().add(sub);
				}
			} else if (model.getStateObject() != null) {
				DynamicVar var = DynamicVar.fromValue(model.getStateObject());
				if (criteria.accepts(var)) {
					menu.getItems().add(createItem(var, listener));
				}
			}
		}
	}

	/**
	 * Adds a menu with the states: a sub menu per registered group and per state group, plugin
	 * states and values left out.
	 */
	public void getMenuStates(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
		Menu menu = new Menu(Messages.getString("DynamicVar.menu_states"));
		HashSet<String> grouped = new HashSet<>();
		for (DynamicGroup group : groups) {
			ArrayList<DynamicVar> vars = new ArrayList<>();
			for (DynamicVar var : group.getVars()) {
				if (var.getSource() == DynamicVar.SOURCE_STATE && var.getPluginName().isEmpty()) {
					vars.add(var);
					// Recorded so the same state is not listed again under its state group below.
					grouped.add(var.getStateId());
				}
			}
			addMenu(menu.getItems(), group.getName(), vars, criteria, listener);
		}
		HashSet<String> valueIds = new HashSet<>(StateAwarenessManager.getCustomStateIds());
		Map<String, ArrayList<DynamicVar>> byGroup = new LinkedHashMap<>();
		for (StateInfo info : getKnownStates()) {
			// Plugin states go to getMenuPluginStates, and custom value ids are already offered by
			// getMenuValues.
			if (!info.pluginName.isEmpty() || grouped.contains(info.id) || valueIds.contains(info.id)) {
				continue;
			}
			String groupName = info.group == null || info.group.isEmpty() ? Messages.getString("DynamicVar.menu_general") : info.group;
			byGroup.computeIfAbsent(groupName, k -> new ArrayList<>()).add(DynamicVar.fromStateObject(info));
		}
		// LinkedHashMap keeps first-seen order, and states come sorted by name, so sub menus
		// follow their alphabetically first state: with Alpha in group Z and Beta in group A, Z
		// comes before A.
		for (Map.Entry<String, ArrayList<DynamicVar>> entry : byGroup.entrySet()) {
			addMenu(menu.getItems(), entry.getKey(), entry.getValue(), criteria, listener);
		}
		if (!menu.getItems().isEmpty()) {
			popup.getItems().add(menu);
		}
	}

	/**
	 * Adds a menu with the plugin states, a sub menu per plugin.
	 */
	public void getMenuPluginStates(DynamicVarCriteria criteria, ContextMenu popup, DynamicVar.TagOptionListener listener) {
		Menu menu = new Menu(Messages.getString("DynamicVar.menu_plugin_states"));
		Map<String, ArrayList<DynamicVar>> byPlugin = new LinkedHashMap<>();
		HashSet<String> added = new HashSet<>();
		for (DynamicGroup group : groups) {
			for (DynamicVar var : group.getVars()) {
				// added.add returns false for an id already seen, so the first plugin variable
				// with a given state id wins and later ones are skipped.
				if (!var.getPluginName().isEmpty() && added.add(var.getStateId())) {
					byPlugin.computeIfAbsent(var.getPluginName(), k -> new ArrayList<>()).add(var);
				}
			}
		}
		for (StateInfo info : getKnownStates()) {
			// Known states with an id already taken from a registered group are skipped, so the
			// group's variable is kept.
			if (!info.pluginName.isEmpty() && added.add(info.id)) {
				byPlugin.computeIfAbsent(info.pluginName, k -> new ArrayList<>()).add(DynamicVar.fromStateObject(info));
			}
		}
		for (Map.Entry<String, ArrayList<DynamicVar>> entry : byPlugin.entrySet()) {
			addMenu(menu.getItems(), entry.getKey(), entry.getValue(), criteria, listener);
		}
		if (!menu.getItems().isEmpty()) {
			popup.getItems().add(menu);
		}
	}

	/**
	 * @return the registered states that have a name, sorted by name
	 */
	private ArrayList<StateInfo> getKnownStates() {
		ArrayList<StateInfo> result = new ArrayList<>();
		ArrayList<StateAwareness<?>> states = StateAwarenessManager.getInstance().getStates();
		if (states == null) {
			return result;
		}
		for (StateAwareness<?> state : states) {
			StateInfo info = state.getStateInfo();
			// States with no pretty name or marked unknown are left out, since they could not be
			// shown by name.
			if (info != null && info.prettyName != null && !info.isUnknownState()) {
				result.add(info);
			}
		}
		// Case-insensitive, so "alpha" and "Beta" sort as a, B rather than uppercase first.
		result.sort(Comparator.comparing(info -> info.prettyName, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	private void addMenu(Collection<MenuItem> target, String title, ArrayList<DynamicVar> vars, DynamicVarCriteria criteria, DynamicVar.TagOptionListener listener) {
		Menu menu = new Menu(title);
		for (DynamicVar var : vars) {
			if (criteria.accepts(var)) {
				menu.getItems().add(createItem(var, listener));
			}
		}
		// Empty menus are dropped, so with INSERTABLE a group whose variables all lack a code
		// disappears entirely.
		if (!menu.getItems().isEmpty()) {
			target.add(menu);
		}
	}

	private MenuItem createItem(DynamicVar var, DynamicVar.TagOptionListener listener) {
		MenuItem item = new MenuItem(var.getName());
		// Without this JavaFX would treat an underscore in a variable name as a mnemonic marker
		// and hide it.
		item.setMnemonicParsing(false);
		item.setOnAction(event -> listener.onClickedOption(var));
		return item;
	}
}
