package app.integrations.obs.v2;

import app.core.utilities.Pref;

/**
 * OBS Studio. The connection to OBS is not part of this program. The flags below are kept in the
 * preferences, stay false on a new install and are set by IntegrationOnboarder.
 */
public class Obs {

	private static final String PREF_USED = "integration_obs_used";
	private static final String PREF_SETUP = "integration_obs_setup";

	/**
	 * Built once when the class loads; the private constructor keeps it the only instance.
	 */
	private static final Obs INSTANCE = new Obs();

	private Obs() {
	}

	public static Obs get() {
		return INSTANCE;
	}

	/** True when OBS actions have been used on this computer. */
	public boolean isUsed() {
		// Only the stored text "true", in any case, reads as true; a missing key reads as "false".
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has set up the connection to OBS. */
	public boolean isSetupByUser() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}

	/**
	 * Stores whether the user has set up the integration; setting it up also counts as using it.
	 */
	public void setSetupByUser(boolean setup) {
		Pref.get().setString(PREF_SETUP, String.valueOf(setup));
		// Clearing setup leaves the used flag set.
		if (setup) {
			Pref.get().setString(PREF_USED, "true");
		}
	}
}
