package app.upgrades.model.adjustments;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.json.JSONObject;

/**
 * One edit of the icon editor: brightness, contrast, saturation or hue (a value from -1 to 1), or
 * a colour that replaces the colour of every pixel while keeping its transparency. Stored as
 * {"t": type, "v": value, "c": "#RRGGBBAA"}.
 */
public class ImageAdjustmentModel {

	public static final int TYPE_BRIGHTNESS = 1;
	public static final int TYPE_CONTRAST = 2;
	public static final int TYPE_SATURATION = 3;
	public static final int TYPE_HUE = 4;
	public static final int TYPE_COLORIZE = 5;

	private static final String KEY_TYPE = "t";
	private static final String KEY_VALUE = "v";
	private static final String KEY_COLOR = "c";

	private final int type;
	private double value = 0;
	/**
	 * Only colorize edits use this colour.
	 */
	private Color color = Color.WHITE;

	public ImageAdjustmentModel(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public double getValue() {
		return value;
	}

	/**
	 * Sets the strength, clamped to -1..1.
	 */
	public void setValue(double value) {
		// Example: 1.5 is stored as 1 and -3 as -1.
		this.value = Math.max(-1, Math.min(1, value));
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		// Null keeps the current colour.
		if (color != null) {
			this.color = color;
		}
	}

	/**
	 * Reads an adjustment; null for null, an unknown type or unreadable data.
	 */
	public static ImageAdjustmentModel fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		// A missing type reads as -1, so the adjustment is rejected.
		int type = json.optInt(KEY_TYPE, -1);
		if (type < TYPE_BRIGHTNESS || type > TYPE_COLORIZE) {
			return null;
		}
		ImageAdjustmentModel model = new ImageAdjustmentModel(type);
		// A missing value reads as 0 and is clamped through setValue.
		model.setValue(json.optDouble(KEY_VALUE, 0));
		try {
			// Color.web throws for unreadable text. The whole adjustment is then dropped rather
			// than falling back to white.
			model.setColor(Color.web(json.optString(KEY_COLOR, "#FFFFFFFF")));
		} catch (IllegalArgumentException e) {
			return null;
		}
		return model;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put(KEY_TYPE, type);
		json.put(KEY_VALUE, value);
		// Written as RRGGBBAA, which is not the settings' AARRGGBB order. Half-transparent red is
		// "#FF000080".
		json.put(KEY_COLOR, String.format("#%02X%02X%02X%02X", toByte(color.getRed()), toByte(color.getGreen()), toByte(color.getBlue()), toByte(color.getOpacity())));
		return json;
	}

	/**
	 * Applies this edit to every pixel of out (the result of the edits before it). The original is
	 * the unedited image.
	 */
	public void apply(WritableImage out, Image original) {
		// out is edited in place. Each pixel is read before it is written.
		PixelReader reader = out.getPixelReader();
		PixelWriter writer = out.getPixelWriter();
		int width = (int) out.getWidth();
		int height = (int) out.getHeight();
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				Color pixel = reader.getColor(x, y);
				// Fully transparent pixels are left as they are.
				if (pixel.getOpacity() == 0) {
					continue;
				}
				writer.setColor(x, y, adjust(pixel));
			}
		}
	}

	private Color adjust(Color pixel) {
		switch (type) {
		case TYPE_BRIGHTNESS:
			if (value >= 0) {
				// Example: value 0.5 moves a pixel halfway to white. Alpha is kept.
				return pixel.interpolate(new Color(1, 1, 1, pixel.getOpacity()), value);
			}
			return pixel.interpolate(new Color(0, 0, 0, pixel.getOpacity()), -value);
		case TYPE_CONTRAST:
			double factor = 1 + value;
			// Contrast around mid grey. At -1 the factor is 0 and every pixel becomes 0.5 grey. At
			// 1 the factor is 2, so 0.75 becomes 1.0.
			return new Color(clamp((pixel.getRed() - 0.5) * factor + 0.5), clamp((pixel.getGreen() - 0.5) * factor + 0.5), clamp((pixel.getBlue() - 0.5) * factor + 0.5), pixel.getOpacity());
		case TYPE_SATURATION:
			// -1 gives grey and 0 leaves the pixel unchanged.
			return pixel.deriveColor(0, 1 + value, 1, 1);
		case TYPE_HUE:
			// Shifts the hue by up to 180 degrees. Values -1 and 1 give the same result.
			return pixel.deriveColor(value * 180, 1, 1, 1);
		case TYPE_COLORIZE:
			// Alphas multiply. A pixel at 0.5 with a colour at 0.5 ends at 0.25.
			return new Color(color.getRed(), color.getGreen(), color.getBlue(), pixel.getOpacity() * color.getOpacity());
		default:
			return pixel;
		}
	}

	private static double clamp(double component) {
		return Math.max(0, Math.min(1, component));
	}

	private static int toByte(double component) {
		return (int) Math.round(component * 255);
	}
}
