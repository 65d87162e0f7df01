package app.onboarding.firstuse;

import app.core.alert.MessageUtil;
import app.core.logging.Logger;
import app.frames.Messages;

/**
 * Guides the user through setting up an integration the first time one of its actions is added.
 */
public class IntegrationOnboarder {

	/**
	 * Starts the set-up of the integration of the given action category (6 OBS, 11 Twitch, 15
	 * Philips Hue, 19 Photoshop).
	 */
	public static void start(int categoryId) {
		// TODO(integrations): run the set-up of the integration; when it succeeds, store its set-up
		// flag and post ContinueAddActionMsg so the waiting action is added.
		Logger.get().log("Integrations", "Set-up requested for integration category " + categoryId);
		MessageUtil.showInfoMessage(Messages.getString("IntegrationOnboarder.setup_not_available"));
	}
}
