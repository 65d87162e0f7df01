/*
 * Marks the end of an if block in a flow: running it does nothing, and its JSON holds only the
 * type key, so reading JSON has nothing to restore. Its layout is a single label with the type
 * name, built on the first call and then returned from the cache.
 */
package app.categories.logic.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class LogicEndIfAction extends BaseAction {

	private static final long serialVersionUID = -2225037935307498611L;

	public static final String TYPE = "LOGIC_IF_END_ACTION";

	public static final String PRETTY_TYPE = "END IF";

	public static final int THEME_COLOR_INDEX = 0;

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
		// User data is empty, so this yields "[END IF] " with a trailing space.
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
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// Returns the row built on an earlier call; margins passed later are ignored.
		if (line != null) {
			return line;
		}

		line = new HBox(0);

		Label ifPrefix = new Label(getTypeString());
		// Only the top-left corner is square; the other three are rounded with radius 10.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 10;"
				+ " -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

}
