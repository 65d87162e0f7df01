package app.core.objects;

/**
 * An action picked for copying or duplicating: its index in the list it came from and its JSON.
 */
public class SelectedAction {

	/**
	 * Kept as JSON text, so later edits of the listed action do not reach it.
	 */
	private final String json;

	public SelectedAction(int index, String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
}
