package app.core.update;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.utils.SettingsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * One-shot background check that reports its result to a listener instead of posting a
 * notification. run() executes on this thread, so the listener is called off the JavaFX thread.
 */
public class AppCheckNewVersionAvailable extends Thread {
	
	private ResultListener listener = null;
	
	public AppCheckNewVersionAvailable(ResultListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// First get version the user has installed
		AppVersion currentVersion = AppVersion.from(MainJavaFXApp.app_version);
		
		// Get the newest version by default
		String betaString = SettingsUtil.getInstance().getSetting("beta", "false");
		// The setting "true" selects the beta track and "alpha" selects the alpha track. Any other
		// value keeps the track parsed from the installed version.
		if (betaString.equalsIgnoreCase("true")) {
			currentVersion.setTrackId(AppVersion.TRACK_BETA);
		} else if (betaString.equalsIgnoreCase("alpha")) {
			currentVersion.setTrackId(AppVersion.TRACK_ALPHA);
		}
		
		AppVersion remoteVersion = null;
		String fullversion = "1.0.0.0.0";
		String whatsNewUrl = "";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(AppUpdater.getTrackUrl(currentVersion.getTrackId()).openStream()))) {
			// The response format is: line one holds the version string, line two holds the
			// what's-new URL, and every remaining line is a notification message.
			fullversion = in.readLine();
			whatsNewUrl = in.readLine();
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
			// On an I/O failure or an empty or non-numeric version line remoteVersion stays null, so
			// the listener still receives false and a null version.
			Logger.get().logError("Touch Portal Updater","Could not retrieve remote version. Could not check for new update of Touch Portal...");
		}
		
		if (listener != null) {
			// Both versions carry the same track ID only if the server returns the requested
			// track. Otherwise isNewerThan reports false.
			listener.onResult((remoteVersion != null && remoteVersion.isNewerThan(currentVersion)), remoteVersion, whatsNewUrl);
		}
		
	}
	
	public interface ResultListener {
		public abstract void onResult(boolean newVersionExists, AppVersion newVersion, String whatsNewUrl);
	}
}
