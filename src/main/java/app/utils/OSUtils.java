/*
 * Answers operating-system checks by substring tests on the lower-cased os.name property, which is
 * read once when the class loads. Also installs a tray icon whose click, Open item and Close item
 * post events on the shared bus. The AWT listeners hand each post to the JavaFX thread, so
 * subscribers run where they may touch windows.
 */
package app.utils;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.frames.Messages;
import javafx.application.Platform;

/**
 * Tells which operating system the program runs on, and puts the program in the system tray.
 */
public class OSUtils {

	/**
	 * The empty default leaves every check false when the property is absent.
	 */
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
	 * Puts an icon in the system tray, where the desktop has a tray: clicking it or its Open item
	 * brings the main window back, its Close item closes the program.
	 */
	public static void addSystemTrayBehaviour() {
		if (!SystemTray.isSupported()) {
			Logger.get().log("Tray", "No system tray on this desktop");
			return;
		}
		try {
			TrayIcon icon = new TrayIcon(loadTrayImage());
			icon.setImageAutoSize(true);
			// Tray listeners run on the AWT event thread, and runLater moves each post to the
			// JavaFX thread.
			icon.addActionListener(e -> Platform.runLater(() -> PubSub.get().post(new RestoreStagesEvent())));

			PopupMenu menu = new PopupMenu();
			MenuItem openItem = new MenuItem(Messages.getString("Tray.open"));
			openItem.addActionListener(e -> Platform.runLater(() -> PubSub.get().post(new RestoreStagesEvent())));
			menu.add(openItem);
			MenuItem closeItem = new MenuItem(Messages.getString("Tray.close"));
			closeItem.addActionListener(e -> Platform.runLater(() -> {
				// The closing notice is posted before the close request. The bus delivers each
				// post before returning, so the closing notice's subscribers run first.
				PubSub.get().post(new AppIsClosingMessage());
				PubSub.get().post(new CloseAppGracefullyEvent());
			}));
			menu.add(closeItem);
			icon.setPopupMenu(menu);

			SystemTray.getSystemTray().add(icon);
			Logger.get().log("Tray", "Tray icon added");
		} catch (Exception e) {
			Logger.get().logError("Tray", "Could not add the tray icon: " + e.getMessage());
		}
	}

	private static Image loadTrayImage() {
		try (InputStream in = OSUtils.class.getResourceAsStream("/images/androidicon.png")) {
			if (in != null) {
				return ImageIO.read(in);
			}
		} catch (Exception e) {
			Logger.get().logError("Tray", "Could not read the tray image: " + e.getMessage());
		}
		// A blank, transparent 16x16 image keeps the tray icon buildable when the resource is
		// missing. Auto-size then scales whatever image is used to the tray slot.
		return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}
}
