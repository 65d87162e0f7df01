/*
 * An action that, when run, picks a random integer in an inclusive range and writes it as text to
 * a state, either in the run's local states or through the state awareness manager. Each bound is
 * held both as an int and as text; non-blank text wins and is resolved for state references and
 * parsed each time the action runs or is described, overwriting the int. The same fields are saved
 * to and loaded from JSON, and getActionLayout builds a cached row of controls whose text
 * listeners write edits back into the text bounds. clearVisuals detaches those listeners.
 */
package app.categories.states.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.ValueManager;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;
import java.util.Random;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicRandomizeCustomState extends BaseAction {

	private static final long serialVersionUID = -6998810736775120433L;
	
	public static final String TYPE = "RANDOM_CUSTOM_STATE_ACTION";
	private static final String PRETTY_TYPE = "Randomize Custom State";
	/* Main color */
	public static final int THEME_COLOR_INDEX = 1;
	
	
	/**
	 * These short keys are how fromJsonString finds each field in saved JSON, so changing one
	 * stops older saved data from loading that field.
	 */
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_RNDM_START = "kS";
	private static final String KEY_RNDM_END = "kE";
	private static final String KEY_RNDM_START_STRING = "kSS";
	private static final String KEY_RNDM_END_STRING = "kES";
	

	// The id to set
	private String id = "";
	
	// The range of values for the randomization
	private int start = 0;
	/**
	 * The defaults give the inclusive range 0..5, which has six possible results.
	 */
	private int end = 5;
	/**
	 * Blank or null text means the matching int bound is used as it is.
	 */
	private String startString = "";
	private String endString = "";
	
	// The range value fields
	private IntFieldWithTag valueStartField;
	private IntFieldWithTag valueEndField;
	private ComboBox<String> valueCombobox = new ComboBox<String>();
	// The state id tag view
	private DropDownMultiLevel stateControl = null;

	@Override
	public void clearVisuals() {
		// The listener is removed before the field reference is dropped, because removal needs the
		// same listener instance that getActionLayout added.
		if(valueStartField != null) {
			valueStartField.getTextFieldPart().textProperty().removeListener(startValueChangeListener);
			valueStartField = null;
		}
		if(valueEndField != null) {
			valueEndField.getTextFieldPart().textProperty().removeListener(endValueChangeListener);
			valueEndField = null;
		}
		// After this the combobox stays null, and the null check lets clearVisuals run again
		// without failing.
		if(valueCombobox != null) {
			valueCombobox.getItems().clear();
			valueCombobox.setCellFactory(null);
			valueCombobox = null;
		}
		super.clearVisuals();
	}
	
	
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// A failed resolve or parse is only logged, and start keeps its last value. A successful
		// parse overwrites start, so toJson later saves the parsed number.
		if(startString != null && !startString.isBlank()) {
			// the start is a string
			try {
				String finalStartString = StateStore.formatWithStateReplacement(startString, localStates);
				start = Integer.parseInt(finalStartString);
			} catch (Exception exception) {
				// Could not parse to start int
				Logger.get().logError("Action Flow", "Could not convert the start value into a number. " + exception.getMessage());
			}
		}
		
		if(endString != null && !endString.isBlank()) {
			// the end is a string
			try {
				String finalEndString = StateStore.formatWithStateReplacement(endString, localStates);
				end = Integer.parseInt(finalEndString);
			} catch (Exception exception) {
				// Could not parse to end int
				Logger.get().logError("Action Flow", "Could not convert the end value into a number. " + exception.getMessage());
			}
		}
		
		// Calculate range
		int range = end - start;

		// Randomizer
		Random rnd = new Random();
		
		// This rejects end below start. For start 3 and end 1, range is -2 and range + 1 is -1, so
		// only an error is logged and no state is written. Int overflow ends up here too: start
		// Integer.MIN_VALUE and end Integer.MAX_VALUE give a range of -1.
		if(range +1 < 1) {
			// Could not randomize as the range is not correct
			Logger.get().logError("Action Flow", "Could not randomize to value as the range is incorrect: " + start + " .. " + end);
		}else {
			// nextInt(n) returns 0..n-1, so adding 1 makes end inclusive. For start 2 and end 5,
			// range is 3, nextInt(4) gives 0..3, and adding 2 gives 2..5.
			int randomValue = rnd.nextInt(range +1);
			int newState = randomValue + start;
			
			// Ids holding a local-state reference are written to the run's local states, and all
			// other ids go to the global state manager.
			if(this.id.contains("$local{") == true) {
				// When no local states are passed in, a new empty set is made here so the set call
				// has a target.
				if(localStates == null) {
					localStates = new LocalStates();
				}
				// Set in local (runtime) state store
				localStates.set(this.id, ""+newState);
			}else {
				// Set in state awareness interface
				StateAwarenessManager.getInstance().updateState(this.id, ""+newState);
			}
		}
	}

	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The literal key "KEY_TYPE" pairs with TYPE to mark which action this JSON is.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE_ID, this.id);
		// Both the int and the text form are saved, so the text bound still takes over after a
		// reload.
		jsonObject.put(KEY_RNDM_END, this.end);
		jsonObject.put(KEY_RNDM_START, this.start);
		jsonObject.put(KEY_RNDM_START_STRING, this.startString);
		jsonObject.put(KEY_RNDM_END_STRING, this.endString);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// Each key is read only if present, so a missing key keeps the current or default value.
		// getInt throws when the stored value is not a number.
		JSONObject jsonObject = new JSONObject(jsonString);
		
		if(jsonObject.has(KEY_STATE_ID)) {
			this.id = jsonObject.getString(KEY_STATE_ID);
		}
		if(jsonObject.has(KEY_RNDM_START)) {
			this.start = jsonObject.getInt(KEY_RNDM_START);
		}
		if(jsonObject.has(KEY_RNDM_END)) {
			this.end = jsonObject.getInt(KEY_RNDM_END);
		}
		if(jsonObject.has(KEY_RNDM_START_STRING)) {
			this.startString = jsonObject.getString(KEY_RNDM_START_STRING);
		}
		if(jsonObject.has(KEY_RNDM_END_STRING)) {
			this.endString = jsonObject.getString(KEY_RNDM_END_STRING);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Same resolve-and-parse as doAction, but with null local states. It also overwrites start
		// and end, so just building this description can change the saved ints.
		if(startString != null && !startString.isBlank()) {
			// the start is a string
			try {
				String finalStartString = StateStore.formatWithStateReplacement(startString, null);
				start = Integer.parseInt(finalStartString);
			} catch (Exception exception) {
				// Could not parse to start int
				Logger.get().logError("Action Flow", "Could not convert the start value into a number. " + exception.getMessage());
			}
		}
		
		if(endString != null && !endString.isBlank()) {
			// the end is a string
			try {
				String finalEndString = StateStore.formatWithStateReplacement(endString, null);
				end = Integer.parseInt(finalEndString);
			} catch (Exception exception) {
				// Could not parse to end int
				Logger.get().logError("Action Flow", "Could not convert the end value into a number. " + exception.getMessage());
			}
		}
		// For example, start 2 and end 5 give "Randomized Custom State from 2 to 5".
		return "Randomized Custom State from " + start + " to " + end;
	}

	@Override
	public Color getColorPrimary() {
		// THEME_COLOR_INDEX picks which theme color slot this action's row and menu use.
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// The row is built once and reused. Later calls return it unchanged and ignore new radius
		// and margin arguments.
		if(this.line != null) {
			return this.line;
		}
		
		this.line = new HBox(0);
		
		// If the state
		Label ifPrefix = new Label(Messages.getString("LogicRandomizeCustomState.id_prefix"));
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-background-radius: " + overrideRadiusLeftTop +" 0 0 " + overrideRadiusLeftBottom +";" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" + 
				"-fx-text-fill: #ffffff;");
		this.line.getChildren().add(ifPrefix);
		
		// The id field
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"	-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;");
		// Clicking the state dropdown opens the value selector, which sets the id and updates this
		// control's text.
		this.stateControl = new DropDownMultiLevel(e -> showStateMenu());
		stateControl.setColor(colorSecond, color);
		// The control shows the pretty name looked up for the stored id, not the raw id.
		stateControl.setText(ValueManager.get().getPrettyNameFromId(this.id));
		stateControl.fit();
		
		stateContainer.getChildren().add(stateControl);
		this.line.getChildren().add(stateContainer);
		
		// Start value start prefix
		Label startPrefix = new Label(Messages.getString("LogicRandomizeCustomState.start_value_prefix"));
		startPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 0;" + 
				"-fx-text-fill: #ffffff;");
		this.line.getChildren().add(startPrefix);
		
		// The range start value
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-pref-height: 36px;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;");
		
		// The listener is attached before setText, so if setText changes the text part, the
		// listener copies the shown value into startString.
		valueStartField = new IntFieldWithTag();
		valueStartField.setColor(colorSecond, color);
		valueStartField.getTextFieldPart().textProperty().addListener(this.startValueChangeListener);
		// The field shows the text bound when one exists, and otherwise the int.
		valueStartField.setText(getRawStart());
		Tools.autoResizeTextField(valueStartField.getTextFieldPart());
		
		valueContainer.getChildren().add(valueStartField);
		this.line.getChildren().add(valueContainer);
		
		// The end value start prefix
		Label endPrefix = new Label(Messages.getString("LogicRandomizeCustomState.end_value_prefix"));
		endPrefix.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 0 0 0;" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		this.line.getChildren().add(endPrefix);
		
		// The range end value 
		StackPane value2Container = new StackPane();
		value2Container.setStyle(
				"-fx-background-color: " + color + ";" +
				"-fx-pref-height: 36px;" +
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;");
		
		this.valueEndField = new IntFieldWithTag();
		this.valueEndField.setColor(colorSecond, color);
		this.valueEndField.getTextFieldPart().textProperty().addListener(this.endValueChangeListener);
		this.valueEndField.setText(this.getRawEnd());
		Tools.autoResizeTextField(this.valueEndField.getTextFieldPart());
		
		value2Container.getChildren().add(this.valueEndField);
		this.line.getChildren().add(value2Container);
		
		
		// Set all margins
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0 , bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0 , bottomMargin, 0));
		HBox.setMargin(startPrefix, new Insets(topMargin, 0 , bottomMargin, 0));
		HBox.setMargin(endPrefix, new Insets(topMargin, 0 , bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0 , bottomMargin, 0));
		HBox.setMargin(value2Container, new Insets(topMargin, 0 , bottomMargin, 0));
		return this.line;
	}
	
	/**
	 * Returns the text that should appear in the end field: the text bound if it is non-blank,
	 * otherwise the int written as text.
	 */
	private String getRawEnd() {
		if(this.endString != null && this.endString.isBlank() == false) {
			return this.endString;
		}else {
			return this.end+"";
		}
	}
	
	private String getRawStart() {
		if(this.startString != null && this.startString.isBlank() == false) {
			return this.startString;
		}else {
			return this.start+"";
		}
	}
	
	/**
	 * Creates and shows the state menu
	 */
	private void showStateMenu() {
		// Colors
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
		
		// Create and show the value selector
		ValueSelectorStage select = new ValueSelectorStage(400,400, colorLight, colorDark, true, value -> { 
				// Update pretty name
				String prettyName = value.getStateObject().getPrettyName();
				String id = value.getStateObject().getId();
				
				// Set the id and text
				setId(id);
				stateControl.setText(prettyName);
				
				reEvaluateErrorLabel(errorLabel);
		});
		// The selector is placed relative to the dropdown and owned by the main stage.
		Tools.setLocationStageInScreen(select, 400, 400, this.stateControl);
		select.initOwner(MainStage.ref);
		select.show();
	}

	/**
	 * Listener for when the start value of the range changes
	 */
	private ChangeListener<String> startValueChangeListener = (obs, oldVal, newVal) -> {
		// Only a real change is handled. Any edit becomes the text bound, so typing "7" sets
		// startString to "7", and doAction parses it to 7.
		if(oldVal.equals(newVal) == false) {
			// Is a new value
			this.startString = newVal;
			Tools.autoResizeTextField(this.valueStartField.getTextFieldPart());
			
			reEvaluateErrorLabel(errorLabel);
		}
	};
	
	/**
	 * Listener for when the end value of the range changes
	 */
	private ChangeListener<String> endValueChangeListener = (obs, oldVal, newVal) -> {
		// Same as the start listener: the edited text becomes endString and is resolved and parsed
		// when the action runs.
		if(oldVal.equals(newVal) == false) {
			// Is a new value
			this.endString = newVal;
			Tools.autoResizeTextField(this.valueEndField.getTextFieldPart());
			
			reEvaluateErrorLabel(errorLabel);
		}
	};
}
