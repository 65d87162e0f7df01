package app.core.themes;

import app.core.logging.Logger;

import java.awt.Color;

/**
 * Holds the colour theme of the action blocks: ten palette entries, each with a primary and a
 * darker colour. Actions and events pick their colour by palette index.
 */
public class ThemeUtil {

	/** The theme in use; never null. */
	public static Theme currentTheme = new Theme();

	/**
	 * Loads the theme the program uses.
	 */
	public static void loadCurrentTheme() {
		// The palettes are static arrays, so every Theme instance gives the same colours.
		currentTheme = new Theme();
		Logger.get().log("Theme", "Loaded the default theme");
	}

	/**
	 * A palette of ten colours, each with a primary and a dark variant. Indices outside 0-9 wrap
	 * around.
	 */
	public static class Theme {

		/**
		 * Entry i of PRIMARY pairs with entry i of DARK, so both arrays must keep the same length.
		 */
		private static final String[] PRIMARY = { "#2d7dd2", "#3aa655", "#e8833a", "#8e5cc8", "#d64545", "#26a69a", "#d9b23a", "#d65c9e",
				"#7d8793", "#a4714a" };
		private static final String[] DARK = { "#1b4f87", "#25693a", "#9c5420", "#5b3a85", "#8c2b2b", "#17665e", "#8e7424", "#8a3a65",
				"#4c535b", "#6a4930" };

		/**
		 * @return the primary colour of the palette entry
		 */
		public Color getPrimaryColor(int index) {
			// floorMod also wraps negatives. Examples: 12 gives 2, and -1 gives 9.
			return Color.decode(PRIMARY[Math.floorMod(index, PRIMARY.length)]);
		}

		/**
		 * @return the dark colour of the palette entry
		 */
		public Color getDarkColor(int index) {
			return Color.decode(DARK[Math.floorMod(index, DARK.length)]);
		}

		/**
		 * @param type the type of the action asking; all types share the palette
		 * @return the primary colour of the palette entry
		 */
		public Color getPrimaryColor(String type, int index) {
			// The type is ignored.
			return getPrimaryColor(index);
		}

		/**
		 * @param type the type of the action asking; all types share the palette
		 * @return the dark colour of the palette entry
		 */
		public Color getDarkColor(String type, int index) {
			return getDarkColor(index);
		}
	}
}
