package app.categories.logic.actions.models;

import app.core.dynamicvar.DynamicGroup;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.StateStore;

import java.time.LocalTime;

import org.json.JSONObject;

/**
 * One line of an extended if: a variable, a compare type, a value, and the connector (0 none,
 * 1 AND, 2 OR, 3 XOR, 4 NAND, 5 NOR, 6 XNOR) joining it with the next line.
 * <p>
 * Compare ids: 0 equal, 1 not equal, 2 greater (later), 3 less (earlier), 4 contains, 5 does not
 * contain, 6 begins with, 7 ends with, 8-11 text length is, is not, less than, greater than; for
 * times 30-32 hour, minute, second equal, 33-35 not equal, 36-37 minute, second later than, 38-39
 * minute, second earlier than.
 */
public class IfActionLineModel {

	private static final String KEY_VAR_SOURCE = "kVS";
	private static final String KEY_VAR_ID = "kVI";
	private static final String KEY_COMPARE_ID = "kCI";
	private static final String KEY_VALUE = "kV";
	private static final String KEY_LINE_CONNECTOR_ID = "kLC";

	private DynamicVar dynamicVar = null;
	/** Source and id of the variable, kept to find it again after loading. */
	private int varSource = -1;
	private String varId = "";

	private int compareId = 0;
	private String value = "";
	private int lineConnectorId = 0;

	/**
	 * @return the variable compared by this line, or null when none is chosen or it no longer exists
	 */
	public DynamicVar getDynamicVar() {
		// varSource -1 means no variable was chosen. A found variable is cached, but a failed
		// lookup stays null and is tried again on every call.
		if (dynamicVar == null && varSource >= 0) {
			dynamicVar = findDynamicVar(varSource, varId);
		}
		return dynamicVar;
	}

	public void setDynamicVar(DynamicVar dynamicVar) {
		this.dynamicVar = dynamicVar;
		// Source and id are kept in step with the variable so toJson can store them. A null
		// variable resets them to -1 and "".
		this.varSource = dynamicVar == null ? -1 : dynamicVar.getSource();
		this.varId = dynamicVar == null || dynamicVar.getStateId() == null ? "" : dynamicVar.getStateId();
	}

	public int getCompareId() {
		return compareId;
	}

	public void setCompareId(int compareId) {
		this.compareId = compareId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	public int getLineConnectorId() {
		return lineConnectorId;
	}

	public void setLineConnectorId(int lineConnectorId) {
		this.lineConnectorId = lineConnectorId;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_VAR_SOURCE, varSource);
		json.put(KEY_VAR_ID, varId);
		json.put(KEY_COMPARE_ID, compareId);
		json.put(KEY_VALUE, value);
		json.put(KEY_LINE_CONNECTOR_ID, lineConnectorId);
		return json;
	}

	public void fromJson(JSONObject json) {
		// Drops the cached variable so the next getDynamicVar looks it up again from the loaded
		// source and id.
		dynamicVar = null;
		varSource = json.optInt(KEY_VAR_SOURCE, -1);
		varId = json.optString(KEY_VAR_ID, "");
		compareId = json.optInt(KEY_COMPARE_ID, 0);
		value = json.optString(KEY_VALUE, "");
		lineConnectorId = json.optInt(KEY_LINE_CONNECTOR_ID, 0);
	}

	/**
	 * Finds the variable by source and id among the registered variables, states, local values and
	 * values.
	 */
	private static DynamicVar findDynamicVar(int source, String id) {
		// A button source always resolves to the shared ButtonStateVar, whatever the id.
		if (source == DynamicVar.SOURCE_BUTTON) {
			return DynamicVar.ButtonStateVar;
		}
		for (DynamicGroup group : DynamicVarManager.get().getGroups()) {
			for (DynamicVar var : group.getVars()) {
				if (var.getSource() == source && id.equals(var.getStateId())) {
					return var;
				}
			}
		}
		// Local states match on either id or code. The script result state is checked after the
		// list.
		if (source == DynamicVar.SOURCE_LOCAL) {
			for (StateInfo info : LocalStatesManager.LOCAL_STATES) {
				if (id.equals(info.id) || id.equals(info.code)) {
					return DynamicVar.fromStateObject(info);
				}
			}
			StateInfo result = LocalStatesManager.LOCAL_STATE_MAC_SCRIPT_RESULT;
			if (id.equals(result.id) || id.equals(result.code)) {
				return DynamicVar.fromStateObject(result);
			}
		}
		// Registered states are searched for both state and local sources.
		if (source == DynamicVar.SOURCE_STATE || source == DynamicVar.SOURCE_LOCAL) {
			StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(id);
			if (state != null && state.getStateInfo() != null) {
				return DynamicVar.fromStateObject(state.getStateInfo());
			}
		}
		// Values are searched last, for any source, by id only.
		Value val = ValueManager.get().getValueById(id);
		if (val != null) {
			return DynamicVar.fromValue(val);
		}
		return null;
	}

	/**
	 * Compares the current state of the variable with the value (state codes in the value are
	 * replaced first).
	 *
	 * @return true when the line holds; false when there is no variable or the values cannot be
	 *         compared
	 */
	public boolean evaluate(String pageId, GridLocation loc, boolean defaultState, LocalStates localStates) {
		DynamicVar var = getDynamicVar();
		if (var == null) {
			return false;
		}
		String current = var.getCurrentState(pageId, loc, defaultState, localStates);
		if (current == null) {
			current = "";
		}
		// A null replacement counts as empty, so the string tests below never see null.
		String expected = StateStore.formatWithStateReplacement(value, localStates);
		if (expected == null) {
			expected = "";
		}
		boolean isTime = var.getType() == DynamicVar.TYPE_TIME;

		// The default case covers the time-part ids 30-39. Any other id evaluates to false.
		switch (compareId) {
			case 0:
				return isEqual(current, expected);
			case 1:
				return !isEqual(current, expected);
			case 2:
				// compareTimes returns 0 when either side is not a time, so both "later" and
				// "earlier" are false then.
				return isTime ? compareTimes(current, expected) > 0 : compareValues(current, expected) > 0;
			case 3:
				return isTime ? compareTimes(current, expected) < 0 : compareValues(current, expected) < 0;
			case 4:
				return current.contains(expected);
			case 5:
				return !current.contains(expected);
			case 6:
				return current.startsWith(expected);
			case 7:
				return current.endsWith(expected);
			case 8:
			case 9:
			case 10:
			case 11:
				return compareLength(current.length(), expected, compareId);
			default:
				return compareTimePart(current, expected, compareId);
		}
	}

	private static Double toNumber(String text) {
		try {
			// Surrounding spaces are ignored, so " 5 " parses as 5.
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Both sides numeric means a numeric test, so "5" equals "5.0". Otherwise the text is compared
	 * ignoring case. The contains, begins-with and ends-with tests are case-sensitive.
	 */
	private static boolean isEqual(String current, String expected) {
		Double a = toNumber(current);
		Double b = toNumber(expected);
		if (a != null && b != null) {
			return a.doubleValue() == b.doubleValue();
		}
		return current.equalsIgnoreCase(expected);
	}

	/**
	 * Compares as numbers when both are numbers, else as text.
	 */
	private static int compareValues(String current, String expected) {
		Double a = toNumber(current);
		Double b = toNumber(expected);
		if (a != null && b != null) {
			return Double.compare(a, b);
		}
		// This text order is case-sensitive and character by character, so "10" sorts before "9".
		return current.compareTo(expected);
	}

	/**
	 * @return the order of two times (HH:mm or HH:mm:ss), or 0 when either is not a time
	 */
	private static int compareTimes(String current, String expected) {
		LocalTime a = toTime(current);
		LocalTime b = toTime(expected);
		if (a == null || b == null) {
			return 0;
		}
		return a.compareTo(b);
	}

	private static LocalTime toTime(String text) {
		try {
			// Only ISO times parse, such as "09:05" or "09:05:30". "9:05" needs a two-digit hour,
			// so it yields null.
			return LocalTime.parse(text.trim());
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean compareLength(int length, String expected, int compareId) {
		Double number = toNumber(expected);
		if (number == null) {
			return false;
		}
		// The fraction is cut off, so an expected "3.9" tests against length 3.
		int size = number.intValue();
		switch (compareId) {
			case 8:
				return length == size;
			case 9:
				return length != size;
			case 10:
				return length < size;
			default:
				return length > size;
		}
	}

	private static boolean compareTimePart(String current, String expected, int compareId) {
		LocalTime time = toTime(current);
		Double number = toNumber(expected);
		if (time == null || number == null) {
			return false;
		}
		// The fraction is cut off, so "30.7" compares the part with 30.
		int part = number.intValue();
		switch (compareId) {
			case 30:
				return time.getHour() == part;
			case 31:
				return time.getMinute() == part;
			case 32:
				return time.getSecond() == part;
			case 33:
				return time.getHour() != part;
			case 34:
				return time.getMinute() != part;
			case 35:
				return time.getSecond() != part;
			case 36:
				return time.getMinute() > part;
			case 37:
				return time.getSecond() > part;
			case 38:
				return time.getMinute() < part;
			case 39:
				return time.getSecond() < part;
			default:
				return false;
		}
	}
}
