package app.integrations.xsplit;

import app.core.utilities.Pref;

/**
 * XSplit Broadcaster. The connection to XSplit is not part of this program; the used flag is
 * read from the preferences and stays false on a new install.
 */
public class XSplitApi {

	private static final String PREF_USED = "integration_xsplit_used";

	/** True when XSplit actions have been used on this computer. */
	public static boolean isUsed() {
		// Any stored text other than "true", in any letter case, reads as false, as for Twitter.
		return Boolean.parseBoolean(Pref.get().getString(PREF_USED, "false"));
	}
}
