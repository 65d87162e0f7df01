package app.core.states.localevents;

import app.core.objects.GridLocation;

/**
 * Posted on the event bus when a state changes that events on the current page can react to:
 * either a named state with a text value (scene changes, source visibility, statistics) or the
 * on/off state of a button at a grid location.
 */
public class StateChangeEvent {

	/**
	 * Id used for changes of a button's on/off state.
	 */
	public static final String ID_BUTTON_STATE = "STATE_ID_BUTTON_STATE";

	private final String id;
	private final String stringValue;
	private final boolean value;
	private final GridLocation buttonGridLocation;

	/**
	 * A named state that changed to a text value.
	 */
	public StateChangeEvent(String id, String stringValue) {
		// A null id becomes "", so getId never returns null.
		this.id = id == null ? "" : id;
		this.stringValue = stringValue;
		// Unused for named states.
		this.value = false;
		this.buttonGridLocation = null;
	}

	/**
	 * The on/off state of the button at the given location changed.
	 */
	public StateChangeEvent(GridLocation buttonGridLocation, boolean value) {
		// All button events share one id, so buttons are told apart by getButtonGridLocation.
		this.id = ID_BUTTON_STATE;
		this.stringValue = null;
		this.value = value;
		this.buttonGridLocation = buttonGridLocation;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the new text value, null for button state changes
	 */
	public String getStringValue() {
		return stringValue;
	}

	public boolean isValue() {
		return value;
	}

	/**
	 * @return the location of the changed button, null for named states
	 */
	public GridLocation getButtonGridLocation() {
		return buttonGridLocation;
	}
}
