package app.section.pages.autonav.processlist;

import org.json.JSONArray;

/**
 * The list of running processes and their window titles, a JSON array of objects with "process"
 * and "title". Posted on the event bus (PubSub), on any thread.
 */
public class ListOfProcInfoAvailableMsg {

	private final JSONArray procinfoList;

	public ListOfProcInfoAvailableMsg(JSONArray procinfoList) {
		// Stored as passed, so later changes to the array show through the getter.
		this.procinfoList = procinfoList;
	}

	/**
	 * @return the list, or null when none was received
	 */
	public JSONArray getProcinfoList() {
		return procinfoList;
	}
}
