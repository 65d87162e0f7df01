package app.integrations.twitter;

import app.core.utilities.Pref;

/**
 * Twitter. Signing in is not part of this program; the used flag is read from the
 * preferences and stays false on a new install.
 */
public class TwitterApi {

	private static final String PREF_USED = "integration_twitter_used";

	/** True when Twitter actions have been used on this computer. */
	public static boolean isUsed() {
		// Any stored text other than "true", in any letter case, reads as false.
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}
}
