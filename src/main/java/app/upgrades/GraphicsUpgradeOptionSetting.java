package app.upgrades;

import java.util.ArrayList;

/**
 * One setting of a graphics upgrade option: an "int" within a range, a "color" stored as
 * #AARRGGBB, or a "choice" from a list of strings.
 */
public class GraphicsUpgradeOptionSetting {

	public static final String TYPE_INT = "int";
	public static final String TYPE_COLOR = "color";
	public static final String TYPE_CHOICE = "choice";

	private static final String DEFAULT_COLOR = "#FFFFFFFF";

	private final String key;
	private final String type;
	private final String label;
	private int min = 0;
	private int max = 100;
	/**
	 * Non-choice settings keep this empty list.
	 */
	private ArrayList<String> choices = new ArrayList<String>();
	private Object defaultValue;
	private Object value;

	/**
	 * A setting without range or choices (used for colours).
	 */
	public GraphicsUpgradeOptionSetting(String key, String type, String label) {
		this.key = key;
		this.type = type;
		this.label = label;
		if (TYPE_COLOR.equals(type)) {
			defaultValue = DEFAULT_COLOR;
		} else if (TYPE_INT.equals(type)) {
			// min is still 0 here. The range constructor sets the default and value again after
			// this call.
			defaultValue = min;
		} else {
			defaultValue = "";
		}
		value = defaultValue;
	}

	/**
	 * A number setting from min to max; starts at min.
	 */
	public GraphicsUpgradeOptionSetting(String key, String type, String label, int min, int max) {
		this(key, type, label);
		this.min = min;
		this.max = max;
		// this(...) has already set the default from min 0, so it must be set again from the new
		// min.
		defaultValue = min;
		value = defaultValue;
	}

	/**
	 * A choice setting; starts at defaultChoice.
	 */
	public GraphicsUpgradeOptionSetting(String key, String type, String label, ArrayList<String> choices, String defaultChoice) {
		this(key, type, label);
		// A copy, so later changes to the caller's list do not reach this setting.
		this.choices = new ArrayList<String>(choices);
		defaultValue = defaultChoice;
		value = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public ArrayList<String> getChoices() {
		return choices;
	}

	/**
	 * Integer for "int" settings, String for the others.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Sets the value; numbers are clamped to the range, values of the wrong kind are ignored.
	 */
	public void setValue(Object newValue) {
		// Null leaves the current value in place.
		if (newValue == null) {
			return;
		}
		if (TYPE_INT.equals(type)) {
			int number;
			if (newValue instanceof Number) {
				// intValue truncates, so 3.9 becomes 3 before clamping.
				number = ((Number) newValue).intValue();
			} else {
				try {
					// Surrounding spaces are allowed (" 42 " reads as 42). Text that is not a
					// number keeps the current value.
					number = Integer.parseInt(newValue.toString().trim());
				} catch (NumberFormatException e) {
					return;
				}
			}
			// Example with range 0..100: 150 is stored as 100 and -5 as 0.
			value = Math.max(min, Math.min(max, number));
		} else {
			// Colour and choice settings store the text form of whatever is passed.
			value = newValue.toString();
		}
	}

	/**
	 * Puts the value back to its default.
	 */
	public void reset() {
		value = defaultValue;
	}

	/**
	 * Converts a stored #AARRGGBB colour to the #RRGGBBAA form CSS reads; other text is returned as
	 * it is.
	 */
	public static String toCssColor(String storedColor) {
		// Only text of 9 characters starting with "#" is reordered. "#80FF0000" becomes
		// "#FF000080", while "#FFF" comes back unchanged.
		if (storedColor != null && storedColor.length() == 9 && storedColor.startsWith("#")) {
			return "#" + storedColor.substring(3) + storedColor.substring(1, 3);
		}
		return storedColor;
	}

	/**
	 * Converts a JavaFX colour to the stored #AARRGGBB form.
	 */
	public static String toStoredColor(javafx.scene.paint.Color color) {
		// Alpha is written first. Opaque red gives "#FFFF0000".
		return String.format("#%02X%02X%02X%02X", toByte(color.getOpacity()), toByte(color.getRed()), toByte(color.getGreen()), toByte(color.getBlue()));
	}

	private static int toByte(double component) {
		// Rounds rather than truncates: 0.5 gives 128.
		return (int) Math.round(component * 255);
	}
}
