package app.core.states.localevents;

import java.util.ArrayList;

/**
 * Posted on the event bus when the list of choices of a state is replaced.
 */
public class StateAwareChangeChoiceListEvent {

	private final String stateId;
	private final ArrayList<String> values;
	private final String nameOrId;

	/**
	 * The list reference is kept as given, so later changes by the caller show in the event.
	 */
	public StateAwareChangeChoiceListEvent(String stateId, ArrayList<String> values, String nameOrId) {
		this.stateId = stateId;
		this.values = values;
		this.nameOrId = nameOrId;
	}
}
