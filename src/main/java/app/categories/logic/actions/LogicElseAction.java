/*
 * Marks the ELSE branch of an if block in a flow: running it does nothing, and its JSON holds only
 * the type key. Whether it is valid depends on an error code set from outside through
 * setErrorCode. Any positive code makes the action invalid, and code 10 selects the message for an
 * else that is not inside an if statement. Its layout is one cached label showing the type name.
 */
package app.categories.logic.actions;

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

public class LogicElseAction extends BaseAction {

	private static final long serialVersionUID = -2225037935307498611L;

	public static final String TYPE = "LOGIC_ELSE_ACTION";

	public static final String PRETTY_TYPE = "ELSE";

	public static final int THEME_COLOR_INDEX = 0;

	/**
	 * 0 means no error. The value is set by setErrorCode and read by isValid and
	 * getInvalidMessage.
	 */
	private int errorCode = 0;

	// UI
	private HBox line;

	@Override
	public void clearVisuals() {

		// Dropping the cached row makes the next getActionLayout call build a new one.
		if (line != null) {
			line.getChildren().clear();
			line = null;
		}
	}

	@Override
	public void doAction(LocalStates localStates) {
		// do nothing
	}

	@Override
	public String toJsonString() {
		return toJson().toString();

	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("KEY_TYPE", TYPE);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		// no data to read
	}

	@Override
	public String toDetailedString() {
		// User data is empty, so this yields "[ELSE] " with a trailing space.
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
	public boolean isValid() {
		if (errorCode > 0) {
			return false;
		}

		return super.isValid();
	}

	@Override
	public String getInvalidMessage() {
		// Other positive codes still make the action invalid but fall back to the superclass
		// message.
		if (errorCode == 10) {
			return Messages.getString("BadAction.logic_else_action_not_in_if_statement");
		} else {
			return super.getInvalidMessage();
		}
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// Built once; later calls return the same row and ignore new margins.
		if (line != null) {
			return line;
		}

		line = new HBox(0);

		Label ifPrefix = new Label(getTypeString());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 0;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
