/*
 * Defines a logic action that writes a value into a chosen custom state. When the id contains
 * "$local{", the value goes into the LocalStates passed to doAction; otherwise it goes to a global
 * state held by StateAwarenessManager. The id, pretty name and value are plain fields, persisted
 * through toJson and fromJsonString. getActionLayout builds an editable row with a state drop-down
 * and a value text field, and getConnectorLayout builds a row with only the drop-down; both pick
 * the state through showStateMenu, and a text listener keeps value in step with the field. Running
 * and validating the action both depend on upgrade state 1 of the connected device.
 */
package app.categories.states.actions;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.TextFieldWithTag;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicSetCustomStateAction extends BaseAction {
	private static final long serialVersionUID = -6665410736725120433L;
	public static final String TYPE = "SET_CUSTOM_STATE_ACTION";
	private static final String PRETTY_TYPE = "Set Custom State";
	public static final int THEME_COLOR_INDEX = 1;
	/**
	 * Short JSON keys used by toJson and fromJsonString; if they are renamed, previously saved
	 * actions load with their fields left at the empty defaults.
	 */
	private static final String KEY_STATE_ID = "kSI";
	private static final String KEY_STATE_VALUE = "kSV";
	private static final String KEY_STATE_PRETTY_NAME = "kPN";

	// Custom state
	private String id = "";
	/**
	 * Defaults are empty strings, not null; isValid treats an id that is empty or only whitespace
	 * as invalid.
	 */
	private String value = "";
	private String prettyName = "";
	/**
	 * Created by getActionLayout and released in clearVisuals; onValueChanged calls fit on it, so
	 * it must exist whenever the listener is attached.
	 */
	private TextFieldWithTag valueField;
	private ComboBox<String> valueCombobox = new ComboBox<>();
	/**
	 * Set by whichever layout method runs last; showStateMenu anchors the selector stage to it and
	 * relabels it, so the menu can only work once a layout has been built.
	 */
	private DropDownMultiLevel stateControl = null;
	/**
	 * Kept in a field so that clearVisuals can remove the exact instance that was added; a new
	 * lambda would not match, and removeListener would leave the old one attached.
	 */
	private ChangeListener<String> valueChangeListener = (observable, oldValue, newValue) -> onValueChanged(observable, oldValue, newValue);

	@Override
	public void clearVisuals() {
		// The listener is detached before the field is nulled; otherwise a later text change would
		// reach onValueChanged, which calls valueField.fit() on the nulled field.
		if(valueField != null) {
			valueField.getTextFieldPart().textProperty().removeListener(valueChangeListener);
			valueField = null;
		}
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
	public boolean hasConnector() {
		return true;
	}

	@Override
	public void processConnectorValue(int value) {
		// Writes the connector's integer as decimal text to the global state, so 42 becomes "42".
		// Unlike doAction, ids containing "$local{" are not routed to LocalStates here.
		if(Api.deviceConnected.getUpgradeState(1).isActive()) {
			StateAwarenessManager.getInstance().updateState(id, "" + value);
		} else {
			Logger.get().logError("Logic", "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
		}
	}

	@Override
	public String getConnectorId() {
		// For id "volume" this yields "VALUE_CONNECTOR_VOLUME"; ids that differ only in letter
		// case therefore share one connector id.
		return "VALUE_CONNECTOR_" + id.toUpperCase();
	}

	@Override
	public void doAction(LocalStates localStates) {
		//Check if this action is allowed to run, based on the upgrade state
		if(Api.deviceConnected.getUpgradeState(1).isActive()) {
			// Ids with the "$local{" marker target the per-run LocalStates; a null argument is
			// replaced by a new LocalStates before set is called.
			if(id.contains("$local{")) {
				if(localStates == null)
					localStates = new LocalStates();
				// The value text is expanded by StateStore.formatWithStateReplacement against the
				// current local states. toJson persists the raw text; only the expanded result
				// goes into the state.
				localStates.set(id, StateStore.formatWithStateReplacement(this.value, localStates));
			}else{
				// Global branch: localStates may still be null here and is passed to the formatter
				// unchanged.
				StateAwarenessManager.getInstance().updateState(id, StateStore.formatWithStateReplacement(this.value, localStates));
			}
		} else {
			Logger.get().logError("Logic", "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject ret = new JSONObject();
		// The type is written under the literal key "KEY_TYPE"; fromJsonString does not read it
		// back.
		ret.put("KEY_TYPE", TYPE);
		ret.put(KEY_STATE_ID, id);
		ret.put(KEY_STATE_PRETTY_NAME, prettyName);
		ret.put(KEY_STATE_VALUE, value);
		return ret;
	}

	@Override
	public void fromJsonString(String jsonStr) {
		// Absent keys leave the current field values untouched, so a new instance keeps its
		// empty-string defaults for them.
		JSONObject obj = new JSONObject(jsonStr);
		if(obj.has(KEY_STATE_ID)){
			id = obj.getString(KEY_STATE_ID);
		}
		if(obj.has(KEY_STATE_VALUE)){
			value = obj.getString(KEY_STATE_VALUE);
		}
		if(obj.has(KEY_STATE_PRETTY_NAME)){
			prettyName = obj.getString(KEY_STATE_PRETTY_NAME);
		}
	}

	@Override
	public String toDetailedString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(getTypeString());
		sb.append("] ");
		sb.append(getUserDataString());
		return sb.toString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		// Example: pretty name "Counter", id "cnt" and value "5" give "Counter (cnt) -> 5";
		// toDetailedString prefixes this with "[Set Custom State] ".
		return prettyName + " (" + id + ") -> " + value;
	}
	
	@Override
	public Color getColorPrimary() {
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// line is shared with getConnectorLayout: whichever layout is built first is returned by
		// both methods while line stays non-null.
		if(line != null)
			return line;

		line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicSetCustomStateAction.id_prefix"));
		// Only the left corners are rounded, using overrideRadiusLeftTop and
		// overrideRadiusLeftBottom; the right end of the row gets valueContainer's fixed 10 px
		// radius.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
					"-fx-background-radius: "+overrideRadiusLeftTop+" 0 0 "+overrideRadiusLeftBottom+";" +
					" -fx-pref-height: 36px;" +
					"-fx-padding: 0 0 0 20;" +
					"-fx-text-fill: #ffffff;"
			);

		line.getChildren().add(ifPrefix);

		// State container + state selector
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle("-fx-background-color: " + color + ";" +
					"\t-fx-pref-height: 36px;" +
					"-fx-padding: 0 10 0 10;" +
					"-fx-text-fill: #ffffff;"
			);

		// Clicking the drop-down opens showStateMenu; its label starts from prettyName, which
		// stays empty until a state is picked or loaded.
		stateControl = new DropDownMultiLevel(view -> showStateMenu());
		stateControl.setColor(colorSecond, color);
		stateControl.setText(getPrettyName());
		stateControl.fit();
		stateContainer.getChildren().add(stateControl);

		// Value label, container + textfield
		Label valuePrefix = new Label(Messages.getString("LogicSetCustomStateAction.value_prefix"));
		valuePrefix.setStyle("-fx-background-color: " + color + ";" +
					"-fx-pref-height: 36px;" +
					"-fx-padding: 0 20 0 0;" +
					"-fx-text-fill: #ffffff;"
			);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
					"-fx-pref-height: 36px;" +
					"-fx-background-radius: 0 10 10 0;" +
					"-fx-padding: 0 10 0 10;" +
					"-fx-text-fill: #ffffff;"
				);

		valueField = new TextFieldWithTag();
		valueField.setColor(colorSecond, color);
		// Because the listener is attached before setText(getValue()), it also sees any change
		// that call makes; onValueChanged writes only when the old and new text differ.
		valueField.getTextFieldPart().textProperty().addListener(valueChangeListener);
		valueField.setText(getValue());
		valueField.fit();
		valueContainer.getChildren().add(valueField);

		// Child order gives the visible sequence: id label, state selector, value label, value
		// field.
		line.getChildren().add(stateContainer);
		line.getChildren().add(valuePrefix);
		line.getChildren().add(valueContainer);

		// Every segment gets the same caller-supplied top and bottom margin, keeping the coloured
		// pieces level.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	@Override
	public Pane getConnectorLayout() {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		if(line != null)
			return line;

		line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicSetCustomStateAction.id_connector_prefix"));
		// The connector row does not use caller parameters: it has a fixed 10 px radius on the
		// left here and on the right of stateContainer, and fixed 2 px vertical margins.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 10 0 0 10;" +
				" -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;"
		);

		line.getChildren().add(ifPrefix);

		// State container + state selector
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 10 10 0;" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;"
		);

		stateControl = new DropDownMultiLevel(view -> showStateMenu());
		stateControl.setColor(colorSecond, color);
		stateControl.setText(getPrettyName());
		stateControl.fit();
		stateContainer.getChildren().add(stateControl);

		line.getChildren().add(stateContainer);

		HBox.setMargin(ifPrefix, new Insets(2, 0, 2, 0));
		HBox.setMargin(stateContainer, new Insets(2, 0, 2, 0));

		return line;
	}

	private void showStateMenu(){
		String strColor = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(LogicSetCustomStateAction.THEME_COLOR_INDEX));
		String strColorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(LogicSetCustomStateAction.THEME_COLOR_INDEX));

		// The callback copies the chosen state's id and pretty name into this action, relabels
		// stateControl and re-runs validation so the error label reflects the new id.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, strColor, strColorDark, true, value -> {
			String prettyName = value.getStateObject().getPrettyName();
			String id = value.getStateObject().getId();
			setId(id);
			setPrettyName(prettyName);
			stateControl.setText(prettyName);
			reEvaluateErrorLabel(errorLabel);
		});
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		// initOwner has to come before show, because JavaFX rejects setting the owner of a stage
		// that is already showing.
		select.initOwner(MainStage.ref);
		select.show();
	}

	@Override
	public boolean isValid() {
		// The id check comes first, so a missing id is reported even when the upgrade check would
		// also fail; getInvalidMessage keeps the same order so its message matches this result.
		if(this.id == null || id.trim().isEmpty())
			return false;

		//Check if this action is allowed to run, based on the upgrade state
		if(!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
			return false;
		}
		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		if(this.id == null || id.trim().isEmpty())
			return Messages.getString("BadAction.custom_state_no_id");

		//Check if this action is allowed to run, based on the upgrade state
		if(!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
			return Messages.getString("Logic.need_pro_upgrade_to_use_custom_states");
		}
		return super.getInvalidMessage();
	}

	private void onValueChanged(ObservableValue observable, String oldValue, String newValue){
		// Only a real change updates value, refits the field to its text and re-evaluates the
		// error label.
		if(!oldValue.equals(newValue)) {
			setValue(newValue);
			valueField.fit();
			reEvaluateErrorLabel(errorLabel);
		}
	}
}
