package app.utils;

import app.core.utilities.Pref;

/**
 * Named settings of the program, stored with the other settings.
 */
public class SettingsUtil {

	private static final SettingsUtil instance = new SettingsUtil();

	private SettingsUtil() {
	}

	public static SettingsUtil getInstance() {
		return instance;
	}

	public String getSetting(String key, String defaultValue) {
		// Prefixed, so "theme" is stored as "setting.theme", apart from other preferences.
		return Pref.get().getString("setting." + key, defaultValue);
	}

	public void setSetting(String key, String value) {
		Pref.get().setString("setting." + key, value);
	}
}
