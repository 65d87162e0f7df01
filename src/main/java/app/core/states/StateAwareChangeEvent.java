package app.core.states;

/**
 * Posted on the event bus when the value of a state changes.
 */
public class StateAwareChangeEvent {

	private final String id;
	private final String value;

	/**
	 * The id names the state, and the value is its new text.
	 */
	public StateAwareChangeEvent(String id, String value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public String getStringValue() {
		return value;
	}
}
