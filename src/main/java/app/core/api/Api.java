package app.core.api;

import app.core.connection.ConnectedDeviceInfo;
import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The data folders of the program and the device that is connected.
 * All data lies under the folder TPData in the user's home, so a run that sets user.home moves it.
 */
public class Api {

	/** The path of the main page, relative to the pages folder; shown when a device has no page yet. */
	public static final String BASE_TEMPLATE_PATH = "(main)";

	/** The device that is connected, or was last; created at start-up. */
	public static ConnectedDeviceInfo deviceConnected;

	/** The icons of the default icon pack, shipped in /iconpacks/default/. */
	private static final String[] DEFAULT_PACK_ICONS = { "blank_blue.png", "blank_green.png", "blank_grey.png", "blank_red.png" };

	public static String getBaseDataDir() {
		// Read on every call, so a changed user.home applies at once; "/home/user" gives
		// "/home/user/TPData".
		return System.getProperty("user.home") + File.separator + "TPData";
	}

	public static String getIconsDir() {
		return getBaseDataDir() + File.separator + "icons";
	}

	public static String getPagesDir() {
		return getBaseDataDir() + File.separator + "pages";
	}

	public static String getExportDir() {
		return getBaseDataDir() + File.separator + "export";
	}

	public static String getIconPacksDir() {
		return getBaseDataDir() + File.separator + "iconpacks";
	}

	public static String getExportedButtonsDir() {
		return getBaseDataDir() + File.separator + "buttons";
	}

	public static String getMiscFilesDir() {
		return getBaseDataDir() + File.separator + "misc";
	}

	/**
	 * @return the path of the icon with this file name
	 */
	public static String getNormalIconPath(String imageName) {
		return getIconsDir() + File.separator + imageName;
	}

	/**
	 * @return the path of the icon-editor version of the icon with this file name
	 */
	public static String getAlteredIconPath(String imageName) {
		// The prefix keeps the edited copy beside the original in the same folder: "play.png"
		// becomes "ia_play.png".
		return getIconsDir() + File.separator + "ia_" + imageName;
	}

	/**
	 * Creates the default icon pack in the icon packs folder: on the first start, or while its
	 * folder is empty, the placeholder icons that ship with the program are copied into it.
	 */
	public static void createDefaultIconPacks() {
		File pack = new File(getIconPacksDir(), "default");
		// The result of mkdirs is not checked; if the folder is missing, list returns null and
		// every copy below fails and is logged.
		pack.mkdirs();
		String[] present = pack.list();
		// Any file in the folder, even one that is not part of the pack, skips the copying.
		if (present != null && present.length > 0) {
			return;
		}
		for (String icon : DEFAULT_PACK_ICONS) {
			// Each icon is copied on its own, so one failed copy does not stop the others.
			try (InputStream in = Api.class.getResourceAsStream("/iconpacks/default/" + icon)) {
				Files.copy(in, new File(pack, icon).toPath());
			} catch (IOException e) {
				Logger.get().logError("Icon Pack", "Could not create the default icon " + icon + ": " + e.getMessage());
			}
		}
	}

	/**
	 * @return true when a secured connection does not allow the device with this name and code
	 */
	public static boolean checkIfConnectionNotAllowedByCode(String deviceName, String code) {
		// Inverted: true means the device is blocked, false that Pref allows it.
		return !Pref.get().isAllowedAppId(deviceName, code);
	}
}
