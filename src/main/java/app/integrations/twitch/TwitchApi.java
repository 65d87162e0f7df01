package app.integrations.twitch;

import app.core.utilities.Pref;

/**
 * Twitch. Signing in to Twitch is not part of this program. The flags below are kept in the
 * preferences, stay false on a new install and are set by IntegrationOnboarder.
 */
public class TwitchApi {

	private static final String PREF_USED = "integration_twitch_used";
	private static final String PREF_SETUP = "integration_twitch_setup";

	/** True when Twitch actions have been used on this computer. */
	public static boolean isUsed() {
		// A missing preference reads as "false". Any text other than "true" in any case also gives
		// false.
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has signed in to Twitch. */
	public static boolean isSetupByUser() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}

	/**
	 * Stores whether the user has set up the integration; setting it up also counts as using it.
	 */
	public static void setSetupByUser(boolean setup) {
		Pref.get().setString(PREF_SETUP, String.valueOf(setup));
		// Clearing the setup flag leaves the used flag untouched, so once set it stays true.
		if (setup) {
			Pref.get().setString(PREF_USED, "true");
		}
	}
}
