package app.core.update;

import app.core.MainJavaFXApp;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.obs.v2.Obs;
import app.integrations.photoshop.Photoshop;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.streamelements.StreamElements;
import app.integrations.twitch.TwitchApi;
import app.integrations.twitter.TwitterApi;
import app.integrations.xsplit.XSplitApi;
import app.sdk.Sdk;
import app.utils.OSUtils;
import app.utils.SettingsUtil;
import app.utils.Tools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.Date;
import java.util.Random;

/**
 * The AppUpdater class is responsible for checking if a new version of Touch
 * Portal is available or not. It uses the AppUpdateCheckThread class.
 * 
 */
public class AppUpdater {

	// Static Vars
	private static AppUpdater instance;

	/**
	 * This is a plain field with no synchronization, so a write from one thread is not guaranteed
	 * to be visible to another.
	 */
	private boolean isUpdating = false;

	/**
	 * Private constructor to facilitate singleton pattern for this static
	 * factory class
	 */
	private AppUpdater() {

	}

	/**
	 * Obtain the updater instance for this application (singleton pattern)
	 * 
	 * @return the AppUpdater object/class to use for updating Touch Portal
	 */
	public static AppUpdater get() {
		// Double locked instance method for the singleton pattern
		if (instance == null) {
			// The outer check avoids locking after the first creation. The inner check stops two
			// racing threads from each creating an instance.
			synchronized (AppUpdater.class) {
				if (instance == null) {
					instance = new AppUpdater();
				}
			}
		}

		return instance;
	}

	/**
	 * Starts a new check for updates
	 */
	public void checkForUpdates() {
		// A new thread starts on every call, and concurrent checks are not deduplicated.
		AppUpdateCheckThread t = new AppUpdateCheckThread();
		t.start();
	}

	/**
	 * Returns if an update is in progress or not.
	 * 
	 * @return true if an update is in progress, false if not.
	 */
	public boolean isUpdating() {
		return isUpdating;
	}

	public void setUpdating(boolean isUpdating) {
		this.isUpdating = isUpdating;
	}

	/**
	 * Helper method which returns the URL where the version of the app can be
	 * downloaded
	 * 
	 * @param trackId The ID of the track to get either get stable, beta or alpha
	 *                builds. If invalid, will default to stable track. Use
	 *                predefined constants AppVersion.TRACK_* to get the right
	 *                track.
	 * @return the version url or null if something went wrong
	 */
	public static URL getTrackUrl(int trackId) {
		URL result = null;
		// Build the url for the version info
		String urlv2 = SettingsUtil.getInstance().getSetting("updateUrl", "https://www.updates.example/request_update_info.php") + "?seed=" + AppUpdater.getString()
				+ "&currentversion=" + MainJavaFXApp.app_version_code;
		// Any ID other than beta or alpha, including TRACK_PRODUCTION, requests the release build.
		switch (trackId) {
			case AppVersion.TRACK_BETA: // Beta build
				urlv2 += "&build=beta";
				break;
			case AppVersion.TRACK_ALPHA: // Alpha build
				urlv2 += "&build=alpha";
				break;
			default: // Default is the stable build track
				urlv2 += "&build=release";
				break;
		}
		// Windows sends no os parameter, so the server's default applies.
		if (OSUtils.isMacOs()) {
			urlv2 += "&os=mac";
		} else if (OSUtils.isLinuxOs()) {
			urlv2 += "&os=linux";
		}
		try {
			// This returns null on failure. Callers that call openStream() on the result would
			// then throw NullPointerException rather than IOException.
			result = new URL(urlv2);
		} catch (MalformedURLException e) {
			// Doesn't matter
		}
		return result;
	}

	/**
	 * Builds the seed query value from fixed-position fields. The server side depends on this
	 * field order and these widths, so keep them unchanged.
	 */
	private static String getString() {
		String full = "azbycwdveuftgshriqjpkolnmn956038271z4";

		Random rnd = new Random();
		// Get uid
		String uid = Pref.get().getUid();
		// A stored uid shorter than 20 characters after trimming is padded with random characters
		// up to 20 and saved, so later calls reuse it.
		if (uid.trim().length() < 20) {
			// The padding loop measures the untrimmed length, while the test above uses the
			// trimmed length.
			while (uid.length() < 20) {
				uid += full.charAt(rnd.nextInt(full.length()));
			}
			Pref.get().setUid(uid);
		}

		String seed = "f1";
		seed += full.charAt(rnd.nextInt(full.length()));
		seed += uid;
		seed += full.charAt(rnd.nextInt(full.length()));

		// OS
		if (OSUtils.isWindowsOs()) {
			seed += "a";
		} else if (OSUtils.isMacOs()) {
			seed += "b";
		} else {
			seed += "c";
		}

		// Page count
		String pages = PageManager.get().getPageCount() + "";
		// The page count is left-padded with "a" to at least four characters. For example, 7
		// becomes "aaa7". Counts of 10000 or more are not cut, so the field grows.
		while (pages.length() < 4) {
			pages = "a" + pages;
		}
		seed += pages;
		seed += full.charAt(rnd.nextInt(full.length()));

		// Upgrades
		seed += Pref.get().hasBeenUsingUpgradeWithId(1) ? "7" : "6";
		BitSet upgradeBitset = new BitSet();
		upgradeBitset.set(0, Pref.get().hasBeenUsingUpgradeWithId(101));
		upgradeBitset.set(1, Pref.get().hasBeenUsingUpgradeWithId(201));
		upgradeBitset.set(2, Pref.get().hasBeenUsingUpgradeWithId(501));
		upgradeBitset.set(3, Pref.get().hasBeenUsingUpgradeWithId(601));
		seed += Tools.padInFront(String.valueOf(Tools.FromBitsetToLong(upgradeBitset)), "F", 3);

		// Settings
		seed += Pref.get().getLastUsedConnectionType().equalsIgnoreCase("USB") ? 2 : 1;
		seed += Pref.get().getMobileOsStates();
		seed += Tools.padInFront(String.valueOf(Sdk.get().getPlugins().size()), "P", 3);

		// Integrations
		BitSet bitSet = new BitSet();
		// Bits 0 to 7 give a value from 0 to 255. This fits the three-character pad used below.
		bitSet.set(0, Obs.get().isUsed());
		bitSet.set(1, StreamlabsOBS.get().isUsed());
		bitSet.set(2, TwitchApi.isUsed());
		bitSet.set(3, Photoshop.get().isUsed());
		bitSet.set(4, TwitterApi.isUsed());
		bitSet.set(5, PhilipsHueApi.isUsed());
		if (OSUtils.isWindowsOs()) {
			bitSet.set(6, StreamElements.get().isUsed());
		} else {
			// The bit is forced to false off Windows, so bit 6 is always set explicitly.
			bitSet.set(6, false);
		}
		bitSet.set(7, XSplitApi.isUsed());

		seed += Tools.padInFront(String.valueOf(Tools.FromBitsetToLong(bitSet)), "R", 3);

		return seed;
	}

	/**
	 * Posts a pinned, unread notification. Its ID includes the version, so each version gets a
	 * distinct entry.
	 */
	public void createNewVersionNotification(AppVersion remoteVersion, String whatsNewUrl) {
		// Generate a Notification entry so the user can see
		// that a new version is available
		Date today = new Date();
		Notification notification = new Notification();
		notification.setId("NEW_UPDATE_AVAILABLE_" + remoteVersion.getUserFriendlyVersionString());
		notification.setTitle(Messages.getString("Updater.msg_title_update_available") + " ("
				+ remoteVersion.getUserFriendlyVersionString() + ")");
		if (remoteVersion.hasCustomMessage()) {
			notification.setMessage(remoteVersion.getNotificationFormattedCustomMessage());
		} else {
			notification.setMessage(Messages.getString("Updater.msg_body_update_available_generic"));
		}
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(0);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");
		if (OSUtils.isWindowsOs()) {
			// On Windows the action is type 51 and carries the version string instead of a URL.
			notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("General.update")).type(51).addData(remoteVersion.toString()).build());
		} else {
			String url = "";
			if (OSUtils.isMacOs()) {
				if (remoteVersion.isReleaseTrack()) {
					url = "https://www.updates.example/index.php#downloadstitle";
				} else if (remoteVersion.isBetaTrack()) {
					url = "https://www.updates.example/downloads/MacUpdateBeta.dmg";
				} else {
					url = "https://www.updates.example/downloads/MacUpdateAlpha.dmg";
				}
			} else {
				if (remoteVersion.isReleaseTrack()) {
					url = "https://www.updates.example/index.php#downloadstitle";
				} else if (remoteVersion.isBetaTrack()) {
					url = "https://www.updates.example/index.php#downloadstitle";
				} else {
					url = "https://www.updates.example/index.php#downloadstitle";
				}
			}
			// Only the button label depends on the track. Release builds link to the website, and
			// other builds use the download label.
			if (remoteVersion.isReleaseTrack()) {
				notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("UpdateStage.goto_website")).type(0).url(url).addData(remoteVersion.toString()).build());
			} else {
				notification.addCustomAction(new NotificationAction.Builder().id("1").name(Messages.getString("General.download")).type(0).url(url).addData(remoteVersion.toString()).build());
			}
		}
		// whatsNewUrl is null when the reply has no second line. Occurrences of "%20" are removed,
		// not decoded into spaces.
		if (whatsNewUrl != null && !whatsNewUrl.isBlank()) {
			notification.addCustomAction(new NotificationAction.Builder().id("2").name(Messages.getString("Updater.change_log")).type(52).url(whatsNewUrl.trim().replace("%20", "")).markAsRead(false).build());
		}
		NotificationManager.get().addNotification(notification);
	}

}
