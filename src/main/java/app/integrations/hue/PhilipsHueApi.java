package app.integrations.hue;

import app.core.utilities.Pref;

/**
 * Philips Hue lights. The bridge connection is not part of this program yet; the flags below
 * are read from the preferences and stay false on a new install.
 */
public class PhilipsHueApi {

	private static final String PREF_USED = "integration_hue_used";
	private static final String PREF_SETUP = "integration_hue_setup";

	/** True when Hue actions have been used on this computer. */
	public static boolean isUsed() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has connected a Hue bridge. */
	public static boolean isSetupByUser() {
		// TODO(integrations): bridge pairing sets this flag.
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}
}
