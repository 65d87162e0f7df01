package app.section.events;

import app.core.api.Api;
import app.core.logging.Logger;
import app.section.flows.FlowTemplate;
import app.utils.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * Singleton keeping the global events: entries whose action list starts with an event and that
 * run whatever page the device shows. They are stored encrypted as a JSON array in
 * globalevents.dat in the data folder.
 */
public class GlobalEventManager {

	private static final String DATAFILE_NAME = "globalevents.dat";

	private static volatile GlobalEventManager instance;

	private final CopyOnWriteArrayList<FlowTemplate> events = new CopyOnWriteArrayList<>();

	private GlobalEventManager() {
		load();
		// TODO(events): run the actions of an entry when its event matches, through
		// ExecuteFlowThread(actions, listener, localStates)
	}

	public static GlobalEventManager get() {
		if (instance == null) {
			synchronized (GlobalEventManager.class) {
				if (instance == null) {
					instance = new GlobalEventManager();
				}
			}
		}
		return instance;
	}

	private static File getDataFile() {
		return new File(Api.getBaseDataDir() + File.separator + DATAFILE_NAME);
	}

	/**
	 * Reads the entries from the data file; a missing file gives no entries.
	 */
	public void load() {
		events.clear();
		File file = getDataFile();
		if (!file.exists()) {
			return;
		}
		try {
			String data = CryptoUtils.decrypt(FileUtils.readFileToString(file, "UTF-8"));
			JSONArray array = new JSONArray(data);
			for (int i = 0; i < array.length(); i++) {
				events.add(FlowTemplate.createFromJson(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			Logger.get().logError("Global Events", "Could not load the global events: " + e.getMessage());
		}
	}

	/**
	 * Writes all entries to the data file.
	 */
	public void save() {
		JSONArray array = new JSONArray();
		for (FlowTemplate event : events) {
			array.put(event.toJson());
		}
		try {
			FileUtils.writeStringToFile(getDataFile(), CryptoUtils.encrypt(array.toString()), "UTF-8");
		} catch (Exception e) {
			Logger.get().logError("Global Events", "Could not save the global events: " + e.getMessage());
		}
	}

	public ArrayList<FlowTemplate> getEvents() {
		return new ArrayList<>(events);
	}

	public boolean hasEventWithId(int id) {
		for (FlowTemplate event : events) {
			if (event.getId() == id) {
				return true;
			}
		}
		return false;
	}

	public void addAndSave(FlowTemplate event) {
		events.add(event);
		save();
	}

	public void removeAndSave(FlowTemplate event) {
		events.remove(event);
		save();
	}
}
