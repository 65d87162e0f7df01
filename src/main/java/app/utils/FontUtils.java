package app.utils;

import app.core.logging.Logger;
import app.mainscreen.MainStage;

import javafx.scene.text.Font;

/**
 * Prepares the fonts of the main window. The styles ask for the "Oswald" family; where that
 * font is not installed JavaFX shows the system default font instead.
 */
public class FontUtils {

	private static final String MAIN_FONT_FAMILY = "Oswald";

	private FontUtils() {
	}

	/**
	 * Checks the font family the main window's styles use and logs which font is used.
	 */
	public static void setup(MainStage stage) {
		// Only logs; the font itself is chosen by the styles, so nothing is set here.
		if (Font.getFamilies().contains(MAIN_FONT_FAMILY)) {
			Logger.get().log("Fonts", "Using font " + MAIN_FONT_FAMILY);
		} else {
			Logger.get().log("Fonts", MAIN_FONT_FAMILY + " is not installed, using " + Font.getDefault().getFamily());
		}
	}
}
