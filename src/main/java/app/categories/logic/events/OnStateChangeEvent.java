/*
 * Defines a button event keyed on one state. It keeps the state id, a text to compare the state
 * against, and whether a match means equal or not equal. These three fields are saved to JSON
 * beside the type and read back on load, with the current values as fallbacks for missing keys.
 * The layout shows the state's display name, an is or is not combo box and a value text field;
 * edits flow back into the fields through the combo box handler and a shared text listener.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Event that runs the actions after it when a state reported through a StateChangeEvent becomes
 * (or stops being) a given text. The state id is set when the event is added.
 */
public class OnStateChangeEvent extends BaseAction {

	private static final long serialVersionUID = 4412519084263309117L;

	public static final String TYPE = "ON_STATE_CHANGE";
	public static final String PRETTY_TYPE = "When state changes";
	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_STATE_ID = "KEY_STATE_ID";
	private static final String KEY_STATE_VALUE = "KEY_STATE_VALUE";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";

	/**
	 * The setters turn null into an empty string for both text fields.
	 */
	private String stateId = "";
	private String stateValue = "";
	private boolean doesNotEqual = false;

	private ComboBox<String> isOrIsNotCombobox;
	private TextField valueField;

	/**
	 * The listener is held in a field so the same instance added in getActionLayout can be removed
	 * in clearVisuals; a new lambda there would not match it. Each edit stores the text and
	 * resizes the field to fit.
	 */
	private ChangeListener<String> valueListener = (o, oldValue, newValue) -> {
		setStateValue(newValue);
		if (valueField != null) {
			Tools.autoResizeTextField(valueField);
		}
	};

	public OnStateChangeEvent() {
	}

	@Override
	public void clearVisuals() {
		if (valueField != null) {
			// The listener is detached before the reference is dropped; otherwise the old field
			// would keep writing into stateValue.
			valueField.textProperty().removeListener(valueListener);
			valueField = null;
		}
		isOrIsNotCombobox = null;
		super.clearVisuals();
	}

	/**
	 * Does nothing: the event is matched by HandleStateChangesService.
	 */
	@Override
	public void doAction(LocalStates localStates) {
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE_ID, stateId);
		jsonObject.put(KEY_STATE_VALUE, stateValue);
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// Each key falls back to the current value, so a partial JSON object updates only the
		// fields it contains.
		stateId = jsonObject.optString(KEY_STATE_ID, stateId);
		stateValue = jsonObject.optString(KEY_STATE_VALUE, stateValue);
		doesNotEqual = jsonObject.optBoolean(KEY_IS_NOT_EQUAL, doesNotEqual);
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
		// For example, a registered state named Volume with value 50 and doesNotEqual set gives
		// "Volume is not 50".
		return getStateName() + (doesNotEqual ? " is not " : " is ") + stateValue;
	}

	/**
	 * @return the name of the state when it is registered, else its id
	 */
	private String getStateName() {
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
		// Falls back to the raw id when no state is registered under it, when it has no info, or
		// when its info is marked unknown.
		if (state != null && state.getStateInfo() != null && !state.getStateInfo().isUnknownState()) {
			return state.getStateInfo().prettyName;
		}
		return stateId;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId == null ? "" : stateId;
	}

	public String getStateValue() {
		return stateValue;
	}

	public void setStateValue(String stateValue) {
		this.stateValue = stateValue == null ? "" : stateValue;
	}

	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		// The name is read once here, so the label keeps this text until the layout is built
		// again.
		Label prefix = new Label(Messages.getString("OnStateChangeEvent.prefix") + " " + getStateName());
		// Only the first segment rounds its top-left corner and only the last rounds its
		// top-right; the middle compare segment stays square, so the three read as one bar.
		prefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(prefix);

		StackPane compareContainer = new StackPane();
		compareContainer.setStyle("-fx-background-color: " + color + ";" + "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 0;");
		isOrIsNotCombobox = new ComboBox<>();
		// Index 0 is "is" and index 1 is "is not"; both the initial selection and the handler rely
		// on this order.
		isOrIsNotCombobox.getItems().addAll(Messages.getString("OnStateChangeEvent.is"), Messages.getString("OnStateChangeEvent.is_not"));
		isOrIsNotCombobox.getSelectionModel().select(doesNotEqual ? 1 : 0);
		isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond + ";");
		isOrIsNotCombobox.setOnAction(event -> {
			if (isOrIsNotCombobox != null) {
				setDoesNotEqual(isOrIsNotCombobox.getSelectionModel().getSelectedIndex() == 1);
				// After the choice changes, reEvaluateErrorLabel is run again with the inherited
				// errorLabel.
				reEvaluateErrorLabel(errorLabel);
			}
		});
		compareContainer.getChildren().add(isOrIsNotCombobox);
		line.getChildren().add(compareContainer);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 0;" + "-fx-background-radius: 0 10 0 0;");
		// The field starts with the stored value. The listener is attached only afterwards, so
		// building the field does not call setStateValue.
		valueField = new TextField(stateValue);
		valueField.setStyle("-fx-background-color: " + colorSecond + "; -fx-text-fill: #ffffff;");
		valueField.textProperty().addListener(valueListener);
		// Sized once here to fit the initial text; later resizes come from the listener.
		Tools.autoResizeTextField(valueField);
		valueContainer.getChildren().add(valueField);
		line.getChildren().add(valueContainer);

		HBox.setMargin(prefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
