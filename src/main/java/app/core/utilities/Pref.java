/*
 * Loads settings.properties from the base data folder into one Properties object when the single
 * instance is first made, then serves every setting from memory. Each setter goes through
 * setString, which rewrites the whole file at once. Typed getters parse the stored strings and
 * fall back to their defaults on missing or unparsable values, and list settings are one string
 * joined by a separator that getList splits again. Upgrade use is kept apart in a memory-only set,
 * and getString and setString are synchronized so reads and saves of the shared properties do not
 * interleave.
 */
package app.core.utilities;

import app.core.api.Api;
import app.core.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stored settings of the program, kept in settings.properties in the base data folder.
 * Every value has a default that lets a first start work.
 */
public class Pref {

	/**
	 * Made lazily by get(), so the file is read on the first call and never again.
	 */
	private static Pref instance;

	private final File file;
	private final Properties props = new Properties();
	/**
	 * Upgrade flags bypass the synchronized methods, so the set itself is a concurrent one.
	 */
	private final Set<Integer> upgradesUsed = ConcurrentHashMap.newKeySet();

	private Pref() {
		file = new File(Api.getBaseDataDir(), "settings.properties");
		// On a first start there is no file and props stays empty, so every getter returns its
		// default; a read failure is only logged, and the program goes on with defaults for any
		// keys not loaded.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				Logger.get().logError("Settings", "Could not read the settings: " + e.getMessage());
			}
		}
	}

	public static synchronized Pref get() {
		if (instance == null) {
			instance = new Pref();
		}
		return instance;
	}

	public synchronized String getString(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	public synchronized void setString(String key, String value) {
		// Properties refuses null values, so null is stored as an empty string.
		props.setProperty(key, value == null ? "" : value);
		// Creates the data folder so the first save also works before that folder exists.
		file.getParentFile().mkdirs();
		// The full set of properties is written on every change; a failed write is only logged,
		// and the new value still lives in memory until a later save succeeds.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Logger.get().logError("Settings", "Could not save the settings: " + e.getMessage());
		}
	}

	private int getInt(String key, int defaultValue) {
		try {
			// The default goes through the same parse; trim allows " 8080 " to read as 8080, while
			// "abc" gives the default.
			return Integer.parseInt(getString(key, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		// Any text other than "true" in any letter case reads as false, so a stored "yes" turns a
		// true default such as firstTimeClose into false.
		return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
	}

	// Connection

	public int getPortOne() {
		return getInt("portOne", 12136);
	}

	public void setPortOne(int port) {
		setString("portOne", String.valueOf(port));
	}

	public int getPortTwo() {
		return getInt("portTwo", 12137);
	}

	public void setPortTwo(int port) {
		setString("portTwo", String.valueOf(port));
	}

	public int getPortUsb() {
		return getInt("portUsb", 12138);
	}

	public void setPortUsb(int port) {
		setString("portUsb", String.valueOf(port));
	}

	/**
	 * @return the loopback port of the companion services program on Windows
	 */
	public int getServicesPort() {
		return getInt("servicesPort", 12139);
	}

	/**
	 * @return the address the server listens on; empty means the first address of this computer's network
	 */
	public String getServerIp() {
		return getString("serverIp", "");
	}

	public void setServerIp(String ip) {
		setString("serverIp", ip);
	}

	public String getLastUsedConnectionType() {
		return getString("lastUsedConnectionType", "WIFI");
	}

	public void setLastUsedConnectionType(String type) {
		setString("lastUsedConnectionType", type);
	}

	public boolean isSecuredClientConnection() {
		return getBoolean("securedClientConnection", false);
	}

	public void setSecuredClientConnection(boolean secured) {
		setString("securedClientConnection", String.valueOf(secured));
	}

	/**
	 * Allows the device with this name and code to connect when the connection is secured.
	 */
	public void addAllowedAppId(String deviceName, String secureCode) {
		ArrayList<String> ids = getList("allowedAppIds", "\n");
		// One entry per device, its name and code joined by "|"; entries are newline separated and
		// an exact repeat is not added again.
		String id = deviceName + "|" + secureCode;
		if (!ids.contains(id)) {
			ids.add(id);
			setString("allowedAppIds", String.join("\n", ids));
		}
	}

	public boolean isAllowedAppId(String deviceName, String secureCode) {
		return getList("allowedAppIds", "\n").contains(deviceName + "|" + secureCode);
	}

	public String getDefaultPage() {
		return getString("defaultPage", Api.BASE_TEMPLATE_PATH);
	}

	public void setDefaultPage(String pagePath) {
		setString("defaultPage", pagePath);
	}

	// Device

	public int getDeviceLastUsedWidth() {
		return getInt("deviceLastUsedWidth", 0);
	}

	public void setDeviceLastUsedWidth(int width) {
		setString("deviceLastUsedWidth", String.valueOf(width));
	}

	public int getDeviceLastUsedHeight() {
		return getInt("deviceLastUsedHeight", 0);
	}

	public void setDeviceLastUsedHeight(int height) {
		setString("deviceLastUsedHeight", String.valueOf(height));
	}

	/**
	 * Remembers that a device with this operating system has connected.
	 */
	public void updateMobileOs(int mobileOs) {
		// Stores each operating system code once, comma separated, in the order first seen.
		ArrayList<String> list = getList("mobileOsStates", ",");
		if (!list.contains(String.valueOf(mobileOs))) {
			list.add(String.valueOf(mobileOs));
			setString("mobileOsStates", String.join(",", list));
		}
	}

	/**
	 * @return one digit for the kinds of device that have connected: 0 none, 1 Android, 2 iOS, 3 both
	 */
	public int getMobileOsStates() {
		int result = 0;
		for (String os : getList("mobileOsStates", ",")) {
			try {
				// Each stored code sets its own bit, and entries that are not numbers are skipped:
				// codes "1,2" give 0b110 = 6, and the right shift then drops bit 0 to give 3,
				// while "1" alone gives 2 then 1.
				result |= 1 << Integer.parseInt(os);
			} catch (NumberFormatException e) {
				// skip
			}
		}
		return result >> 1;
	}

	/**
	 * Kept for the running program only, never in the settings file: only the phone's report of a
	 * purchase sets it.
	 */
	public boolean hasBeenUsingUpgradeWithId(int upgradeId) {
		// Not saved, so after a restart this is false until the flag is set again.
		return upgradesUsed.contains(upgradeId);
	}

	public void setHasBeenUsingUpgradeWithId(int upgradeId, boolean used) {
		if (used) {
			upgradesUsed.add(upgradeId);
		} else {
			upgradesUsed.remove(upgradeId);
		}
	}

	// Program

	public String getRunningDir() {
		return getString("runningDir", "");
	}

	public void setRunningDir(String dir) {
		setString("runningDir", dir);
	}

	public String getUid() {
		return getString("uid", "");
	}

	public void setUid(String uid) {
		setString("uid", uid);
	}

	public boolean isFirstTimeClose() {
		return getBoolean("firstTimeClose", true);
	}

	public void setFirstTimeClose(boolean firstTime) {
		setString("firstTimeClose", String.valueOf(firstTime));
	}

	public String getWindowState(String windowName) {
		return getString("windowState." + windowName, "");
	}

	public void setWindowState(String windowName, String state) {
		setString("windowState." + windowName, state);
	}

	// Last used folders

	public String getLastPathIcon() {
		return getString("lastPathIcon", System.getProperty("user.home"));
	}

	public void setLastPathIcon(String path) {
		setString("lastPathIcon", path);
	}

	public String getLastPathFileIo() {
		return getString("lastPathFileIo", System.getProperty("user.home"));
	}

	public void setLastPathFileIo(String path) {
		setString("lastPathFileIo", path);
	}

	public String getLastPathStartApp() {
		return getString("lastPathStartApp", System.getProperty("user.home"));
	}

	public void setLastPathStartApp(String path) {
		setString("lastPathStartApp", path);
	}

	public void setLastPathFolder(String path) {
		setString("lastPathFolder", path);
	}

	// Button editor

	/**
	 * @return the comma separated names of the hidden action categories
	 */
	public String getCategoryVisibilities() {
		return getString("categoryVisibilities", "");
	}

	public void setCategoryVisibilities(String hiddenCategories) {
		setString("categoryVisibilities", hiddenCategories);
	}

	public String getCategoryVisibilitiesSliders() {
		return getString("categoryVisibilitiesSliders", "");
	}

	public void setCategoryVisibilitiesSliders(String hiddenCategories) {
		setString("categoryVisibilitiesSliders", hiddenCategories);
	}

	public boolean isExpandedCategory(int context, String categoryName) {
		// One key per context and category name; the true default shows a category expanded until
		// it is collapsed once.
		return getBoolean("expandedCategory." + context + "." + categoryName, true);
	}

	public void setExpandedCategory(int context, String categoryName, boolean expanded) {
		setString("expandedCategory." + context + "." + categoryName, String.valueOf(expanded));
	}

	public boolean isActionInFavorites(String actionName) {
		return getList("favoriteActions", "\n").contains(actionName);
	}

	public void addActionToFavorite(String actionName) {
		ArrayList<String> list = getList("favoriteActions", "\n");
		if (!list.contains(actionName)) {
			list.add(actionName);
			setString("favoriteActions", String.join("\n", list));
		}
	}

	public void removeActionToFavorite(String actionName) {
		ArrayList<String> list = getList("favoriteActions", "\n");
		// Removes the first match only and saves even when the name was not in the list.
		list.remove(actionName);
		setString("favoriteActions", String.join("\n", list));
	}

	public int getTouchButtonEditScreenLeftSectionWidth() {
		return getInt("touchButtonEditScreenLeftSectionWidth", 250);
	}

	public void setTouchButtonEditScreenLeftSectionWidth(int width) {
		setString("touchButtonEditScreenLeftSectionWidth", String.valueOf(width));
	}

	/**
	 * Shared by the list settings; the separator is a regular expression, which for "\n" and ","
	 * matches the plain character.
	 */
	private ArrayList<String> getList(String key, String separator) {
		String value = getString(key, "");
		ArrayList<String> list = new ArrayList<>();
		// Without this check an empty value would split into one empty entry instead of an empty
		// list.
		if (!value.isEmpty()) {
			list.addAll(Arrays.asList(value.split(separator)));
		}
		return list;
	}
}
