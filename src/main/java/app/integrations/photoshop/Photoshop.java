package app.integrations.photoshop;

import app.core.utilities.Pref;

/**
 * Adobe Photoshop. The connection to Photoshop is not part of this program. The flags below are
 * kept in the preferences, stay false on a new install and are set by IntegrationOnboarder.
 */
public class Photoshop {

	private static final String PREF_USED = "integration_photoshop_used";
	private static final String PREF_SETUP = "integration_photoshop_setup";

	/**
	 * Built once when the class loads; the private constructor keeps it the only instance.
	 */
	private static final Photoshop INSTANCE = new Photoshop();

	private Photoshop() {
	}

	public static Photoshop get() {
		return INSTANCE;
	}

	/** True when Photoshop actions have been used on this computer. */
	public boolean isUsed() {
		// Only the stored text "true", in any case, reads as true; a missing key reads as "false".
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has set up the connection to Photoshop. */
	public boolean isSetupByUser() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}

	/**
	 * Stores whether the user has set up the integration; setting it up also counts as using it.
	 */
	public void setSetupByUser(boolean setup) {
		Pref.get().setString(PREF_SETUP, String.valueOf(setup));
		// Turning setup off leaves the used flag set.
		if (setup) {
			Pref.get().setString(PREF_USED, "true");
		}
	}
}
