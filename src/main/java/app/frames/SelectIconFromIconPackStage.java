/*
 * Lists the subfolders of the icon packs folder and shows the images of the selected one as
 * buttons. Each constructor sets at most one of three receivers for the picked file, then calls
 * build(). build() fills the pack list and selects its first entry, and the selection listener
 * fills the icon pane through showPack(). A click runs pick(), which hands the file to whichever
 * receiver is set and closes the window.
 */
package app.frames;

import app.categories.visuals.AddChangeButtonVisualsStage;
import app.core.api.Api;
import app.core.logging.Logger;
import app.utils.StringResultListener;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Window to pick an icon from the installed icon packs. Each folder in the icon packs folder is a
 * pack; its image files are its icons. A click on an icon hands the icon's file to the caller and
 * closes the window.
 */
public class SelectIconFromIconPackStage extends Stage {

	/**
	 * Icons load scaled to fit a 64 by 64 box, keeping their aspect ratio.
	 */
	private static final int ICON_SIZE = 64;
	private static final int WIDTH = 720;
	private static final int HEIGHT = 480;

	/**
	 * pick() checks the receivers in this order, and only the first one that is not null gets the
	 * file.
	 */
	private final AddChangeButtonVisualsStage visualsStage;
	private final StringResultListener listener;
	private final TouchButtonStage buttonStage;

	/**
	 * Shared by build() and showPack(); it is cleared and refilled each time another pack is
	 * selected.
	 */
	private FlowPane iconsPane;

	/**
	 * The picked icon is set on the visuals editor with setImage.
	 */
	public SelectIconFromIconPackStage(AddChangeButtonVisualsStage visualsStage) {
		this.visualsStage = visualsStage;
		this.listener = null;
		this.buttonStage = null;
		if (visualsStage != null) {
			initOwner(visualsStage);
		}
		build();
	}

	/**
	 * Opened from the button editor; the picked icon is set with TouchButtonStage.setIconFile.
	 */
	public SelectIconFromIconPackStage(Stage parentStage) {
		this.visualsStage = null;
		this.listener = null;
		// Any other kind of parent stage leaves no receiver, so a pick is only logged.
		this.buttonStage = parentStage instanceof TouchButtonStage ? (TouchButtonStage) parentStage : null;
		if (parentStage != null) {
			initOwner(parentStage);
		}
		build();
	}

	/**
	 * The absolute path of the picked icon goes to the listener.
	 */
	public SelectIconFromIconPackStage(StringResultListener listener) {
		this.visualsStage = null;
		this.listener = listener;
		this.buttonStage = null;
		build();
	}

	/**
	 * Shows the window in the middle of the screen the mouse pointer is on.
	 */
	public void showScreenAware() {
		// getPointerInfo() can return null, for example when no mouse is present; the window then
		// centres on the screen at (0, 0).
		Point pointer = MouseInfo.getPointerInfo() != null ? MouseInfo.getPointerInfo().getLocation() : new Point(0, 0);
		ObservableList<Screen> screens = Screen.getScreensForRectangle(pointer.x, pointer.y, 1, 1);
		// When the pointer is on no screen, the primary screen is used.
		Screen screen = screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
		Rectangle2D bounds = screen.getVisualBounds();
		// Centres the fixed-size window: on a screen starting at x 1920 and 1920 wide, the left
		// edge is 1920 + (1920 - 720) / 2 = 2520.
		setX(bounds.getMinX() + (bounds.getWidth() - WIDTH) / 2);
		setY(bounds.getMinY() + (bounds.getHeight() - HEIGHT) / 2);
		show();
	}

	private void build() {
		setTitle(Messages.getString("SelectIconFromIconPackStage.title"));

		ListView<String> packList = new ListView<>();
		packList.setPrefWidth(180);
		// listFiles() returns null when the folder is missing or unreadable; the list then stays
		// empty and the no-packs text is shown.
		File[] packs = new File(Api.getIconPacksDir()).listFiles(File::isDirectory);
		if (packs != null) {
			Arrays.sort(packs, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
			for (File pack : packs) {
				packList.getItems().add(pack.getName());
			}
		}
		// Must be registered before selectFirst() below, or the first pack would be selected
		// without its icons being shown.
		packList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				showPack(new File(Api.getIconPacksDir(), newValue));
			}
		});

		iconsPane = new FlowPane(8, 8);
		iconsPane.setPadding(new Insets(10));
		iconsPane.setStyle("-fx-background-color: #1e1e1e;");
		ScrollPane scrollPane = new ScrollPane(iconsPane);
		scrollPane.setFitToWidth(true);
		scrollPane.setStyle("-fx-background: #1e1e1e;");

		BorderPane root = new BorderPane();
		root.setStyle("-fx-background-color: #1e1e1e;");
		root.setLeft(packList);
		root.setCenter(scrollPane);

		Scene scene = new Scene(root, WIDTH, HEIGHT);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		if (packList.getItems().isEmpty()) {
			Label empty = new Label(Messages.getString("SelectIconFromIconPackStage.no_icon_packs"));
			empty.setStyle("-fx-text-fill: #dddddd;");
			iconsPane.getChildren().add(empty);
		} else {
			packList.getSelectionModel().selectFirst();
		}
	}

	private void showPack(File packDir) {
		iconsPane.getChildren().clear();
		// The extension check ignores case, so "Icon.PNG" is listed too.
		File[] icons = packDir.listFiles((dir, name) -> {
			String lower = name.toLowerCase();
			return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif");
		});
		// null means the pack folder could not be read, for example because it was deleted after
		// the list was built.
		if (icons == null || icons.length == 0) {
			Label empty = new Label(Messages.getString("SelectIconFromIconPackStage.no_icons"));
			empty.setStyle("-fx-text-fill: #dddddd;");
			iconsPane.getChildren().add(empty);
			return;
		}
		Arrays.sort(icons, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
		for (File icon : icons) {
			// The last argument loads the image in the background, so a button can appear before
			// its picture does.
			ImageView view = new ImageView(new Image(icon.toURI().toString(), ICON_SIZE, ICON_SIZE, true, true, true));
			Button button = new Button("", view);
			button.setTooltip(new Tooltip(icon.getName()));
			button.setOnAction(event -> pick(icon));
			iconsPane.getChildren().add(button);
		}
	}

	private void pick(File icon) {
		if (visualsStage != null) {
			visualsStage.setImage(icon);
		} else if (listener != null) {
			listener.onResult(icon.getAbsolutePath());
		} else if (buttonStage != null) {
			buttonStage.setIconFile(icon);
		} else {
			// Only reached through the Stage constructor with a parent that is not a
			// TouchButtonStage.
			Logger.get().log("Icon Pack", "Icon picked: " + icon.getAbsolutePath());
		}
		// The window closes after every pick, whichever receiver got the file.
		close();
	}
}
