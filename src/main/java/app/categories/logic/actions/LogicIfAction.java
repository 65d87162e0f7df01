/*
 * Holds the three settings of an if block (state id, compare value, compare type), stores them as
 * JSON and builds the inline editor for them. The editor's state chooser offers local values,
 * states and plugin states filtered to comparable ones, and shows the chosen entry by name through
 * getStateName. The error code is set from outside through setErrorCode; any non-zero code makes
 * isValid false, and code 11 selects the missing end-if message.
 */
package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.LocalStatesManager;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.section.values.ValueManager;
import app.section.values.model.Value;

import java.util.ArrayList;

import javafx.geometry.Side;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

/**
 * Opens an if block: the block runs when the state compares to the value. The flow runner evaluates
 * it through StateUtils.checkIfStatement; running the action itself does nothing.
 */
public class LogicIfAction extends BaseAction {

	private static final long serialVersionUID = 7383502734211542816L;

	public static final String TYPE = "LOGIC_IF_ACTION";

	/** Compare types. */
	public static final int COMPARE_EQUAL = 0;
	/**
	 * Only 1 is treated as not equal by getUserDataString and the editor; any other stored number
	 * shows as equal.
	 */
	public static final int COMPARE_NOT_EQUAL = 1;

	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_COMPARE_VALUE = "kCV";
	private static final String KEY_COMPARE_TYPE = "kCT";

	/**
	 * May hold a local value's code, a state id or a value id, depending on what was chosen in
	 * showStateMenu.
	 */
	private String stateId = "";
	private String compareValue = "";
	private int compareType = COMPARE_EQUAL;

	/** 0 no error; 11 no end if closes the block. */
	private int errorCode = 0;

	public LogicIfAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "If Statement");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// evaluated by the flow runner
	}

	/**
	 * @return the id of the state to compare
	 */
	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		// Null becomes empty so getStateName and getUserDataString never meet a null id.
		this.stateId = stateId == null ? "" : stateId;
	}

	/**
	 * @return the value the state is compared to; may hold state codes
	 */
	public String getCompareValue() {
		return compareValue;
	}

	public void setCompareValue(String compareValue) {
		this.compareValue = compareValue == null ? "" : compareValue;
	}

	/**
	 * @return COMPARE_EQUAL or COMPARE_NOT_EQUAL
	 */
	public int getCompareType() {
		return compareType;
	}

	public void setCompareType(int compareType) {
		this.compareType = compareType;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public boolean isValid() {
		// Both the error code and the base checks must pass.
		return errorCode == 0 && super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		if (errorCode == 11) {
			return Messages.getString("BadAction.logic_if_action_no_end_if");
		}
		return super.getInvalidMessage();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_TYPE, TYPE);
		json.put(KEY_STATE_ID, stateId);
		json.put(KEY_COMPARE_VALUE, compareValue);
		json.put(KEY_COMPARE_TYPE, compareType);
		return json;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Each missing key keeps the field's current value, so partial JSON only overrides what it
		// names.
		stateId = json.optString(KEY_STATE_ID, stateId);
		compareValue = json.optString(KEY_COMPARE_VALUE, compareValue);
		compareType = json.optInt(KEY_COMPARE_TYPE, compareType);
	}

	@Override
	public String getUserDataString() {
		// For example state id "vol", type 1 and value "5" give "vol != 5"; type 0 gives "vol ==
		// 5".
		return stateId + (compareType == COMPARE_NOT_EQUAL ? " != " : " == ") + compareValue;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		// The list order must match the index picked below: equal at 0, not equal at 1.
		ArrayList<IntStringPair> comparators = new ArrayList<>();
		comparators.add(new IntStringPair(COMPARE_EQUAL, Messages.getString("Compare.is_equal")));
		comparators.add(new IntStringPair(COMPARE_NOT_EQUAL, Messages.getString("Compare.is_not_equal")));

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, "IF");
		container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, getStateName(), this::showStateMenu);
		// Type 1 selects index 1; every other type selects index 0, the equal entry.
		container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class,
				comparators.get(compareType == COMPARE_NOT_EQUAL ? 1 : 0), comparators,
				newValue -> setCompareType(((IntStringPair) newValue).getKey()));
		container.addText(InlineActionContainer.SECTION_END, compareValue, newValue -> setCompareValue((String) newValue));
		return container;
	}

	/**
	 * Opens the menu of values, local values and states; the chosen one becomes the compared state.
	 */
	private void showStateMenu(DropDownMultiLevel chooser) {
		MaxSizedContextMenu popup = new MaxSizedContextMenu();
		popup.setMaxHeight(500);
		DynamicVar.TagOptionListener listener = var -> {
			// Local values are looked up by their code.
			setStateId(var.getSource() == DynamicVar.SOURCE_LOCAL ? var.getCode() : var.getStateId());
			chooser.setText(getStateName());
		};
		// One criteria filters all three menus, added to the popup in the order local values,
		// states, plugin states.
		DynamicVarCriteria criteria = new DynamicVarCriteria(DynamicVarCriteria.COMPARABLE);
		DynamicVarManager.get().getMenuLocalStatesAndValues(criteria, popup, listener);
		DynamicVarManager.get().getMenuStates(criteria, popup, listener);
		DynamicVarManager.get().getMenuPluginStates(criteria, popup, listener);
		popup.show(chooser, Side.BOTTOM, 0, 0);
	}

	/**
	 * @return the name of the compared state, value or local value, else its id
	 */
	private String getStateName() {
		// Local value codes are checked first, then states, then values; an id matching none is
		// shown as it is, so an empty id shows as empty text.
		for (StateInfo info : LocalStatesManager.LOCAL_STATES) {
			if (stateId.equals(info.code)) {
				return info.prettyName;
			}
		}
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
		// A state that exists but reports an unknown state falls through to the value lookup.
		if (state != null && state.getStateInfo() != null && !state.getStateInfo().isUnknownState()) {
			return state.getStateInfo().prettyName;
		}
		Value value = ValueManager.get().getValueById(stateId);
		return value != null ? value.getPrettyName() : stateId;
	}
}
