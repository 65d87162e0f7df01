package app.section.values;

import app.core.api.Api;
import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVarManager;
import app.core.logging.Logger;
import app.core.objects.IntStringPair;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import app.utils.CryptoUtils;
import app.utils.ImagePool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ValueManager {
	
	public static final String PREFIX_COMBOBOX_TITLE = "*****";
	public static final int IMPORT_NORMAL = 1;
	public static final int IMPORT_RENAMED = 2;

	/**
	 * The singleton instance.
	 */
	private static volatile ValueManager instance = null;
	
	/**
	 * Custom states root.
	 */
	private ValueStructureModel root;
	
	/**
	 * Set while the values file exists but could not be read; save() then leaves that file as it is.
	 */
	private boolean unreadable = false;
	
	private Image paletteImage;
	
	public static String[] colorValues = new String[] {
		"#4682d4",
		"#d81717",
		"#a046d4",
		"#61ca37",
		"#ebcf4c",
		"#7e5019",
		"#ff8a00",
		"#8fa82a",
		"#479d9a",
		"#00aeff",
		"#f757ea"
	};
	
	public static String[] colorNames = new String[] {
		"Blue",
		"Red",
		"Purple",
		"Green",
		"Gold",
		"Brown",
		"Orange",
		"Olive",
		"Dark Mint",
		"Light Blue",
		"Pink"
	};
	
	/**
	 * Constructor
	 */
	private ValueManager() {
		root = new ValueStructureModel();
		paletteImage = ImagePool.get().getImage("icon_kwast_20.png", 20, 20);
	}

	/**
	 * Returns this singleton instance.
	 * @return
	 */
	public static ValueManager get() {
		// Double-checked lazy creation; init runs inside the lock before the instance is published,
		// so the first caller loads data before others see the instance.
		if(instance == null) {
			synchronized (ValueManager.class) {
				if(instance == null) {
					ValueManager manager = new ValueManager();
					manager.init();
					instance = manager;
				}
			}
		}
		return instance;
	}
	
	/**
	 * Load the custom states from the datafolder.
	 */
	private void init() {
		// Create/load the states manager
		File fileNew = new File(Api.getBaseDataDir()+"/values.tp");
		// An existing values file takes precedence; the older states file is read only when it is
		// absent.
		if(fileNew.exists()) {
			/*
			 *  Load the new structure based on the values list
			 */
			try {
				String data = FileUtils.readFileToString(fileNew, "UTF-8") ;
				// The values file is stored encrypted, so it must be decrypted before JSON
				// parsing; save writes it the same way.
				String deScrambled = CryptoUtils.decrypt(data);
				JSONObject obj = new JSONObject(deScrambled);
				root.loadFromJsonObject(obj);
			}catch(Exception e) {
				// A load failure leaves root empty and keeps save from overwriting the file with
				// that empty structure.
				unreadable = true;
				Logger.get().logError("Error loading values: " + e.getMessage());
			}
		}else {
			/*
			 * No new values structure found. Let's try to import
			 * the older custom states we may find.
			 */
			File file = new File(Api.getBaseDataDir()+"/states.tp");
			try {
				String statesString = FileUtils.readFileToString(file, "UTF-8");
				JSONArray array = new JSONArray(statesString);
				for(int i=0;i<array.length();i++) {
					Value state = Value.fromJsonString(array.getJSONObject(i).toString());
					ValueStructureModel model = new ValueStructureModel();
					model.setName(state.getPrettyName());
					model.setStateObject(state);
					root.addValue(model);
				}
				// Saving right after importing writes values.tp, so the old states file is not
				// imported again on the next start.
				save();
				return;
			}catch(Exception e) {}
		}
	}
	
	/***************************************************************************
	 * Main custom states actions body below.
	 **************************************************************************/
	
	public Value updateAndSave(String id, String desc, String defaultVal, IntStringPair valueType) {
		Value ret = null;
		ret = root.updateStateWithId(id, desc, defaultVal, valueType);
		// Update first and add only when no state with that ID was found, so the ID is never
		// duplicated here.
		if(ret == null) {
			// Not found. Add it as a new state.
			ret = root.addState(id, desc, defaultVal, valueType);
		}
		save();
		return ret;
	}
	
	public Value addAndSave(String id, String desc, String defaultValue, IntStringPair valueType, String folderPath) {
		Value newState = null;
		// An empty path targets root; a non-empty path that findByPath does not resolve leaves
		// struct without a usable folder.
		ValueStructureModel struct = folderPath.isEmpty() ? root : root.findByPath(folderPath);
		newState = struct.addState(id, desc, defaultValue, valueType);
		// Register the state so it's included in the checking mechanism
		StateInfo info = new StateInfo(id, desc);
		// Custom values are registered with type 1, the same type used by import.
		info.type = StateInfo.STATE_TYPE_TEXT;
		StateAwarenessManager.getInstance().registerState(info, defaultValue);
		save();
		// Dynamic vars are rebuilt after saving so the new value appears in the dynamic variable
		// group.
		ValueManager.get().reloadDynamicVars();
		// return the state that's just created.
		return newState;
	}
	
	public Value addAndSave(String id, String desc, String defaultValue, String color, IntStringPair valueType, String folderPath) {
		Value newState = null;
		ValueStructureModel struct = folderPath.isEmpty() ? root : root.findByPath(folderPath);
		newState = struct.addState(id, desc, defaultValue, color, valueType);
		// Register the state so it's included in the checking mechanism
		StateInfo info = new StateInfo(id, desc);
		// Same registration as the overload without a color; keep the two in step.
		info.type = StateInfo.STATE_TYPE_TEXT;
		StateAwarenessManager.getInstance().registerState(info, defaultValue);
		save();
		ValueManager.get().reloadDynamicVars();
		// return the state that's just created.
		return newState;
	}

	/**
	 * Saves the custom states object encrypted to disk.
	 */
	public void save() {
		/*
		 * Write the value structure to the values file.
		 */
		File fileNew = new File(Api.getBaseDataDir()+"/values.tp");
		if(unreadable) {
			Logger.get().logError("The values are not saved, as " + fileNew + " could not be read");
			return;
		}
		try {
			String scrambled = CryptoUtils.encrypt(root.toJsonString());
			FileUtils.writeStringToFile(fileNew, scrambled, "UTF-8");
		} catch (IOException e) {
			Logger.get().logError("Could not save the values: " + e.getMessage());
		} catch (Exception e) {
			Logger.get().logError("Could not save the values: " + e.getMessage());
		}
	}
	
	/**
	 * Called when a state is attempted to be removed.
	 * @param id The unique Custom state ID.
	 */
	public void removeStateById(String id) {
		// Saving and reloading happen only when something was actually removed.
		boolean isRemoved = root.removeStateById(id);
		if(isRemoved) {
			/**
			 * The dev removed a state that was available within the list.
			 * Save and reload to unregister the state.
			 */
			save();
			reloadDynamicVars();
		}
	}
	
	/**
	 * Returns the pretty name of any possible state.
	 * This may be a local state, or a custom one.
	 * @param stateId
	 * @return
	 */
	public String getPrettyNameFromId(String stateId) {
		// Custom state? 
		Value state = root.findById(stateId);
		// Custom values are searched before the ten local states, so a custom ID matching a local
		// code takes its own name.
		if(state != null)return state.getPrettyName();
		
		// Local state perhaps.
		if(LocalStatesManager.LOCAL_STATE_1.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_1.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_2.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_2.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_3.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_3.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_4.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_4.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_5.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_5.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_6.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_6.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_7.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_7.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_8.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_8.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_9.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_9.prettyName;
		}
		if(LocalStatesManager.LOCAL_STATE_10.code.equalsIgnoreCase(stateId)) {
			return LocalStatesManager.LOCAL_STATE_10.prettyName;
		}
		
		// Nothing found.
		return "";
	}
	
	/**
	 * Return a value object if the custom state ID is known.
	 * Can return null.
	 * @param stateId
	 * @return
	 */
	public Value getValueById(String stateId) {
		return root.findById(stateId);
	}
	
	/**
	 * Adds a custom state to the list of custom states and saves it to disk.
	 * @param Value s The Values object to add.
	 * Returns an integer indicating one of the import types.
	 */
	public int importCustomState(Value s) {
		int result = IMPORT_NORMAL;
		
		// Validate the ID
		if(root.findById(s.getId()) != null) {
			// There's already a custom state with this ID. Add a number until we have a unique ID.
			int counter = 0;
			String id = s.getId();
			while(root.findById(id+counter) != null) {
				counter++;
			}
			s.setId(id+counter);
			// Callers use the returned code to tell the user the imported value was renamed.
			result = IMPORT_RENAMED;
		}
		/*
		 * The found information has been processed.
		 */
		ValueStructureModel model = new ValueStructureModel();
		model.setName(s.getPrettyName());
		model.setStateObject(s);
		root.addValue(model);
		save();
		/*
		 * Make the value known in the TP client.
		 */
		StateInfo info = new StateInfo(s.getId(), s.getPrettyName());
		info.type = StateInfo.STATE_TYPE_TEXT;
		StateAwarenessManager.getInstance().registerState(info, s.getDefaultValue());
		return result;
	}

	/**
	 * Update the color of a state.
	 * @param id - The state ID.
	 * @param color - The new state color.
	 */
	public void updateColorAndSave(String id, String color) {
		Value ret = root.updateStateWithId(id, color);
		if(ret != null) {
			// Success. Save the states list.
			save();
		}
	}

	/**
	 * Returns the paletter image.
	 * @return
	 */
	public Image getPaletteImage() {
		return paletteImage;
	}

	/**
	 * Returns all items available in the current folder.
	 * @param currentFolderPath The local path
	 * @return
	 */
	public ArrayList<ValueStructureModel> getFolderedStateList(String currentFolderPath) {
		ValueStructureModel folder = root;
		// A blank path means the root folder in all the folder helpers below.
		if(!currentFolderPath.isBlank()) {
			folder = root.findByPath(currentFolderPath);
		}
		// Return list of custom states for this folder.
		ArrayList<ValueStructureModel> result = new ArrayList<ValueStructureModel>();
		
		// The ".." entry is added only outside root, so the root listing has no way up.
		if(!currentFolderPath.isBlank()) {
			// Add the back folder
			ValueStructureModel backfolder = new ValueStructureModel();
			backfolder.setName("..");
			backfolder.setFolder(true);
			result.add(backfolder);
		}
				
		if(folder.getChildren() != null) {
			// Sort based on Comparable implementation on ValueStructureModel.
			Collections.sort(folder.getChildren());
			result.addAll(folder.getChildren());
		}
		return result;
	}

	/**
	 * Indicates if a folder already exists.
	 * @param currentFolder
	 * @param newFolderName
	 * @return
	 */
	public boolean doesFolderExist(String currentFolder, String newFolderName) {
		ValueStructureModel folder = root;
		if(!currentFolder.isBlank()) {
			folder = root.findByPath(currentFolder);
		}
		// Loop all items in the current folder
		for(ValueStructureModel child : folder.getChildren()) {
			// Folder names are compared case-insensitively, so "Audio" and "audio" count as the
			// same folder.
			if(child.isFolder() && child.getName().equalsIgnoreCase(newFolderName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicates if the ID argument exists within the current folder.
	 * @param currentFolder
	 * @param id
	 * @return boolean
	 */
	public boolean doesCurrentFolderContainsId(String currentFolder, String id) {
		ValueStructureModel folder = root;
		if(!currentFolder.isBlank()) {
			folder = root.findByPath(currentFolder);
		}
		if(folder != null && folder.getChildren() != null) {
			// Loop all items in the current folder
			for(ValueStructureModel child : folder.getChildren()) {
				if(child.getStateObject() != null && child.getStateObject().getId() != null) {
					if(child.getStateObject().getId().equalsIgnoreCase(id)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Add a new folder.
	 * @param currentFolderPath
	 * @param name
	 */
	public void addFolder(String currentFolderPath, String name) {
		ValueStructureModel folder = root;
		if(!currentFolderPath.isBlank()) {
			folder = root.findByPath(currentFolderPath);
		}
		if(folder != null) {
			folder.addFolder(name);
		}else {
			Logger.get().logError("Values", "Could not add folder. Current folder does not exists. "
					+ "Fully restart Touch Portal and try again. If it persists, go to the Touch Portal discord and ask for assistance.");
		}
	}

	/**
	 * Indicates if a Value with the given ID exists.
	 * @param id
	 * @return
	 */
	public boolean doesIdExist(String id) {
		return root.doesValueExistsWithId(id);
	}

	/**
	 * Remove a given folder.
	 * @param currentFolderPath
	 */
	public void removeFolder(String currentFolderPath) {
		System.err.println("Remove folder: "+currentFolderPath);
		root.removeFolderByPath(currentFolderPath);
	}

	public ValueStructureModel getRoot() {
		return root;
	}

	/**
	 * Move the model to a destination path.
	 * @param model The value model.
	 * @param origin The origin path.
	 * @param destination The destination path.
	 */
	public void moveToFolder(ValueStructureModel model, String origin, String destination) {
		ValueStructureModel des = null;
		if(destination.isBlank()) {
			des = root;
		}else {
			des = root.findByPath(destination);
		}
		ValueStructureModel ori = null;
		if(origin.isBlank()) {
			ori = root;
		}else {
			ori = root.findByPath(origin);
		}
		if(des != null && ori != null) {
			if(des.isFolder() && ori.isFolder()) {
				/** 
				 * Skip the move when the destination is the
				 * moved item itself.
				 */
				String selected = origin+"/"+model.getName();
				if(selected.startsWith("/")) {
					selected = selected.substring(1);
				}
				if(!selected.equalsIgnoreCase(destination)) {
					// Added to the destination before detaching from the origin, then saved and
					// dynamic vars re-registered.
					des.addValue(model);
					ori.detach(model);
					save();
					// Update the state registration within the states manager
					reloadDynamicVars();
				}
			}else {
				Logger.get().logError("Values", 
						"Could not move the Value as it seems the origin or the destination is not a folder.");
			}
		}else {
			Logger.get().logError("Values", 
					"Could not move the Value as it seems the origin or the destination folder is not existing.");
		}
	}

	/**
	 * Registers all values as dynamic vars.
	 */
	public void loadDynamicVars() {
		DynamicGroup group = new DynamicGroup(Messages.getString("ActionCat.states"));
		root.addDynamicVars(group);
		// register is for the first load; later changes go through registerOrUpdate in
		// reloadDynamicVars.
		DynamicVarManager.get().register(group);
	}

	/**
	 * Re-Registers all values as dynamic vars.
	 */
	public void reloadDynamicVars() {
		DynamicGroup group = new DynamicGroup(Messages.getString("ActionCat.states"));
		root.addDynamicVars(group);
		DynamicVarManager.get().registerOrUpdate(group);
	}

	/**
	 * Build and return the menu.
	 * @return ContextMenu
	 */
	public ContextMenu getMenu() {
		ContextMenu result = new ContextMenu();
		result.getItems().addAll(root.getMenus());
		return result;
	}

	/**
	 * 
	 * Returns the TrreItem list.
	 * @param searchValue
	 * @param boolean includeLocalStates Indicates if the 10 local states have to be
	 * added as well.
	 * @return ArrayList<TreeItem<ValueStructureModel>>
	 */
	public ArrayList<TreeItem<ValueStructureModel>> getTreeStructure(String searchValue, boolean includeLocalStates) {
		ArrayList<TreeItem<ValueStructureModel>> result = new ArrayList<TreeItem<ValueStructureModel>>();
		if(includeLocalStates) {
			result.add(getLocalStatesTreetructure());
		}
		result.addAll(root.getTreeStructure(searchValue, false));
		return result;
	}
	
	private TreeItem<ValueStructureModel> getLocalStatesTreetructure(){
		ValueStructureModel baseModel = new ValueStructureModel();
		baseModel.setFolder(true);
		baseModel.setName(Messages.getString("LocalStates.local_values"));
		TreeItem<ValueStructureModel> baseItem = new TreeItem<ValueStructureModel>(baseModel);
		
		// Add all 10 Local States
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_1);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_2);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_3);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_4);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_5);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_6);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_7);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_8);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_9);
		addChild(baseItem, LocalStatesManager.LOCAL_STATE_10);
		
		// Add the structure to the main tree item.
		return baseItem;
		
	}
	
	private void addChild(TreeItem<ValueStructureModel> baseItem, StateInfo state) {
		ValueStructureModel model = new ValueStructureModel();
		model.setName(state.prettyName);
		// Local states get a Value with an empty default so they can be shown in the same tree as
		// custom values.
		model.setStateObject(new Value(state.code, state.prettyName, ""));
		TreeItem<ValueStructureModel> item = new TreeItem<ValueStructureModel>(model);
		baseItem.getChildren().add(item);
	}
	
	/**
	 * Returns the total value state count.
	 * @return
	 */
	public int getStateCount() {
		return root.getStateCount();
	}
	
	public ArrayList<Value> getValuesFlatlist(){
		ArrayList<Value> result = new ArrayList<Value>();
		result.addAll(root.getValuesFlatlist());
		return result;
	}
}
