package app.mainscreen;

import app.core.api.Api;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The panel beside a tab's centre view: a title and a description, built as ValuesInfoView is,
 * with the free-version panel while the Pro upgrade has never been used.
 */
public class BaseInfoView extends BaseMainScreenView {

	public static final int WIDTH = 242;

	/** The panel holding the title and the description; subclasses add their links to it. */
	protected final VBox container = new VBox();

	/**
	 * @param showFreePanel true to add the free-version panel while Pro has never been used
	 */
	public BaseInfoView(String titleKey, String descriptionKey, boolean showFreePanel) {
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		// Preferred, maximum and minimum width are all set, so the panel keeps exactly WIDTH
		// whatever room the tab offers.
		setPrefWidth(WIDTH);
		setMaxWidth(WIDTH);
		setMinWidth(WIDTH);

		Label title = new Label(Messages.getString(titleKey));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 0, 5));

		Label desc = new Label(Messages.getString(descriptionKey));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		// The 180 width plus 15 px margins on each side makes 210, which fits in the 226 left by
		// the 16 px right padding of the 242-wide panel.
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		getChildren().add(container);
		setPadding(new Insets(16, 16, 16, 0));

		// The free panel is appended after the container, so it appears below the description. It
		// is added only when asked for and the upgrade has never been used.
		if (showFreePanel && !Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
			addWarningPanel(true);
		}
	}

	@Override
	public void cleanup() {
		// The children are removed before super.cleanup() drops freeVersionContainer, so the free
		// panel goes with them.
		getChildren().clear();
		super.cleanup();
	}
}
