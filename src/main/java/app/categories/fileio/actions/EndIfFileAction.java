/*
 * Does no work when run and saves nothing but its type: fromJsonString ignores its input, and
 * getUserDataString is empty. What it shows is a single themed label whose text is its display
 * type, built once and cached by getActionLayout.
 */
package app.categories.fileio.actions;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.utils.ColorUtil;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.json.JSONObject;

public class EndIfFileAction extends BaseAction {
	
	private static final long serialVersionUID = -2225437555307498691L;
	
	public static final String TYPE = "IF_FILE_END_ACTION";
	public static final String PRETTY_TYPE = "END FILE IF";

	public static final int THEME_COLOR_INDEX = 2;

	@Override
	public void doAction(LocalStates localStates) {
		// Nothing to do here;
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
		// Nothing to do here;
	}

	@Override
	public String toDetailedString() {
		// With empty user data this yields "[END FILE IF] " with a trailing space.
		return "[" + this.getTypeString() + "] " + this.getUserDataString() + "";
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
	public String getActionType() {
		return TYPE;
	}
	
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());

		// Built once, so later calls return the cached row and ignore the new radius and margin
		// arguments.
		if (line != null)
			return line;

		line = new HBox();
		line.setSpacing(0);
		Label ifPrefix = new Label(getTypeString()); //$NON-NLS-1$
		// The top-left corner is square and the other three are rounded to 10; the override radius
		// arguments are not used.
		ifPrefix.setStyle(
				"-fx-background-color: " + color + ";" + //$NON-NLS-1$ //$NON-NLS-2$
				"-fx-background-radius: 0 10 10 10;" + //$NON-NLS-1$
				" -fx-pref-height: 36px;" + //$NON-NLS-1$
				"-fx-padding: 0 20 0 20;" + //$NON-NLS-1$
				"-fx-text-fill: #ffffff;" //$NON-NLS-1$
		);
		line.getChildren().add(ifPrefix);
		// Only vertical margins are applied, so the label sits flush with its horizontal
		// neighbours.
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		return line;
	}
}
