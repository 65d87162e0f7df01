package app.section.pages;

import app.core.api.Api;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.section.pages.autonav.processlist.ProcInfoListStage;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The info panel beside the Pages tab: what pages are, and a link to the list of running processes
 * and their window titles.
 */
public class PageInfoView extends BaseMainScreenView {

	public static final int WIDTH = 242;

	public PageInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPrefWidth(WIDTH);
		setMaxWidth(WIDTH);
		setMinWidth(WIDTH);

		Label title = new Label(Messages.getString("MainStage.sub_title_pages_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 0, 5));

		Label desc = new Label(Messages.getString("PageInfoView.description"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		Hyperlink link = new Hyperlink();
		link.setStyle("	-fx-text-fill: #ffffff;" + "	-fx-font-size: 12;" + "	-fx-padding: 4 10 4 10;"
				+ "-fx-border-color: #5f5f5f;" + "-fx-border-size: 1px;" + "-fx-border-radius: 6px;");
		link.setText(Messages.getString("PageInfoView.link_process_list"));
		link.setOnAction(event -> {
			// Only one process list window is open at a time.
			if (!ProcInfoListStage.isShown.get()) {
				new ProcInfoListStage().show();
			}
		});
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 0, 20, 15));

		getChildren().add(container);
		setPadding(new Insets(16, 16, 16, 0));

		if (!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
			if (freeVersionContainer == null) {
				addWarningPanel(true);
			}
		}
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
}
