package app.integrations.photoshop;

import app.core.utilities.Pref;

/**
 * Adobe Photoshop. The connection to Photoshop is not part of this program yet; the flags below
 * are read from the preferences and stay false on a new install.
 */
public class Photoshop {

	private static final String PREF_USED = "integration_photoshop_used";
	private static final String PREF_SETUP = "integration_photoshop_setup";

	private static final Photoshop INSTANCE = new Photoshop();

	private Photoshop() {
	}

	public static Photoshop get() {
		return INSTANCE;
	}

	/** True when Photoshop actions have been used on this computer. */
	public boolean isUsed() {
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/** True when the user has set up the connection to Photoshop. */
	public boolean isSetupByUser() {
		// TODO(integrations): the Photoshop connection set-up sets this flag.
		return Boolean.parseBoolean(Pref.get().getString(PREF_SETUP, "false"));
	}
}
