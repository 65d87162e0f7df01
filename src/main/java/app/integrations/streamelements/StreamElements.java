package app.integrations.streamelements;

import app.core.utilities.Pref;

/**
 * StreamElements OBS.Live. The connection to it is not part of this program; the used flag is
 * read from the preferences and stays false on a new install.
 */
public class StreamElements {

	private static final String PREF_USED = "integration_streamelements_used";

	/**
	 * This is the single shared instance, since the constructor is private.
	 */
	private static final StreamElements INSTANCE = new StreamElements();

	private StreamElements() {
	}

	public static StreamElements get() {
		return INSTANCE;
	}

	/** True when StreamElements actions have been used on this computer. */
	public boolean isUsed() {
		// A missing preference reads as "false". Any text other than "true" in any case also gives
		// false.
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}
}
