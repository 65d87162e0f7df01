package app.core.objects;

import org.json.JSONObject;

/**
 * The size, position and maximized state of a window, stored as a JSON string (see
 * {@link #toString()}) in the settings.
 */
public class WindowState {

	/** Position used when nothing is stored. */
	private static final int DEFAULT_LEFT = 300;
	private static final int DEFAULT_TOP = 100;

	private int left = DEFAULT_LEFT;
	private int top = DEFAULT_TOP;
	private double width;
	private double height;
	private boolean maximized = false;

	/**
	 * Reads a stored state; an empty or unreadable string gives the default size at the default
	 * position.
	 *
	 * @param stored the string made by toString, may be null or empty
	 * @param defaultWidth width when nothing is stored
	 * @param defaultHeight height when nothing is stored
	 */
	public WindowState(String stored, double defaultWidth, double defaultHeight) {
		width = defaultWidth;
		height = defaultHeight;
		// isBlank also treats text of only whitespace as nothing stored.
		if (stored == null || stored.isBlank()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(stored);
			left = json.optInt("left", DEFAULT_LEFT);
			top = json.optInt("top", DEFAULT_TOP);
			width = json.optDouble("width", defaultWidth);
			height = json.optDouble("height", defaultHeight);
			maximized = json.optBoolean("maximized", false);
			// Written as !(x > 0) so that NaN, zero and negative sizes all fall back to the
			// defaults. The position that was read is kept.
			if (!(width > 0) || !(height > 0)) {
				width = defaultWidth;
				height = defaultHeight;
			}
		} catch (Exception e) {
			// Only the JSON parse can throw here, and it fails before any value is read, so the
			// position also stays at the default.
			width = defaultWidth;
			height = defaultHeight;
		}
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public boolean isMaximized() {
		return maximized;
	}

	public void setMaximized(boolean maximized) {
		this.maximized = maximized;
	}

	/**
	 * @return the JSON string the constructor reads back
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		json.put("left", left);
		json.put("top", top);
		// Width and height may be fractional. The constructor reads them back with optDouble.
		json.put("width", width);
		json.put("height", height);
		json.put("maximized", maximized);
		return json.toString();
	}
}
