package app.core.flows;

import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.categories.states.actions.LogicIncrementCustomState;
import app.categories.states.actions.LogicRandomizeCustomState;
import app.categories.states.actions.LogicSetCustomStateAction;
import app.categories.states.actions.LogicStateReplaceTextAction;
import app.categories.states.actions.LogicUrlToStateAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.objects.FindResult;
import app.section.flows.FlowTemplate;
import app.section.values.model.Value;

import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of the flows tree: either a folder with children or a leaf holding one flow. Paths are
 * folder names joined by "/", without a leading slash; folder names match ignoring case.
 */
public class FlowStructureModel implements Comparable<FlowStructureModel> {

	private static final String KEY_NAME = "name";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_CHILDREN = "children";
	private static final String KEY_FLOW = "flow";

	private String name = "";
	private boolean folder = false;
	/**
	 * Null only for flow leaves; a folder always has a list.
	 */
	private ArrayList<FlowStructureModel> children = null;
	private FlowTemplate flow = null;

	/**
	 * Creates the root folder, or an empty node to fill with the setters.
	 */
	public FlowStructureModel() {
		// The default node is a folder; setFlow or loadFromJsonObject turn it into a leaf.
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
		// Turning folder off keeps the existing list.
		if (folder && children == null) {
			children = new ArrayList<>();
		}
	}

	/**
	 * @return the children, null for a flow
	 */
	public ArrayList<FlowStructureModel> getChildren() {
		return children;
	}

	public FlowTemplate getFlow() {
		return flow;
	}

	/**
	 * Makes this node a flow leaf holding the given flow.
	 */
	public void setFlow(FlowTemplate flow) {
		this.flow = flow;
		// setFlow(null) clears the flow but leaves the folder flag and children as they were.
		if (flow != null) {
			folder = false;
			children = null;
		}
	}

	public void addValue(FlowStructureModel model) {
		// Creates the list on demand.
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(model);
	}

	/**
	 * Removes the given child node (by identity) from this folder.
	 */
	public void detach(FlowStructureModel model) {
		if (children != null) {
			// By identity, so another node with the same name and content stays.
			children.removeIf(child -> child == model);
		}
	}

	public void addFolder(String folderName) {
		FlowStructureModel newFolder = new FlowStructureModel();
		newFolder.setName(folderName);
		newFolder.setFolder(true);
		addValue(newFolder);
	}

	/**
	 * @return every flow below this node
	 */
	public ArrayList<FlowTemplate> getFlowsFlatlist() {
		ArrayList<FlowTemplate> result = new ArrayList<>();
		// Depth first, this node's flow before its children's.
		if (flow != null) {
			result.add(flow);
		}
		if (children != null) {
			for (FlowStructureModel child : children) {
				result.addAll(child.getFlowsFlatlist());
			}
		}
		return result;
	}

	/**
	 * @return the flow with the id below this node, or null
	 */
	public FlowTemplate getFlowById(int id) {
		// Builds the whole flat list on every call, so the cost grows with the number of flows.
		for (FlowTemplate f : getFlowsFlatlist()) {
			if (f.getId() == id) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @return the first flow with the name (ignoring case) below this node, or null
	 */
	public FlowTemplate getFlowByName(String flowName) {
		for (FlowTemplate f : getFlowsFlatlist()) {
			// Flows without a name never match; the first match in depth-first order wins.
			if (f.getName() != null && f.getName().equalsIgnoreCase(flowName)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * @return true when a flow below this node has the id
	 */
	public boolean findId(int id) {
		return getFlowById(id) != null;
	}

	/**
	 * @param path folder names joined by "/"; blank for this node
	 * @return the folder at the path, or null
	 */
	public FlowStructureModel findByPath(String path) {
		if (path == null || path.isBlank()) {
			return this;
		}
		FlowStructureModel current = this;
		// Empty parts are skipped: "a//b" and "/a" resolve like "a/b" and "a". Only folders match,
		// so a flow with the same name is passed over.
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			FlowStructureModel next = null;
			if (current.children != null) {
				for (FlowStructureModel child : current.children) {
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
		// "a/b/c" gives parent "a/b" and name "c"; "c" gives parent "", which is this node.
		String parentPath = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "";
		String folderName = path.substring(path.lastIndexOf('/') + 1);
		FlowStructureModel parent = findByPath(parentPath);
		if (parent == null || parent.children == null) {
			return false;
		}
		// Removes every folder there with that name ignoring case: "Foo" and "foo" both go.
		return parent.children.removeIf(child -> child.isFolder() && child.getName().equalsIgnoreCase(folderName));
	}

	/**
	 * Removes the folder node (by identity) from below this node.
	 *
	 * @return true when a folder was removed
	 */
	public boolean removeFolder(FlowStructureModel folder) {
		if (children == null) {
			return false;
		}
		for (FlowStructureModel child : children) {
			// Checked at each level before descending into the child.
			if (child.isFolder() && child == folder) {
				// Removing while iterating is only fine because the loop returns at once.
				children.remove(child);
				return true;
			}
			if (child.removeFolder(folder)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the flow with the id below this node.
	 *
	 * @return true when a flow was removed
	 */
	public boolean removeFlowById(int id) {
		if (children == null) {
			return false;
		}
		for (FlowStructureModel child : children) {
			if (child.getFlow() != null && child.getFlow().getId() == id) {
				// Only the first flow with the id, in depth-first order, is removed; the loop
				// returns at once.
				children.remove(child);
				return true;
			}
			if (child.removeFlowById(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the actions below this node that read or write the value
	 */
	public ArrayList<FindResult> findValueReferences(Value value) {
		ArrayList<FindResult> results = new ArrayList<>();
		for (FlowTemplate f : getFlowsFlatlist()) {
			for (BaseAction action : f.getFlow()) {
				if (referencesValue(action, value)) {
					results.add(new FindResult(f, action));
				}
			}
		}
		return results;
	}

	/**
	 * Three action kinds check their references themselves; the others compare a single id
	 * ignoring case. Any other action kind never counts as a reference.
	 */
	private static boolean referencesValue(BaseAction action, Value value) {
		String id = value.getId();
		if (action instanceof LogicCalculateStatesAction) {
			return ((LogicCalculateStatesAction) action).hasReferenceToValueId(value);
		}
		if (action instanceof LogicStateReplaceTextAction) {
			return ((LogicStateReplaceTextAction) action).hasReferenceToValueId(value);
		}
		if (action instanceof LogicUrlToStateAction) {
			return ((LogicUrlToStateAction) action).hasReferenceToValueId(value);
		}
		if (action instanceof LogicSetCustomStateAction) {
			return id.equalsIgnoreCase(((LogicSetCustomStateAction) action).getId());
		}
		if (action instanceof LogicIncrementCustomState) {
			return id.equalsIgnoreCase(((LogicIncrementCustomState) action).getId());
		}
		if (action instanceof LogicRandomizeCustomState) {
			return id.equalsIgnoreCase(((LogicRandomizeCustomState) action).getId());
		}
		if (action instanceof OnStateAwarenessChangedEvent) {
			return id.equalsIgnoreCase(((OnStateAwarenessChangedEvent) action).getStateId());
		}
		return false;
	}

	/**
	 * @return the actions below this node that run the given flow
	 */
	public ArrayList<FindResult> findFlowReferences(FlowTemplate target) {
		ArrayList<FindResult> results = new ArrayList<>();
		for (FlowTemplate f : getFlowsFlatlist()) {
			for (BaseAction action : f.getFlow()) {
				// Matches by flow id, not by object.
				if (action instanceof ExecuteFlowTemplateAction && ((ExecuteFlowTemplateAction) action).getFlowId() == target.getId()) {
					results.add(new FindResult(f, action));
				}
			}
		}
		return results;
	}

	/**
	 * @return true when an action below this node shows the image file
	 */
	public boolean hasImageInUse(String filename) {
		for (FlowTemplate f : getFlowsFlatlist()) {
			for (BaseAction action : f.getFlow()) {
				if (action instanceof ChangeButtonVisualsAction) {
					String used = ((ChangeButtonVisualsAction) action).getFilename();
					// File names are compared ignoring case.
					if (used != null && used.equalsIgnoreCase(filename)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Builds tree items for the children of this node. With a search text only flows whose name
	 * contains it (ignoring case) are kept, together with the folders leading to them; every flow
	 * inside a folder whose name matches is kept.
	 *
	 * @param searchValue   the search text, blank for everything
	 * @param parentMatches true when a folder above already matched the search
	 */
	public ArrayList<TreeItem<FlowStructureModel>> getTreeStructure(String searchValue, boolean parentMatches) {
		ArrayList<TreeItem<FlowStructureModel>> result = new ArrayList<>();
		if (children == null) {
			return result;
		}
		// The raw searchValue is passed down and normalised again at each level.
		String search = searchValue == null ? "" : searchValue.trim().toLowerCase();
		// Once a folder above matched, everything below is listed.
		boolean showAll = parentMatches || search.isEmpty();
		ArrayList<FlowStructureModel> sorted = new ArrayList<>(children);
		// Sorts a copy, so the stored order, and the saved JSON, stay unchanged.
		Collections.sort(sorted);
		for (FlowStructureModel child : sorted) {
			// An empty search matches every name, because contains("") is true.
			boolean nameMatches = child.getName() != null && child.getName().toLowerCase().contains(search);
			if (child.isFolder()) {
				boolean folderMatches = showAll || nameMatches;
				ArrayList<TreeItem<FlowStructureModel>> sub = child.getTreeStructure(searchValue, folderMatches);
				// A folder is shown when it matches or when something below it does.
				if (folderMatches || !sub.isEmpty()) {
					TreeItem<FlowStructureModel> item = new TreeItem<>(child);
					item.getChildren().addAll(sub);
					// Expanded only while searching, so the matches are visible.
					item.setExpanded(!search.isEmpty());
					result.add(item);
				}
			} else if (showAll || nameMatches) {
				result.add(new TreeItem<>(child));
			}
		}
		return result;
	}

	public void loadFromJsonObject(JSONObject obj) {
		name = obj.optString(KEY_NAME, "");
		folder = obj.optBoolean(KEY_FOLDER, false);
		// Runs before the folder check and resets folder to false, so a node with a flow loads as
		// a leaf even when its JSON says folder.
		if (obj.has(KEY_FLOW)) {
			setFlow(FlowTemplate.createFromJson(obj.getJSONObject(KEY_FLOW)));
		}
		if (folder) {
			// A folder without a children array loads as an empty folder.
			children = new ArrayList<>();
			JSONArray array = obj.optJSONArray(KEY_CHILDREN);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					// Recursion follows the JSON nesting depth.
					FlowStructureModel child = new FlowStructureModel();
					child.loadFromJsonObject(array.getJSONObject(i));
					children.add(child);
				}
			}
		}
	}

	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put(KEY_NAME, name);
		// The same keys loadFromJsonObject reads; flow and children are only written when present.
		obj.put(KEY_FOLDER, folder);
		if (flow != null) {
			obj.put(KEY_FLOW, flow.toJson());
		}
		if (children != null) {
			JSONArray array = new JSONArray();
			for (FlowStructureModel child : children) {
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
	 * Folders ("..") first, then other folders, then flows; each by name ignoring case.
	 */
	@Override
	public int compareTo(FlowStructureModel other) {
		// Folders sort before flows, ".." before other folders.
		if (isFolder() != other.isFolder()) {
			return isFolder() ? -1 : 1;
		}
		if ("..".equals(name) != "..".equals(other.name)) {
			return "..".equals(name) ? -1 : 1;
		}
		// A null name compares as "".
		return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name, other.name == null ? "" : other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
