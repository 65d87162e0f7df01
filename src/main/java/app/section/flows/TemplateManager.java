/*
 * Keeps one shared tree of flow templates grouped into folders, read from an encrypted datafile
 * when the instance is first created and written back whole by save(). load() prefers the tree
 * file and falls back to an older flat list, turning each of its entries into a top-level flow.
 * Callers address folders by path strings, where a blank path means the root. addAndSave,
 * deleteFlowModel and moveToFolder save after changing the tree, while add, importFlow,
 * removeFolder and addFolder change it only in memory. The unreadable flag links load() to save()
 * so that a tree file which failed to read is never overwritten.
 */
package app.section.flows;

import app.core.api.Api;
import app.core.flows.FlowStructureModel;
import app.core.logging.Logger;
import app.core.objects.FindResult;
import app.section.values.model.Value;
import app.utils.CryptoUtils;
import app.utils.PubSub;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.TreeItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateManager {

	/**
	 * Older datafile holding a JSON array of flows; load() reads it only when the tree file is
	 * absent, and nothing here writes it.
	 */
	public static final Path EVENTS_DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "templates.dat");
	/**
	 * Current datafile holding the whole folder tree as one encrypted JSON object; save() writes
	 * here.
	 */
	public static final Path FLOWS_DATAFILE_PATH = Paths.get(Api.getBaseDataDir() + File.separator + "flows.dat");
	/**
	 * Return values of importFlow: IMPORT_RENAMED means the name clashed and was changed.
	 */
	public static final int IMPORT_NORMAL = 1;
	public static final int IMPORT_RENAMED = 2;
	/**
	 * Top node of the tree; its children are the top-level flows and folders, and every path
	 * lookup starts here.
	 */
	private FlowStructureModel root = new FlowStructureModel();
	/**
	 * Set while the tree file exists but could not be read; save() then leaves that file as it is.
	 */
	private boolean unreadable = false;
	private static TemplateManager instance = null;

	private TemplateManager() {
		init();
		load();
	}

	private void init() {
		PubSub.get().register(this);
	}

	/**
	 * Singleton method to retrieve and init class singleton
	 */
	public static TemplateManager get() {
		// The second null check inside the class lock stops two threads that both saw null from
		// each constructing an instance, which would load the datafile twice.
		if (instance == null) {
			synchronized (TemplateManager.class) {
				if (instance == null) {
					instance = new TemplateManager();
				}
			}
		}
		return instance;
	}

	public void addAndSave(FlowTemplate model, String folderPath) {
		add(model, folderPath);
		save();
	}

	public void add(FlowTemplate model, String folderPath) {
		// An empty path adds the flow straight under the root.
		FlowStructureModel parent = folderPath.isEmpty() ? root : root.findByPath(folderPath);
		FlowStructureModel newFlow = new FlowStructureModel();
		newFlow.setFlow(model);
		newFlow.setName(model.getName());
		parent.addValue(newFlow);
	}

	/**
	 * Open Global events datafile
	 */
	public void load() {
		try {
			// The tree file wins, so once save() has written it, the older list file is no longer
			// read.
			if (FLOWS_DATAFILE_PATH.toFile().exists()) {
				try {
					String data = FileUtils.readFileToString(FLOWS_DATAFILE_PATH.toFile(), "UTF-8");
					String deScrambled = CryptoUtils.decrypt(data);
					JSONObject obj = new JSONObject(deScrambled);
					// A read, decrypt or parse failure of the tree file leaves the tree empty and
					// keeps save() from overwriting the file with that empty tree.
					root.loadFromJsonObject(obj);
					unreadable = false;
				} catch (Exception e) {
					unreadable = true;
					Logger.get().logError("Flows", "Could not load the flows from " + FLOWS_DATAFILE_PATH + ", it is left as it is: " + e.getMessage());
				}
			} else if (EVENTS_DATAFILE_PATH.toFile().exists()) {
				String data = FileUtils.readFileToString(EVENTS_DATAFILE_PATH.toFile(), "UTF-8");
				String deScrambled = CryptoUtils.decrypt(data);
				JSONArray array = new JSONArray(deScrambled);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject eventModel = array.getJSONObject(i);
						FlowTemplate globalEventModel = FlowTemplate.createFromJson(eventModel);
						FlowStructureModel model = new FlowStructureModel();
						model.setName(globalEventModel.getName());
						model.setFlow(globalEventModel);
						root.addValue(model);
					}
				}
			}
		} catch (Exception e) {
			Logger.get().logError("Global Events Loading error: " + e.getMessage());
		}
	}

	public void save() {
		// Returns early so a tree file that failed to load is not replaced by the empty in-memory
		// tree.
		if (unreadable) {
			Logger.get().logError("Flows", "The flows are not saved, as " + FLOWS_DATAFILE_PATH + " could not be read");
			return;
		}
		try {
			String scrambled = CryptoUtils.encrypt(root.toJsonString());
			FileUtils.writeStringToFile(FLOWS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
		} catch (Exception e) {
			// Retry
			try {
				// Waits 500 ms and tries once more; a second failure is only logged, so callers
				// cannot tell that nothing was written.
				Thread.sleep(500);
				String scrambled = CryptoUtils.encrypt(root.toJsonString());
				FileUtils.writeStringToFile(FLOWS_DATAFILE_PATH.toFile(), scrambled, "UTF-8");
			} catch (Exception e2) {
				Logger.get().logError("Flows", "Could not save the flows: " + e2.getMessage());
			}
		}
	}

	/**
	 * Delete the specified model
	 * 
	 * @param model Model to remove.
	 */
	public void deleteFlowModel(FlowStructureModel model) {
		boolean isRemoved = false;
		if (model.isFolder()) {
			// Folders are removed as the node itself and flows by id.
			isRemoved = root.removeFolder(model);
		} else {
			// Flows are removed by their template id rather than by this node object.
			isRemoved = root.removeFlowById(model.getFlow().getId());
		}
		// Saves only when something was actually removed.
		if (isRemoved) {
			save();
		}
	}

	public FlowTemplate getFlowById(int flowId) {
		return root.getFlowById(flowId);
	}

	public boolean hasTemplateWithId(int id) {
		return root.findId(id);
	}

	/**
	 * Appends the counter to the growing name until it is free. For example, with "Flow" and
	 * "Flow0" taken, "Flow" becomes "Flow0" and then "Flow01". The import always lands at the root
	 * and is not saved here.
	 */
	public int importFlow(FlowTemplate flow) {
		int result = IMPORT_NORMAL;
		String name = flow.getName();
		int counter = 0;
		while (hasTemplateWithName(name)) {
			name += counter;
			counter++;
			result = IMPORT_RENAMED;
		}
		flow.setName(name);
		FlowStructureModel model = new FlowStructureModel();
		model.setName(name);
		model.setFlow(flow);
		root.addValue(model);
		return result;
	}

	public FlowTemplate getFlowByName(String name) {
		return root.getFlowByName(name);
	}

	public boolean hasTemplateWithName(String name) {
		if (getFlowByName(name) != null) {
			return true;
		}
		return false;
	}

	public ArrayList<FindResult> findValueReferences(Value value) {
		ArrayList<FindResult> results = new ArrayList<>();
		// get() returns this singleton, so this searches the same tree as root.
		results.addAll(get().getRoot().findValueReferences(value));
		return results;
	}

	public ArrayList<FindResult> findFlowReferences(FlowTemplate value) {
		ArrayList<FindResult> results = new ArrayList<>();
		results.addAll(get().getRoot().findFlowReferences(value));
		return results;
	}

	public boolean isImageInUse(String filename) {
		return root.hasImageInUse(filename);
	}

	/**
	 * Searches the decrypted file on disk, not the in-memory tree, so unsaved changes are not
	 * seen. Any read or decrypt failure answers true, so false means only that the file was read
	 * and lacks the token.
	 */
	public boolean hasReferenceInRawData(String token) {
		try {
			String data = FileUtils.readFileToString(FLOWS_DATAFILE_PATH.toFile(), "UTF-8");
			String deScrambled = CryptoUtils.decrypt(data);
			if (!deScrambled.contains(token)) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	public boolean isValueInUse(Value value) {
		if (findValueReferences(value).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * For a non-blank path, index 0 is a new ".." folder node that is not part of the tree. The
	 * folder's children are sorted in place, which also reorders the stored tree.
	 */
	public ArrayList<FlowStructureModel> getFolderedStateList(String currentFolderPath) {
		FlowStructureModel folder = root;
		if (!currentFolderPath.isBlank()) {
			folder = root.findByPath(currentFolderPath);
		}

		ArrayList<FlowStructureModel> result = new ArrayList<>();
		if (!currentFolderPath.isBlank()) {
			FlowStructureModel backfolder = new FlowStructureModel();
			backfolder.setName("..");
			backfolder.setFolder(true);
			result.add(backfolder);
		}
		if (folder.getChildren() != null) {
			// Uses FlowStructureModel's natural order.
			Collections.sort(folder.getChildren());
			result.addAll(folder.getChildren());
		}
		return result;
	}

	public void removeFolder(String folderPath) {
		root.removeFolderByPath(folderPath);
	}

	public void addFolder(String currentFolderPath, String name) {
		FlowStructureModel folder = root;
		if (!currentFolderPath.isBlank()) {
			folder = root.findByPath(currentFolderPath);
		}
		if (folder != null) {
			// The new folder is not saved here.
			folder.addFolder(name);
		} else {
			Logger.get().logError("Flows",
					"Could not add folder. Current folder does not exists. Fully restart Panelcraft and try again. If it persists, go to the Panelcraft discord and ask for assistance.");
		}
	}

	/**
	 * Only folders count, compared case-insensitively, so "lights" matches an existing "Lights"
	 * folder but not a flow of that name.
	 */
	public boolean doesFolderExist(String currentFolder, String newFolderName) {
		FlowStructureModel folder = root;
		if (!currentFolder.isBlank()) {
			folder = root.findByPath(currentFolder);
		}
		for (FlowStructureModel child : folder.getChildren()) {
			if (child.isFolder() && child.getName().equalsIgnoreCase(newFolderName)) {
				return true;
			}
		}
		return false;
	}

	public void moveToFolder(FlowStructureModel model, String origin, String destination) {
		FlowStructureModel des = null;
		if (destination.isBlank()) {
			des = root;
		} else {
			des = root.findByPath(destination);
		}
		FlowStructureModel ori = null;
		if (origin.isBlank()) {
			ori = root;
		} else {
			ori = root.findByPath(origin);
		}
		// Both paths must resolve and both nodes must be folders; otherwise nothing moves and
		// nothing is saved.
		if (des != null && ori != null) {
			if (des.isFolder() && ori.isFolder()) {
				// The model is added to the destination before it is detached from the origin.
				des.addValue(model);
				ori.detach(model);
				save();
			} else {
				Logger.get().logError("Values", "Could not move the Flow as it seems the origin or the destination is not a folder.");
			}
		} else {
			Logger.get().logError("Values", "Could not move the Flow as it seems the origin or the destination folder is not existing.");
		}
	}

	/**
	 * Returns the live tree itself, so changes made through it alter the stored data.
	 */
	public FlowStructureModel getRoot() {
		return root;
	}

	public ArrayList<TreeItem<FlowStructureModel>> getTreeStructure(String searchKey) {
		ArrayList<TreeItem<FlowStructureModel>> result = new ArrayList<>();
		result.addAll(root.getTreeStructure(searchKey, false));
		return result;
	}
}
