package app.integrations.slobs.v2;

import app.core.utilities.Pref;

/**
 * Streamlabs OBS. The connection to it is not part of this program, so no sources are known;
 * the used flag is read from the preferences and stays false on a new install.
 */
public class StreamlabsOBS {

	private static final String PREF_USED = "integration_slobs_used";

	private static final StreamlabsOBS INSTANCE = new StreamlabsOBS();

	private StreamlabsOBS() {
	}

	public static StreamlabsOBS get() {
		return INSTANCE;
	}

	/** True when Streamlabs OBS actions have been used on this computer. */
	public boolean isUsed() {
		// Only the stored text "true", in any case, reads as true; a missing key reads as "false".
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}

	/**
	 * The source with the given id, or null when it is not known. Sources are read from Streamlabs
	 * OBS, which this program does not connect to, so none is known and callers show the id.
	 */
	public StreamlabsObsNode getSourceById(String sourceId) {
		// Always null for every id, including null, so callers must handle a null result.
		return null;
	}
}
