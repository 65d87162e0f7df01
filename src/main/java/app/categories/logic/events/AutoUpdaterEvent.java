/*
 * Defines a button event with no settings. It saves to a JSON object that holds only its type and
 * reads nothing back on load. It draws as a single label colored from the current theme at
 * THEME_COLOR_INDEX.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

/**
 * A standalone event of a button: it opens no block of actions of its own and does nothing when
 * run; it is kept in the button's event list and loads and saves with it.
 */
public class AutoUpdaterEvent extends BaseAction {

	private static final long serialVersionUID = 6021913360482754126L;

	public static final String TYPE = "AUTO_UPDATER_EVENT";
	public static final String PRETTY_TYPE = "Auto update";
	public static final int THEME_COLOR_INDEX = 0;

	public AutoUpdaterEvent() {
	}

	/**
	 * Does nothing.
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
		// The type is stored under the literal key "KEY_TYPE". No other field is written, so
		// fromJsonString has nothing to restore.
		jsonObject.put("KEY_TYPE", TYPE);
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
	}

	@Override
	public String toDetailedString() {
		// With empty user data this gives "[Auto update] ", trailing space included.
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "";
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

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The theme color is turned into a hex string so it can be placed in the inline CSS below.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		HBox line = new HBox(0);
		Label label = new Label(Messages.getString("AutoUpdaterEvent.label"));
		// Radius 10 on every corner makes the label one rounded block, unlike the multi-part
		// events, where each segment rounds only an outer corner. Only the vertical margins come
		// from the arguments.
		label.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10;"
				+ "-fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");
		line.getChildren().add(label);
		HBox.setMargin(label, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
