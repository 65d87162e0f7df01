/*
 * Defines a button event that holds one choice: whether the button turning on or turning off is
 * the trigger, kept as the boolean valueSet. The choice is saved under KEY_VALUE next to the type
 * and read back on load. It shows as "On" or "Off" in the detail string and is edited through a
 * two-item combo box whose selection writes straight into valueSet.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Event that runs the actions after it when the on/off state of its own button changes to the
 * chosen state.
 */
public class OnButtonChangeEvent extends BaseAction {

	private static final long serialVersionUID = -2318072250934146822L;

	public static final String TYPE = "ON_BUTTON_STATE_CHANGE";
	public static final String PRETTY_TYPE = "When button state changes";
	public static final int THEME_COLOR_INDEX = 0;

	private static final String KEY_VALUE = "KEY_VALUE";

	/**
	 * Defaults to true, so a new event matches the on state until the user picks off.
	 */
	private boolean valueSet = true;

	private ComboBox<String> valueCombobox;

	public OnButtonChangeEvent() {
	}

	@Override
	public void clearVisuals() {
		// With the combo box nulled, its action handler does nothing if it fires after the visuals
		// are cleared.
		valueCombobox = null;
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
		jsonObject.put(KEY_VALUE, valueSet);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		// The current value is the fallback, so JSON without KEY_VALUE leaves the event unchanged
		// (true for a new event).
		valueSet = jsonObject.optBoolean(KEY_VALUE, valueSet);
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
		// These fixed English words are used here, while the combo box shows the localized texts.
		return valueSet ? "On" : "Off";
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

	/**
	 * @return the button state (true for on) that triggers this event
	 */
	public boolean isValueSet() {
		return valueSet;
	}

	public void setValueSet(boolean valueSet) {
		this.valueSet = valueSet;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		HBox line = new HBox(0);

		Label prefix = new Label(Messages.getString("OnButtonChangeEvent.prefix"));
		// The prefix rounds only its top-left corner and the value container only its top-right,
		// so the two pieces join into one block with rounded top corners.
		prefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;"
				+ "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(prefix);

		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" + "-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 0;" + "-fx-background-radius: 0 10 0 0;");
		valueCombobox = new ComboBox<>();
		// Item order matters. Index 0 is on and index 1 is off, which matches the select call
		// below and the index check in the handler.
		valueCombobox.getItems().addAll(Messages.getString("OnButtonChangeEvent.on"), Messages.getString("OnButtonChangeEvent.off"));
		valueCombobox.getSelectionModel().select(valueSet ? 0 : 1);
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";");
		valueCombobox.setOnAction(event -> {
			if (valueCombobox != null) {
				// Any index other than 0, including -1 when nothing is selected, stores false.
				setValueSet(valueCombobox.getSelectionModel().getSelectedIndex() == 0);
			}
		});
		valueContainer.getChildren().add(valueCombobox);
		line.getChildren().add(valueContainer);

		HBox.setMargin(prefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}
}
