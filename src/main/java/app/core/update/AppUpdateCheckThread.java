/*
 * Runs on its own thread to compare the installed version with the version published for the
 * selected update track. When the remote version is newer, it asks AppUpdater to post a
 * notification. The reply is read as a version line, then a what's-new URL line, then any number
 * of custom message lines. On any read or parse failure the error is logged and no notification is
 * made.
 */
package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.utils.SettingsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AppUpdateCheckThread extends Thread {

	@Override
	public void run() {

		// First get version the user has installed
		AppVersion currentVersion = AppVersion.from(MainJavaFXApp.app_version);
		
		// Get the newest version by default
		String betaString = SettingsUtil.getInstance().getSetting("beta", "false");
		// A setting of "true" picks the beta track and "alpha" the alpha track. Any other value
		// keeps the track parsed from the installed version string.
		if (betaString.equalsIgnoreCase("true")) {
			currentVersion.setTrackId(AppVersion.TRACK_BETA);
		} else if (betaString.equalsIgnoreCase("alpha")) {
			currentVersion.setTrackId(AppVersion.TRACK_ALPHA);
		}
		
		AppVersion remoteVersion = null;
		String fullversion = "1.0.0.0.0";
		String whatsNewUrl = "";
		// getTrackUrl returns null for a malformed URL, and the resulting NullPointerException
		// from openStream is caught below.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(AppUpdater.getTrackUrl(currentVersion.getTrackId()).openStream()))) {
			fullversion = in.readLine();
			whatsNewUrl = in.readLine();
			// An empty reply makes fullversion null, so from throws NullPointerException, and a
			// non-numeric part throws NumberFormatException; both leave remoteVersion null.
			remoteVersion = AppVersion.from(fullversion);
			
			// Read update notification rules
			ArrayList<String> infoRules = new ArrayList<>();
			// Every line up to the end of the reply.
			String line;
			while((line = in.readLine()) != null) {
			    infoRules.add(line);
			}
			remoteVersion.setCustomMessage(infoRules);
			
		} catch (IOException | NullPointerException | NumberFormatException e) {
			Logger.get().logError("Touch Portal Updater","Could not retrieve remote version. Could not check for new update of Touch Portal...");
		}
		
		// Compare and send notification if needed
		if (remoteVersion!= null && remoteVersion.isNewerThan(currentVersion)) {
			AppUpdater.get().createNewVersionNotification(remoteVersion, whatsNewUrl);
		}
	}

}
