package app.core.dynamicvar;

import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.frames.Messages;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.StateStore;

import java.util.ArrayList;

/**
 * Something a flow can read or insert into text: a state, a value, a local value or the on/off
 * state of the button itself. It knows its display name, its text code (if it can be inserted
 * into text), its type for comparing and how to read its current state.
 */
public class DynamicVar {

	/**
	 * Receives the variable chosen in a menu.
	 */
	public interface TagOptionListener {
		void onClickedOption(DynamicVar value);
	}

	public static final int TYPE_TEXT = 0;
	public static final int TYPE_NUMBER = 1;
	public static final int TYPE_CHOICE = 2;
	public static final int TYPE_TIME = 3;

	public static final int SOURCE_STATE = 0;
	public static final int SOURCE_VALUE = 1;
	public static final int SOURCE_LOCAL = 2;
	public static final int SOURCE_BUTTON = 3;

	/**
	 * Returned by getCurrentState when nothing is known about the variable.
	 */
	public static final String NO_STATE = "No state found...";

	public static final String BUTTON_ON = "On";
	public static final String BUTTON_OFF = "Off";

	/**
	 * The on/off state of the button running the flow.
	 */
	public static final DynamicVar ButtonStateVar = createButtonStateVar();

	private final int source;
	private final String stateId;
	private final String name;
	private final String code;
	private final int type;
	/**
	 * Empty rather than null, so callers can test isEmpty() directly.
	 */
	private String pluginName = "";
	private ArrayList<?> choices = new ArrayList<>();
	private Class<?> choicesClass = String.class;

	private DynamicVar(int source, String stateId, String name, String code, int type) {
		this.source = source;
		this.stateId = stateId;
		this.name = name;
		this.code = code;
		this.type = type;
	}

	private static DynamicVar createButtonStateVar() {
		// No code, so the button state is never offered by INSERTABLE menus.
		DynamicVar var = new DynamicVar(SOURCE_BUTTON, "", Messages.getString("DynamicVar.button_state"), null, TYPE_CHOICE);
		ArrayList<String> options = new ArrayList<>();
		options.add(BUTTON_ON);
		options.add(BUTTON_OFF);
		var.choices = options;
		return var;
	}

	/**
	 * A variable for a registered state. States with options become choices.
	 */
	public static DynamicVar fromStateObject(StateInfo info) {
		int type = TYPE_TEXT;
		ArrayList<?> choices = new ArrayList<>();
		Class<?> choicesClass = String.class;
		// optionsV2 wins over options when both are set, and the choices are then IntStringPair
		// objects instead of String.
		if (info.optionsV2 != null && !info.optionsV2.isEmpty()) {
			type = TYPE_CHOICE;
			choices = new ArrayList<IntStringPair>(info.optionsV2);
			choicesClass = IntStringPair.class;
		} else if (info.options != null && !info.options.isEmpty()) {
			type = TYPE_CHOICE;
			choices = new ArrayList<String>(info.options);
		}
		// A state whose code contains "$local{" is read from the flow's local states by code, not
		// through StateAwarenessManager.
		int source = info.code != null && info.code.contains("$local{") ? SOURCE_LOCAL : SOURCE_STATE;
		DynamicVar var = new DynamicVar(source, info.id, info.prettyName, info.code, type);
		var.choices = choices;
		var.choicesClass = choicesClass;
		var.pluginName = info.pluginName == null ? "" : info.pluginName;
		return var;
	}

	/**
	 * A variable for a user-defined value, or for a local value when its id is a $local{...}
	 * code.
	 */
	public static DynamicVar fromValue(Value value) {
		int type = value.isNumber() ? TYPE_NUMBER : TYPE_TEXT;
		// For values the id decides what is local; for states it is the code.
		int source = value.getId().contains("$local{") ? SOURCE_LOCAL : SOURCE_VALUE;
		return new DynamicVar(source, value.getId(), value.getPrettyName(), value.getCode(), type);
	}

	/**
	 * Reads the current state.
	 *
	 * @param pageId       the page of the button, used for the button state
	 * @param loc          the location of the button, used for the button state
	 * @param initialState the button's initial on/off state
	 * @param localStates  the local values of the running flow, may be null
	 * @return the current state as text, or NO_STATE when it is not known
	 */
	public String getCurrentState(String pageId, GridLocation loc, boolean initialState, LocalStates localStates) {
		switch (source) {
			case SOURCE_BUTTON: {
				boolean state = initialState;
				// Without page or location the stored state cannot be looked up, so initialState
				// is used.
				if (pageId != null && loc != null) {
					state = StateStore.getInstance().getBoolState(pageId, loc, initialState);
				}
				return state ? BUTTON_ON : BUTTON_OFF;
			}
			case SOURCE_LOCAL: {
				if (localStates == null) {
					return NO_STATE;
				}
				// Only a null localStates gives NO_STATE; a local value that is not set reads as
				// "".
				String value = localStates.get(code);
				return value == null ? "" : value;
			}
			default: {
				// A live state takes precedence; a null value reads as "".
				StateAwareness<?> awareness = StateAwarenessManager.getInstance().getStateById(stateId);
				if (awareness != null) {
					Object value = awareness.get();
					return value == null ? "" : String.valueOf(value);
				}
				// A value with no live state falls back to its default value.
				if (source == SOURCE_VALUE) {
					Value value = ValueManager.get().getValueById(stateId);
					if (value != null) {
						return value.getDefaultValue() == null ? "" : value.getDefaultValue();
					}
				}
				// Also reached for a SOURCE_STATE variable whose state is not registered.
				return NO_STATE;
			}
		}
	}

	/**
	 * @return the text token replaced by the current state, or null when it cannot be inserted
	 */
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return TYPE_NUMBER, TYPE_CHOICE, TYPE_TIME or TYPE_TEXT
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return SOURCE_STATE, SOURCE_VALUE, SOURCE_LOCAL or SOURCE_BUTTON
	 */
	public int getSource() {
		return source;
	}

	/**
	 * @return the state id, the value id or the local code; empty for the button state
	 */
	public String getStateId() {
		return stateId;
	}

	/**
	 * @return the plugin that owns the state, empty for other variables
	 */
	public String getPluginName() {
		return pluginName;
	}

	/**
	 * Empty unless the type is TYPE_CHOICE.
	 */
	public ArrayList<?> getChoices() {
		return choices;
	}

	/**
	 * @return the class of the choice objects (String unless the options are of another kind)
	 */
	public Class<?> getChoicesClass() {
		return choicesClass;
	}

	@Override
	public String toString() {
		return name;
	}
}
