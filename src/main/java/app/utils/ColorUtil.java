package app.utils;

import java.util.ArrayList;

/**
 * Converts colours between AWT, JavaFX and text, and keeps the colours the user copied.
 */
public class ColorUtil {

	private static final ArrayList<javafx.scene.paint.Color> copiedColors = new ArrayList<>();

	/**
	 * @return the colour as "#rrggbb"
	 */
	public static String getHexStringFromColor(java.awt.Color color) {
		// Alpha is dropped, so a half transparent red still gives "#ff0000".
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	public static java.awt.Color convertFromJavaFXColor(javafx.scene.paint.Color color) {
		return new java.awt.Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity());
	}

	public static javafx.scene.paint.Color convertAwtColorToJavaFXColor(java.awt.Color color) {
		// AWT alpha 0 to 255 becomes opacity 0 to 1, e.g. 128 gives about 0.502.
		return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
	}

	/**
	 * @return the colour as "#rrggbbaa"
	 */
	public static String colorWithAlphaToRgbaHex(javafx.scene.paint.Color color) {
		// Each channel 0 to 1 is rounded to 0 to 255, e.g. 0.5 gives 128, written "80".
		return String.format("#%02x%02x%02x%02x", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255),
				Math.round(color.getBlue() * 255), Math.round(color.getOpacity() * 255));
	}

	/**
	 * Remembers a copied colour; the newest comes first and at most ten are kept.
	 */
	public static void storeColor(javafx.scene.paint.Color color) {
		// Removing first moves an already stored colour to the front instead of keeping it twice.
		copiedColors.remove(color);
		copiedColors.add(0, color);
		while (copiedColors.size() > 10) {
			copiedColors.remove(copiedColors.size() - 1);
		}
	}

	public static ArrayList<javafx.scene.paint.Color> getLast10CopiedColors() {
		// The stored list itself, newest first; changes made through it change what storeColor
		// keeps.
		return copiedColors;
	}
}
