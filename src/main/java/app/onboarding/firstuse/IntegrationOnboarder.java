package app.onboarding.firstuse;

import app.core.alert.MessageUtil;
import app.core.api.actions.ActionManager;
import app.core.logging.Logger;
import app.core.tpcontrols.msg.ContinueAddActionMsg;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.twitch.TwitchApi;
import app.utils.PubSub;

/**
 * Runs the set-up of an integration the first time one of its actions is added. Connecting to or
 * signing in to these services is not part of this program, so the set-up is a plain dialog: it
 * tells the user the integration is not set up and lets them mark it as set up.
 */
public class IntegrationOnboarder {

	private IntegrationOnboarder() {
	}

	/**
	 * Starts the set-up of the integration of the given action category (6 OBS, 11 Twitch, 15
	 * Philips Hue, 19 Photoshop). When the user marks it as set up, its flag is stored and
	 * ContinueAddActionMsg is posted so the waiting action is added; otherwise nothing is added.
	 */
	public static void start(int categoryId) {
		// Only the four set-up categories get a name key. Any other id gets null and returns below
		// without a dialog.
		String nameKey = categoryId == ActionManager.CAT_OBS ? "ActionCat.obs" : categoryId == ActionManager.CAT_TWITCH ? "ActionCat.twitch"
				: categoryId == ActionManager.CAT_HUE ? "ActionCat.philips_hue" : categoryId == ActionManager.CAT_PHOTOSHOP ? "ActionCat.photoshop" : null;
		if (nameKey == null) {
			Logger.get().log("Integrations", "No set-up for action category " + categoryId);
			return;
		}
		String name = Messages.getString(nameKey);
		Logger.get().log("Integrations", "Set-up requested for " + name);
		// The name fills both places in the message. Answering no stores no flag and posts
		// nothing.
		if (!MessageUtil.showYesNoMessage(Messages.getString("IntegrationOnboarder.not_set_up", name, name))) {
			return;
		}
		switch (categoryId) {
		case ActionManager.CAT_OBS:
			Obs.get().setSetupByUser(true);
			break;
		case ActionManager.CAT_TWITCH:
			TwitchApi.setSetupByUser(true);
			break;
		case ActionManager.CAT_HUE:
			PhilipsHueApi.setSetupByUser(true);
			break;
		// Only the Photoshop category can reach this branch, since every other id returned early.
		default:
			Photoshop.get().setSetupByUser(true);
		}
		Logger.get().log("Integrations", name + " marked as set up");
		// Posted last, only after the flag is stored.
		PubSub.get().post(new ContinueAddActionMsg());
	}
}
