/*
 * Defines a logic action that runs a regular-expression replacement on the text of a chosen state
 * and writes the result back. The result goes to LocalStates when the state id contains "$local{",
 * and to StateAwarenessManager otherwise. Settings live in BaseAction's data map: KEY_STATE holds
 * the selected state as JSON, which each method re-parses with Value.fromJsonString, while
 * KEY_REGEX and KEY_VAL hold the pattern and the replacement. getActionLayout builds an inline
 * editor whose text fields and state selector write straight into that data.
 */
package app.categories.states.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class LogicStateReplaceTextAction extends BaseAction {

	public static String TYPE = "LOGIC_REPLACE_IN_STATE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	private static final String KEY_STATE = "kS";
	private static final String KEY_REGEX = "kR";
	private static final String KEY_VAL = "kV";

	private DropDownMultiLevel stateControl = null;

	/**
	 * Registers display metadata through setInfo and seeds all three data keys with empty strings
	 * before any edit.
	 */
	public LogicStateReplaceTextAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Replace In Global State");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_replace_in_state"));
		setInfo("kCI", 17);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_STATE, "");
		addData(KEY_REGEX, "");
		addData(KEY_VAL, "");
	}

	@Override
	public String writeLogLine() {
		// Falls back to "[Value?]" when the stored state cannot be parsed. Example: regex "a+",
		// replacement "b" and state "Title" give "[Replace In Global State] 'a+' with 'b' in
		// Title".
		String state = "[Value?]";
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
			state = stateValue.getPrettyName();
		} catch (Exception e) {
		}
		String reg = (String) getData(KEY_REGEX);
		String val = (String) getData(KEY_VAL);
		return ("[" + getInfo("kName") + "] " + "'" + reg + "' with '" + val + "' in " + state);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// A parse failure and a null result are logged separately as (01) and (02); either one
		// ends the action before any state is read.
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
			Logger.get().logError("State System", "Cannot write url content to an not existing Value (01)");
			return;
		}
		if(stateValue == null){
			Logger.get().logError("State System", "Cannot write url content to an not existing Value (02)");
			return;
		}

		// Both the pattern and the replacement are expanded with state values first; only the
		// replacement then has each {tpnewline} turned into the platform line separator.
		String regex = StateStore.formatWithStateReplacement((String) getData(KEY_REGEX), localStates);
		String val = StateStore.formatWithStateReplacement((String) getData(KEY_VAL), localStates);
		val = val.replace("{tpnewline}", System.lineSeparator());
		try{
			if(stateValue.getId().contains("$local{")){
				if(localStates == null)
					localStates = new LocalStates();
				String stateText = localStates.get(stateValue.getId());
				// String.replaceAll treats regex as a Java pattern and val as a replacement in
				// which $n and backslash are special; for example, "a+" with "b" turns "caaat"
				// into "cbt".
				String result = stateText.replaceAll(regex, val);
				localStates.set(stateValue.getId(), result);
			} else {
				String stateText = (String) StateAwarenessManager.getInstance().getStateById(stateValue.getId()).get();
				String result = stateText.replaceAll(regex, val);
				StateAwarenessManager.getInstance().updateState(stateValue.getId(), result);
			}
		}catch (Exception e){
			Logger.get().logError("State System", "Could not find and replace in the state with ID : " + stateValue.getId());
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The inline editor is built once and then reused through the inherited container field.
		if(container != null)
			return container;

		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
		} catch (Exception e) {
		}

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicStateReplaceTextAction.replace_using_regex"));
		// Each text edit is stored at once via updateData, so doAction and writeLogLine always
		// read the latest text.
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_REGEX), (newvalue) -> updateData(KEY_REGEX, newvalue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicStateReplaceTextAction.prefex_value"));
		container.addText(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_VAL), (newvalue) -> updateData(KEY_VAL, newvalue));
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("LogicStateReplaceTextAction.prefex_state"));
		String name = "";
		if(stateValue != null){
			name = stateValue.getPrettyName();
		}
		// If the stored state fails to parse, the selector's label is left empty.
		stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_END, name, (view) -> showStateMenu());
		return container;
	}

	public boolean hasReferenceToValueId(Value value){
		Value stateValue = null;
		try {
			stateValue = Value.fromJsonString((String) getData(KEY_STATE));
			// Ids are compared ignoring case; if parsing or comparison throws, the method returns
			// true and so counts the action as a reference.
			if(stateValue.getId().equalsIgnoreCase(value.getId()))
				return true;
			else
				return false;
		} catch (Exception e) {
			return true;
		}
	}

	private void showStateMenu(){
		String strColor = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int)getInfo("kColorIndex")));
		String strColorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int)getInfo("kColorIndex")));

		// The selected state's full JSON is stored so later parses recover its id and pretty name;
		// the selector label and the error label update right away.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, strColor, strColorDark, true, value -> {updateData(KEY_STATE, value.getStateObject().getJson().toString());
			String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}
}
