package app.utils;

import java.awt.SystemTray;

import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import javafx.application.Platform;

/**
 * Tells which operating system the program runs on.
 */
public class OSUtils {

	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindowsOs() {
		return OS.contains("win");
	}

	public static boolean isMacOs() {
		return OS.contains("mac");
	}

	public static boolean isLinuxOs() {
		return OS.contains("nux") || OS.contains("nix");
	}

	/**
	 * Puts an icon in the system tray that brings the main window back when clicked, where the desktop has a tray.
	 */
	public static void addSystemTrayBehaviour() {
		if (!SystemTray.isSupported()) {
			Logger.get().log("Tray", "No system tray on this desktop");
			return;
		}
		try {
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
			java.awt.TrayIcon icon = new java.awt.TrayIcon(image);
			icon.setImageAutoSize(true);
			icon.addActionListener(e -> Platform.runLater(() -> PubSub.get().post(new RestoreStagesEvent())));
			SystemTray.getSystemTray().add(icon);
		} catch (Exception e) {
			Logger.get().logError("Tray", "Could not add the tray icon: " + e.getMessage());
		}
	}
}
