package app.section.logs;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The panel beside the Logs tab, explaining what the log shows.
 */
public class LogInfoView extends BaseMainScreenView {

	public static final int WIDTH = 242;

	public LogInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPrefWidth(WIDTH);
		setMaxWidth(WIDTH);
		setMinWidth(WIDTH);

		Label title = new Label(Messages.getString("MainStage.sub_title_logs_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 0, 5));

		Label desc = new Label(Messages.getString("LogInfoView.description"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		getChildren().add(container);
		setPadding(new Insets(16, 16, 16, 0));
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
}
