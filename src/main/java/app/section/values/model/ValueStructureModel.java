package app.section.values.model;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.objects.IntStringPair;

import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of the values tree: either a folder with children or a leaf holding one Value. Paths
 * are folder names joined by "/", without a leading slash; folder names match ignoring case.
 */
public class ValueStructureModel implements Comparable<ValueStructureModel> {

	private static final String KEY_NAME = "name";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_CHILDREN = "children";
	private static final String KEY_VALUE = "value";

	private String name = "";
	private boolean folder = false;
	private ArrayList<ValueStructureModel> children = null;
	private Value stateObject = null;

	/**
	 * Creates the root folder, or an empty node to fill with the setters.
	 */
	public ValueStructureModel() {
		// Every node starts as a folder with an empty child list. setStateObject or
		// loadFromJsonObject may turn it into a leaf afterwards.
		folder = true;
		children = new ArrayList<>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
		// Setting folder to false keeps any existing child list.
		if (folder && children == null) {
			children = new ArrayList<>();
		}
	}

	/**
	 * @return the children, null for a value
	 */
	public ArrayList<ValueStructureModel> getChildren() {
		return children;
	}

	public Value getStateObject() {
		return stateObject;
	}

	/**
	 * Makes this node a value leaf holding the given value.
	 */
	public void setStateObject(Value stateObject) {
		this.stateObject = stateObject;
		// Passing null clears the value but leaves folder and children as they are.
		if (stateObject != null) {
			folder = false;
			children = null;
		}
	}

	/**
	 * Adds a child node to this folder.
	 */
	public void addValue(ValueStructureModel model) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(model);
	}

	/**
	 * Removes the given child node (by identity) from this folder.
	 */
	public void detach(ValueStructureModel model) {
		if (children != null) {
			// Nodes are compared by identity, so another node with the same name and value stays.
			children.removeIf(child -> child == model);
		}
	}

	/**
	 * Adds an empty sub folder.
	 */
	public void addFolder(String folderName) {
		ValueStructureModel newFolder = new ValueStructureModel();
		newFolder.setName(folderName);
		newFolder.setFolder(true);
		addValue(newFolder);
	}

	public Value addState(String id, String desc, String defaultValue, IntStringPair valueType) {
		Value value = new Value(id, desc, defaultValue);
		value.setValueType(valueType);
		addLeaf(value);
		return value;
	}

	public Value addState(String id, String desc, String defaultValue, String color, IntStringPair valueType) {
		Value value = new Value(id, desc, defaultValue);
		value.setColor(color);
		value.setValueType(valueType);
		addLeaf(value);
		return value;
	}

	/**
	 * The leaf node takes the value's name as it is when added. updateStateWithId keeps the two in
	 * step later.
	 */
	private void addLeaf(Value value) {
		ValueStructureModel model = new ValueStructureModel();
		model.setName(value.getPrettyName());
		model.setStateObject(value);
		addValue(model);
	}

	/**
	 * Changes name, default value and type of the value with the given id anywhere below this
	 * node.
	 *
	 * @return the changed value, or null when no value has that id
	 */
	public Value updateStateWithId(String id, String desc, String defaultValue, IntStringPair valueType) {
		ValueStructureModel model = findModelById(id);
		if (model == null) {
			return null;
		}
		Value value = model.getStateObject();
		value.setPrettyName(desc);
		value.setDefaultValue(defaultValue);
		value.setValueType(valueType);
		// The tree and the menus show the node name, not the value's name, so both are changed.
		model.setName(desc);
		return value;
	}

	/**
	 * Changes the colour of the value with the given id anywhere below this node.
	 *
	 * @return the changed value, or null when no value has that id
	 */
	public Value updateStateWithId(String id, String color) {
		Value value = findById(id);
		if (value != null) {
			value.setColor(color);
		}
		return value;
	}

	/**
	 * @return the value with the given id anywhere below this node, or null
	 */
	public Value findById(String id) {
		ValueStructureModel model = findModelById(id);
		return model == null ? null : model.getStateObject();
	}

	private ValueStructureModel findModelById(String id) {
		// A null id never matches.
		if (id == null) {
			return null;
		}
		// The id match is exact and case-sensitive, unlike doesValueExistsWithId. The first match
		// in depth-first order wins.
		if (stateObject != null && id.equals(stateObject.getId())) {
			return this;
		}
		if (children != null) {
			for (ValueStructureModel child : children) {
				ValueStructureModel found = child.findModelById(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * @return true when a value below this node has the id, ignoring case
	 */
	public boolean doesValueExistsWithId(String id) {
		for (Value value : getValuesFlatlist()) {
			// This check ignores case, so "Foo" counts as existing when "foo" does, although
			// findById tells the two apart.
			if (value.getId() != null && value.getId().equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param path folder names joined by "/"; blank for this node
	 * @return the folder at the path, or null
	 */
	public ValueStructureModel findByPath(String path) {
		if (path == null || path.isBlank()) {
			return this;
		}
		ValueStructureModel current = this;
		for (String part : path.split("/")) {
			// Empty parts are skipped, so "a//b/" and "/a/b" find the same folder as "a/b".
			if (part.isEmpty()) {
				continue;
			}
			ValueStructureModel next = null;
			if (current.children != null) {
				for (ValueStructureModel child : current.children) {
					// Only folders are matched, and the first folder whose name matches wins.
					if (child.isFolder() && child.getName().equalsIgnoreCase(part)) {
						next = child;
						break;
					}
				}
			}
			if (next == null) {
				return null;
			}
			current = next;
		}
		return current;
	}

	/**
	 * Removes the folder at the path with everything in it.
	 *
	 * @return true when a folder was removed
	 */
	public boolean removeFolderByPath(String path) {
		if (path == null || path.isBlank()) {
			return false;
		}
		// "a/b/c" gives parent "a/b" and name "c". A path without "/" gives parent "", which is
		// this node.
		String parentPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
		String folderName = path.substring(path.lastIndexOf('/') + 1);
		ValueStructureModel parent = findByPath(parentPath);
		if (parent == null || parent.children == null) {
			return false;
		}
		// Every folder in the parent with that name, ignoring case, is removed, not just the
		// first.
		return parent.children.removeIf(child -> child.isFolder() && child.getName().equalsIgnoreCase(folderName));
	}

	/**
	 * Removes the value with the given id anywhere below this node.
	 *
	 * @return true when a value was removed
	 */
	public boolean removeStateById(String id) {
		if (children == null) {
			return false;
		}
		for (ValueStructureModel child : children) {
			// The method returns right after the removal because going on with the for-each over
			// the changed list would throw ConcurrentModificationException.
			if (child.getStateObject() != null && child.getStateObject().getId().equals(id)) {
				children.remove(child);
				return true;
			}
			if (child.removeStateById(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of values below this node
	 */
	public int getStateCount() {
		return getValuesFlatlist().size();
	}

	/**
	 * @return every value below this node
	 */
	public ArrayList<Value> getValuesFlatlist() {
		ArrayList<Value> result = new ArrayList<>();
		// The node's own value counts as well, so a leaf reports one value.
		if (stateObject != null) {
			result.add(stateObject);
		}
		if (children != null) {
			for (ValueStructureModel child : children) {
				result.addAll(child.getValuesFlatlist());
			}
		}
		return result;
	}

	/**
	 * Adds a dynamic variable for every value below this node to the group.
	 */
	public void addDynamicVars(DynamicGroup group) {
		for (Value value : getValuesFlatlist()) {
			group.add(DynamicVar.fromValue(value));
		}
	}

	/**
	 * @return a menu per sub folder and an item per value; each item carries its node as user data
	 */
	public ArrayList<MenuItem> getMenus() {
		ArrayList<MenuItem> result = new ArrayList<>();
		if (children == null) {
			return result;
		}
		// A sorted copy is used, so the stored child order is never changed.
		ArrayList<ValueStructureModel> sorted = new ArrayList<>(children);
		Collections.sort(sorted);
		for (ValueStructureModel child : sorted) {
			if (child.isFolder()) {
				Menu menu = new Menu(child.getName());
				menu.getItems().addAll(child.getMenus());
				menu.setUserData(child);
				result.add(menu);
			} else {
				MenuItem item = new MenuItem(child.getName());
				item.setUserData(child);
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Builds tree items for the children of this node. With a search text only values whose name
	 * or id contains it (ignoring case) are kept, together with the folders leading to them; every
	 * value inside a folder whose name matches is kept.
	 *
	 * @param searchValue  the search text, blank for everything
	 * @param parentMatches true when a folder above already matched the search
	 */
	public ArrayList<TreeItem<ValueStructureModel>> getTreeStructure(String searchValue, boolean parentMatches) {
		ArrayList<TreeItem<ValueStructureModel>> result = new ArrayList<>();
		if (children == null) {
			return result;
		}
		// The search is trimmed and lower-cased here. The raw text is passed down and normalised
		// again at each level.
		String search = searchValue == null ? "" : searchValue.trim().toLowerCase();
		boolean showAll = parentMatches || search.isEmpty();
		ArrayList<ValueStructureModel> sorted = new ArrayList<>(children);
		Collections.sort(sorted);
		for (ValueStructureModel child : sorted) {
			if (child.isFolder()) {
				// A folder whose name contains the search text passes true down, so everything
				// inside it is shown.
				boolean folderMatches = showAll || child.getName().toLowerCase().contains(search);
				ArrayList<TreeItem<ValueStructureModel>> sub = child.getTreeStructure(searchValue, folderMatches);
				// A folder is kept when it matches itself or when something below it matches.
				// Empty folders appear only when the search is blank, a folder above matched, or
				// their own name contains the search text.
				if (folderMatches || !sub.isEmpty()) {
					TreeItem<ValueStructureModel> item = new TreeItem<>(child);
					item.getChildren().addAll(sub);
					// Folders are expanded while searching so the matches are visible, and
					// collapsed otherwise.
					item.setExpanded(!search.isEmpty());
					result.add(item);
				}
			} else if (showAll || child.matches(search)) {
				result.add(new TreeItem<>(child));
			}
		}
		return result;
	}

	private boolean matches(String search) {
		// The search text arrives already lower-cased from getTreeStructure.
		if (name != null && name.toLowerCase().contains(search)) {
			return true;
		}
		return stateObject != null && stateObject.getId() != null && stateObject.getId().toLowerCase().contains(search);
	}

	public void loadFromJsonObject(JSONObject obj) {
		name = obj.optString(KEY_NAME, "");
		folder = obj.optBoolean(KEY_FOLDER, false);
		if (obj.has(KEY_VALUE)) {
			setStateObject(Value.fromJsonString(obj.getJSONObject(KEY_VALUE).toString()));
		}
		// Only folders get their children replaced. A non-folder node keeps whatever child list
		// the constructor or setStateObject left.
		if (folder) {
			children = new ArrayList<>();
			JSONArray array = obj.optJSONArray(KEY_CHILDREN);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					ValueStructureModel child = new ValueStructureModel();
					child.loadFromJsonObject(array.getJSONObject(i));
					children.add(child);
				}
			}
		}
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put(KEY_NAME, name);
		obj.put(KEY_FOLDER, folder);
		if (stateObject != null) {
			obj.put(KEY_VALUE, stateObject.getJson());
		}
		// Folders always write a "children" array, even an empty one. Leaves have null children
		// and write none.
		if (children != null) {
			JSONArray array = new JSONArray();
			for (ValueStructureModel child : children) {
				array.put(child.toJson());
			}
			obj.put(KEY_CHILDREN, array);
		}
		return obj;
	}

	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Folders ("..") first, then other folders, then values; each by name ignoring case.
	 */
	@Override
	public int compareTo(ValueStructureModel other) {
		// Folders come before values.
		if (isFolder() != other.isFolder()) {
			return isFolder() ? -1 : 1;
		}
		// Within the same kind, a node named ".." comes before all others.
		if ("..".equals(name) != "..".equals(other.name)) {
			return "..".equals(name) ? -1 : 1;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name, other.name == null ? "" : other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
