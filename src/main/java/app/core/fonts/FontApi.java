package app.core.fonts;

import java.util.ArrayList;

import javafx.scene.text.Font;

/**
 * The fonts a button title can use.
 */
public class FontApi {

	private FontApi() {
	}

	/**
	 * "Default" followed by the names of the font families installed on this system.
	 */
	public static ArrayList<String> getAvailableFontsInSimpleNames() {
		ArrayList<String> fonts = new ArrayList<>();
		// "Default" always comes first, at index 0, before the system families.
		fonts.add("Default");
		fonts.addAll(Font.getFamilies());
		return fonts;
	}
}
