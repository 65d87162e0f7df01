package app.integrations.twitch;

import app.core.utilities.Pref;

/**
 * Twitch. Signing in to Twitch is not part of this program yet; the flags below are read from the
 * preferences and stay false on a new install.
 */
public class TwitchApi {

	private static final String PREF_USED = "integration_twitch_used";
	private static final String PREF_SETUP = "integration_twitch_setup";

	/** True when Twitch actions have been used on this computer. */
	public static boolean isUsed() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has signed in to Twitch. */
	public static boolean isSetupByUser() {
		// TODO(integrations): the Twitch sign-in sets this flag.
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}
}
