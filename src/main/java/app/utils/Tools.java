package app.utils;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.NetworkObject;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Small helpers used all over the program.
 */
public class Tools {

	/**
	 * The old page file extension. It is matched without regard to letter case.
	 */
	private static final String PAGE_EXTENSION = ".tml";

	public static void sleep(int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption. The sleep
			// then ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @return the value with the pad text put in front until it is at least length characters long
	 */
	public static String padInFront(String value, String pad, int length) {
		// The whole pad is inserted each time, so a pad longer than one character can overshoot:
		// ("7", "ab", 4) gives "abab7". A value that is already long enough is returned unchanged.
		StringBuilder result = new StringBuilder(value);
		while (result.length() < length) {
			result.insert(0, pad);
		}
		return result.toString();
	}

	public static long FromBitsetToLong(BitSet bitSet) {
		long value = 0;
		// Only bits 0 to 63 fit in a long; set bits above that are ignored. Bits {0, 3} give 9,
		// and bit 63 makes the result negative.
		for (int i = bitSet.nextSetBit(0); i >= 0 && i < Long.SIZE; i = bitSet.nextSetBit(i + 1)) {
			value |= 1L << i;
		}
		return value;
	}

	/**
	 * @return the IPv4 addresses of this computer's active network interfaces, loopback included
	 */
	public static ArrayList<NetworkObject> getLocalIpAddresses() {
		ArrayList<NetworkObject> result = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Interfaces that are down are skipped, and so are IPv6 addresses.
				if (!ni.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						result.add(new NetworkObject(ni.getDisplayName(), address.getHostAddress()));
					}
				}
			}
		} catch (SocketException e) {
			// On failure the addresses collected so far are returned, possibly none.
			Logger.get().logError("Network", "Could not list the network interfaces: " + e.getMessage());
		}
		return result;
	}

	/**
	 * @return the address the server uses: the stored server address when it is one of this computer's,
	 *         else the first address that is not loopback, else loopback; null when there is none
	 */
	public static NetworkObject getCurrentNetworkInterface() {
		ArrayList<NetworkObject> addresses = getLocalIpAddresses();
		String stored = Pref.get().getServerIp();
		// The stored address wins only while it is still one of this computer's.
		for (NetworkObject address : addresses) {
			if (address.getIp().equals(stored)) {
				return address;
			}
		}
		for (NetworkObject address : addresses) {
			// The prefix "127." covers the whole IPv4 loopback range.
			if (!address.getIp().startsWith("127.")) {
				return address;
			}
		}
		return addresses.isEmpty() ? null : addresses.get(0);
	}

	/**
	 * Sends one line to the server of the instance that already runs on this computer.
	 */
	public static void sendMessageRestore(String message) {
		NetworkObject address = getCurrentNetworkInterface();
		if (address == null) {
			return;
		}
		try (Socket socket = new Socket()) {
			// The 2000 ms timeout keeps the call from hanging when no instance listens on the
			// port.
			socket.connect(new InetSocketAddress(address.getIp(), Pref.get().getPortOne()), 2000);
			// Auto flush makes println send the line before the socket closes at the end of the
			// try.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			out.println(message);
		} catch (IOException e) {
			Logger.get().logError("Restore", "Could not reach the running instance: " + e.getMessage());
		}
	}

	public static void openWebsite(String url) {
		// Opening the browser can take a while, so it runs on its own thread. Errors are logged,
		// never thrown to the caller.
		new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					Desktop.getDesktop().browse(new URI(url));
				} else {
					Logger.get().log("Browser", "No browser to open " + url);
				}
			} catch (Exception e) {
				Logger.get().logError("Browser", "Could not open " + url + ": " + e.getMessage());
			}
		}).start();
	}

	/**
	 * Runs the code on the FX thread after the delay.
	 */
	public static void runDelayed(int milliseconds, Runnable runnable) {
		Thread thread = new Thread(() -> {
			sleep(milliseconds);
			Platform.runLater(runnable);
		});
		// Daemon, so a pending delay does not keep the program running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Shows the wait cursor on the scene while the code runs on the FX thread.
	 */
	public static void runCodeWaitCursor(Scene scene, Runnable runnable) {
		// The cursor is set now and the code runs later on the FX thread, so the wait cursor can
		// show first. The finally restores the default cursor even when the code throws.
		scene.setCursor(Cursor.WAIT);
		Platform.runLater(() -> {
			try {
				runnable.run();
			} finally {
				scene.setCursor(Cursor.DEFAULT);
			}
		});
	}

	/**
	 * Fades the node out, then runs the code.
	 */
	public static void startActionDelete(Node node, Runnable onFinished) {
		// Fades to fully transparent in 200 ms. The node is not removed here; the code runs only
		// once the fade has finished.
		FadeTransition fade = new FadeTransition(Duration.millis(200), node);
		fade.setToValue(0);
		fade.setOnFinished(event -> onFinished.run());
		fade.play();
	}

	/**
	 * Makes the text field as wide as its text.
	 */
	public static void autoResizeTextField(TextField field) {
		// Empty text is measured as two spaces. Ten extra pixels go on top of the padding, and the
		// width never drops below 40.
		Text text = new Text(field.getText() == null || field.getText().isEmpty() ? "  " : field.getText());
		text.setFont(field.getFont());
		double width = text.getLayoutBounds().getWidth() + field.getPadding().getLeft() + field.getPadding().getRight() + 10;
		field.setPrefWidth(Math.max(40, width));
		field.setMinWidth(field.getPrefWidth());
	}

	/**
	 * Makes the text area as high as its text.
	 */
	public static void autoResizeTextArea(TextArea area) {
		double height = getHeightTextArea(area);
		area.setPrefHeight(height);
		area.setMinHeight(height);
	}

	/**
	 * @return the height the text area needs to show its text without scrolling
	 */
	public static double getHeightTextArea(TextArea area) {
		// Empty text is measured as one space, so the area keeps one line of height.
		Text text = new Text(area.getText() == null || area.getText().isEmpty() ? " " : area.getText());
		text.setFont(area.getFont());
		// Before the first layout the width is 0, so the preferred width is used. At 20 or less
		// the text is not wrapped.
		double width = area.getWidth() > 0 ? area.getWidth() : area.getPrefWidth();
		if (width > 20) {
			text.setWrappingWidth(width - 20);
		}
		// The height is 20 more than the text's, and never below 40.
		return Math.max(40, text.getLayoutBounds().getHeight() + 20);
	}

	/**
	 * Places the stage beside the node, kept inside the screen the node is on.
	 */
	public static void setLocationStageInScreen(Stage stage, int width, int height, Node anchor) {
		Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
		// Bounds are null when the node is not in a shown window.
		if (bounds == null) {
			stage.centerOnScreen();
			return;
		}
		Rectangle2D screen = Screen.getPrimary().getVisualBounds();
		// The screen holding the node's top left corner is used. If none holds it, the primary
		// screen is used.
		for (Screen s : Screen.getScreensForRectangle(bounds.getMinX(), bounds.getMinY(), 1, 1)) {
			screen = s.getVisualBounds();
		}
		// x keeps the stage's right edge on screen without going left of the screen. On a 0 to
		// 1920 screen, a 400 wide stage next to a node at 1800 gets x = 1520.
		double x = Math.max(screen.getMinX(), Math.min(bounds.getMinX(), screen.getMaxX() - width));
		double y = bounds.getMaxY();
		// Below the node by default; when that runs past the bottom, above it, but never above the
		// screen's top.
		if (y + height > screen.getMaxY()) {
			y = Math.max(screen.getMinY(), bounds.getMinY() - height);
		}
		stage.setX(x);
		stage.setY(y);
	}

	/**
	 * @return the page title in the current form: without the old page file extension
	 */
	public static String backwardsCompatiblePageTitle(String pageTitle) {
		// "Main.TML" gives "Main". Null is returned as it is.
		if (pageTitle != null && pageTitle.toLowerCase().endsWith(PAGE_EXTENSION)) {
			return pageTitle.substring(0, pageTitle.length() - PAGE_EXTENSION.length());
		}
		return pageTitle;
	}

	/**
	 * @return the page title in the current form, without the folders before it
	 */
	public static String backwardsCompatiblePageTitleWithoutPath(String pageTitle) {
		if (pageTitle == null) {
			return null;
		}
		// Backslashes become slashes so the folders are split on any system: "pages\sub\Main.tml"
		// gives "Main".
		return backwardsCompatiblePageTitle(new File(pageTitle.replace('\\', '/')).getName());
	}

	/**
	 * Older versions kept a page as a full file path; now it is the page name relative to the pages folder.
	 * A path that names a page PageManager holds, such as one in a sub-folder, is kept.
	 */
	public static String migratePagePathV23ToV24(String pagePath) {
		if (pagePath == null) {
			return null;
		}
		String normalized = pagePath.replace('\\', '/');
		String pagesDir = Api.getPagesDir().replace('\\', '/') + "/";
		// A path inside the pages folder keeps its sub-folders: "<pages>/sub/Main.tml" gives
		// "sub/Main".
		if (normalized.startsWith(pagesDir)) {
			normalized = normalized.substring(pagesDir.length());
		} else if (normalized.contains("/") && PageManager.get().getPage(backwardsCompatiblePageTitle(normalized)) == null) {
			normalized = normalized.substring(normalized.lastIndexOf('/') + 1);
		}
		return backwardsCompatiblePageTitle(normalized);
	}

	/**
	 * Lets the user pick where to save a backup, writes there a zip of the data folder (pages,
	 * icons, values, flow templates, settings) and tells where it went.
	 */
	public static void createBackup(Stage stage) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getString("MainFrame.MenuItem_create_backup"));
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip", "*.zip"));
		// The timestamp keeps the names of backups made at different times apart and sorts them by
		// time.
		chooser.setInitialFileName("backup_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip");
		File home = new File(System.getProperty("user.home"));
		if (home.isDirectory()) {
			chooser.setInitialDirectory(home);
		}
		File target = chooser.showSaveDialog(stage);
		// A cancelled dialog writes nothing and shows no message.
		if (target == null) {
			return;
		}
		if (writeBackup(target)) {
			MessageUtil.showInfoMessage(Messages.getString("Backup.msg_written") + " " + target.getAbsolutePath());
		} else {
			MessageUtil.showErrorMessage(Messages.getString("Backup.msg_failed"));
		}
	}

	/**
	 * Writes a zip of every file in the data folder, the folder itself at the top of the zip.
	 *
	 * @return false when the zip could not be written
	 */
	public static boolean writeBackup(File target) {
		// Made absolute so it compares with zipPath below.
		Path base = Paths.get(Api.getBaseDataDir()).toAbsolutePath();
		Path zipPath = target.toPath().toAbsolutePath();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target)); Stream<Path> files = Files.walk(base)) {
			// Only regular files become entries, so empty folders are not in the zip.
			for (Path file : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
				// When the backup is saved inside the data folder, the zip being written is left
				// out of itself.
				if (file.equals(zipPath)) {
					continue;
				}
				// Paths are taken relative to the data folder's parent, so the folder's own name
				// is the top entry. Slashes are used as zip entries expect.
				zip.putNextEntry(new ZipEntry(base.getParent().relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			Logger.get().logError("Backup", "Could not write the backup " + target + ": " + e.getMessage());
			return false;
		}
		Logger.get().log("Backup", "Backup written to " + target.getAbsolutePath());
		return true;
	}

	/**
	 * Lets the user pick an icon pack file (a zip of images) and imports it.
	 *
	 * @return the imported pack's folder, or null when nothing was imported
	 */
	public static File triggerImportIconPack(Stage stage) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getString("MainFrame.MenuItem_import_icon_pack"));
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(Messages.getString("Tools.icon_pack_file"), "*.zip"));
		File lastPath = new File(Pref.get().getLastPathIcon());
		if (lastPath.isDirectory()) {
			fileChooser.setInitialDirectory(lastPath);
		}
		File packFile = fileChooser.showOpenDialog(stage);
		if (packFile == null) {
			return null;
		}
		// The folder is remembered even when the import then fails.
		Pref.get().setLastPathIcon(packFile.getParent());
		File pack = importIconPack(packFile);
		if (pack == null) {
			MessageUtil.showErrorMessage(Messages.getString("Tools.import_icon_pack_failed"));
		}
		return pack;
	}

	/**
	 * Imports an icon pack file: a zip whose png, jpg and gif images become the icons of a pack
	 * named after the file, in the icon packs folder. Folders inside the zip are not kept.
	 *
	 * @return the pack's folder, or null when the file holds no images or cannot be read
	 */
	public static File importIconPack(File packFile) {
		// ".zip" is removed in any letter case: "Icons.ZIP" gives the pack "Icons".
		String packName = packFile.getName().replaceFirst("(?i)\\.zip$", "");
		File pack = new File(Api.getIconPacksDir(), packName);
		int imported = 0;
		try (ZipFile zip = new ZipFile(packFile)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				// Only the entry's file name is used, so folders inside the zip are flattened. A
				// name like "a/b/x.png" becomes "x.png", and a later entry with the same name
				// replaces an earlier one.
				String name = new File(entry.getName()).getName();
				// The name needs at least one character before the extension, and the extension is
				// matched in any letter case.
				if (entry.isDirectory() || !name.toLowerCase().matches(".+\\.(png|jpe?g|gif)")) {
					continue;
				}
				// The folder is made only once an image is found, so a zip without images leaves
				// no folder.
				pack.mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, new File(pack, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				imported++;
			}
		} catch (IOException e) {
			Logger.get().logError("Icon Pack", "Could not import " + packFile + ": " + e.getMessage());
			return null;
		}
		Logger.get().log("Icon Pack", "Imported " + imported + " icons into " + pack);
		// A readable zip without images also gives null.
		return imported > 0 ? pack : null;
	}

	public static void doHardUnsafeMemoryCleanup() {
		// Only asks the JVM for a garbage collection; the JVM may ignore the request.
		System.gc();
	}
}
