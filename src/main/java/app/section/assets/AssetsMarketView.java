/*
 * Builds a scrolling list of the icon packs found as subfolders of the icon packs folder. Each
 * pack is shown as a bold name with its image count, above a wrapping grid of thumbnails. The
 * constructor lays out the title and scroll pane and then calls loadPacks, which fills
 * packsContainer through createPackView, one pack at a time. isImage decides which files count as
 * icons, and both packs and icons are sorted by name ignoring case.
 */
package app.section.assets;

import app.core.api.Api;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The Assets tab: lists the icon packs in the icon packs folder, each with its icons.
 */
public class AssetsMarketView extends BaseMainScreenView {

	/**
	 * Width and height bound, in pixels, for each thumbnail; images are scaled to fit inside it
	 * and keep their ratio.
	 */
	private static final int ICON_SIZE = 48;
	/** At most this many icons of one pack are shown. */
	private static final int MAX_ICONS_PER_PACK = 200;

	private final VBox packsContainer = new VBox(16);

	public AssetsMarketView() {
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPadding(new Insets(16));
		setSpacing(10);

		Label title = new Label(Messages.getString("AssetsMarketView.title_icon_packs"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());

		getChildren().add(title);

		packsContainer.getStyleClass().add("panel");
		// Inline, as the panel style class sets its own padding.
		packsContainer.setStyle(AppThemeManager.get().getCurrentColorScheme() + " -fx-padding: 10;");
		ScrollPane scrollPane = new ScrollPane(packsContainer);
		scrollPane.setFitToWidth(true);
		scrollPane.getStyleClass().add("PanelScrollBar");
		scrollPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		VBox.setVgrow(scrollPane, Priority.ALWAYS);
		getChildren().add(scrollPane);

		loadPacks();
	}

	/**
	 * Lists the packs again from the icon packs folder.
	 */
	private void loadPacks() {
		packsContainer.getChildren().clear();
		// listFiles gives null when the folder is missing or unreadable, and the filter keeps
		// subfolders only, so loose files at the top are ignored.
		File[] packs = new File(Api.getIconPacksDir()).listFiles(File::isDirectory);
		if (packs == null || packs.length == 0) {
			Label empty = new Label(Messages.getString("AssetsMarketView.no_icon_packs"));
			empty.getStyleClass().add("whiteLabel");
			packsContainer.getChildren().add(empty);
			return;
		}
		// listFiles returns no set order; sorting ignoring case gives, for example, arrows, Basic,
		// colors.
		Arrays.sort(packs, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
		for (File pack : packs) {
			packsContainer.getChildren().add(createPackView(pack));
		}
	}

	private VBox createPackView(File pack) {
		File[] icons = pack.listFiles(file -> file.isFile() && isImage(file.getName()));
		// The label counts every image in the pack, so a pack of 250 images reads (250) although
		// only the first 200 are drawn.
		int count = icons == null ? 0 : icons.length;

		Label name = new Label(pack.getName() + " (" + count + ")");
		name.getStyleClass().add("whiteLabel");
		name.setStyle("-fx-text-fill: white; -fx-font-weight: bold;");

		FlowPane iconsPane = new FlowPane(6, 6);
		if (icons != null) {
			Arrays.sort(icons, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
			// Stops at MAX_ICONS_PER_PACK, so the shown icons are the first ones by sorted name.
			for (int i = 0; i < icons.length && i < MAX_ICONS_PER_PACK; i++) {
				// The last argument loads each image in the background, so building a page of many
				// thumbnails does not wait for every file to be read.
				Image image = new Image(icons[i].toURI().toString(), ICON_SIZE, ICON_SIZE, true, true, true);
				ImageView view = new ImageView(image);
				Tooltip.install(view, new Tooltip(icons[i].getName()));
				iconsPane.getChildren().add(view);
			}
		}
		return new VBox(8, name, iconsPane);
	}

	/**
	 * Goes by extension only, lowercased under Locale.ROOT so ICON.PNG passes whatever the default
	 * locale is; the file content is not checked.
	 */
	private static boolean isImage(String fileName) {
		String lower = fileName.toLowerCase(Locale.ROOT);
		return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif");
	}

	@Override
	public void cleanup() {
		// The pack views are dropped before the title and scroll pane, and only then does the base
		// class run its cleanup.
		packsContainer.getChildren().clear();
		getChildren().clear();
		super.cleanup();
	}
}
