/*
 * Builds a fixed-width side panel about values, holding a title, a wrapped description and a
 * tutorial link. It adds a warning panel when upgrade state 1 of the connected device has not been
 * used. cleanup() clears these children before the base view's cleanup runs.
 */
package app.section.values;

import app.core.api.Api;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class ValuesInfoView extends BaseMainScreenView {

	/**
	 * Used as the preferred, minimum and maximum width, so the panel keeps exactly this width when
	 * its parent resizes.
	 */
	public static final int WIDTH = 242;

	public ValuesInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPrefWidth(WIDTH);
		setMaxWidth(WIDTH);
		setMinWidth(WIDTH);

		Label title = new Label(Messages.getString("MainStage.sub_title_values_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);
		VBox.setMargin(title, new Insets(0, 0, 0, 5));

		Label desc = new Label(Messages.getString("GlobalStates.description"));
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		// The fixed 180 width makes the text wrap inside the panel: 180 plus the 15 left and 15
		// right margins is 210, which fits the 226 left after the 16 right padding is taken from
		// 242.
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 15, 20, 15));
		container.getChildren().add(desc);

		Hyperlink link = new Hyperlink();
		link.setStyle("	-fx-text-fill: #ffffff;"+
		"	-fx-font-size: 12;"+
		"	-fx-padding: 4 10 4 10;"+
		"-fx-border-color: #5f5f5f;"+
		"-fx-border-size: 1px;"+
		"-fx-border-radius: 6px;");
		link.setText(Messages.getString("General.link_to_open_tutorial"));
		link.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				Tools.openWebsite("https://www.app-vendor.example/blog/post/tutorials/using-values.php");
			}
		});
		container.getChildren().add(link);
		VBox.setMargin(link, new Insets(0, 0, 20, 15));
		
		getChildren().add(container);

		setPadding(new Insets(16, 16, 16, 0));
		
		/*
		 * Show warning if free version
		 */
		if(!Api.deviceConnected.getUpgradeState(1).hasBeenUsed()) {
			// Adds the warning only while the base view's freeVersionContainer is still null.
			if(freeVersionContainer == null) {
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
