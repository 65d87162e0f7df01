package app.upgrades;

import java.util.ArrayList;

/**
 * One style a graphics upgrade offers, with its settings. Type 1 styles apply to a button, type 2
 * styles to a page.
 */
public class GraphicsUpgradeOption {

	private final int id;
	private final String name;
	private final int type;
	/**
	 * Kept in the order added. getSetting returns the first match, so a second setting with the
	 * same key is never found.
	 */
	private final ArrayList<GraphicsUpgradeOptionSetting> settings = new ArrayList<GraphicsUpgradeOptionSetting>();

	public GraphicsUpgradeOption(int id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public void addSetting(GraphicsUpgradeOptionSetting setting) {
		settings.add(setting);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the list itself, so changes made through it change this option.
	 */
	public ArrayList<GraphicsUpgradeOptionSetting> getSettings() {
		return settings;
	}

	/**
	 * The setting with the given key, or null.
	 */
	public GraphicsUpgradeOptionSetting getSetting(String key) {
		for (GraphicsUpgradeOptionSetting setting : settings) {
			// A null key matches nothing, because equals(null) is false.
			if (setting.getKey().equals(key)) {
				return setting;
			}
		}
		return null;
	}

	/**
	 * Puts every setting back to its default.
	 */
	public void resetSettings() {
		for (GraphicsUpgradeOptionSetting setting : settings) {
			setting.reset();
		}
	}

	/**
	 * The number stored under key, or defaultValue when this option has no such number setting.
	 */
	public int getSettingsValue(String key, int defaultValue) {
		GraphicsUpgradeOptionSetting setting = getSetting(key);
		// Colour and choice settings hold a String, so for them this returns defaultValue.
		if (setting != null && setting.getValue() instanceof Integer) {
			return (Integer) setting.getValue();
		}
		return defaultValue;
	}

	/**
	 * The text stored under key, or defaultValue when this option has no such setting. Colours are
	 * returned in a form CSS reads (#RRGGBBAA).
	 */
	public String getSettingsValue(String key, String defaultValue) {
		GraphicsUpgradeOptionSetting setting = getSetting(key);
		if (setting == null || setting.getValue() == null) {
			return defaultValue;
		}
		String value = setting.getValue().toString();
		// Example: stored "#80FF0000" is returned as "#FF000080".
		if (GraphicsUpgradeOptionSetting.TYPE_COLOR.equals(setting.getType())) {
			return GraphicsUpgradeOptionSetting.toCssColor(value);
		}
		return value;
	}
}
