package app.integrations.hue;

import app.core.utilities.Pref;

/**
 * Philips Hue lights. The bridge connection is not part of this program. The flags below are
 * kept in the preferences, stay false on a new install and are set by IntegrationOnboarder.
 */
public class PhilipsHueApi {

	/**
	 * Stored key names; renaming them makes existing installs read both flags as false.
	 */
	private static final String PREF_USED = "integration_hue_used";
	private static final String PREF_SETUP = "integration_hue_setup";

	/** True when Hue actions have been used on this computer. */
	public static boolean isUsed() {
		// Only the stored text "true", in any case, reads as true; a missing key reads as "false".
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has connected a Hue bridge. */
	public static boolean isSetupByUser() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}

	/**
	 * Stores whether the user has set up the integration; setting it up also counts as using it.
	 */
	public static void setSetupByUser(boolean setup) {
		Pref.get().setString(PREF_SETUP, String.valueOf(setup));
		// Turning setup off leaves the used flag as it was.
		if (setup) {
			Pref.get().setString(PREF_USED, "true");
		}
	}
}
