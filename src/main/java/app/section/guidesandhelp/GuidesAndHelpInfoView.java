/*
 * Builds a themed side panel with a title and a wrapped description, both taken from Messages,
 * inside a padded container; cleanup() clears the children before the base cleanup runs.
 */
package app.section.guidesandhelp;

import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.utils.JavaFXUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Simple helper text view. Shows some text on the left part
 * explaining what the guides and help page is about
 */
public class GuidesAndHelpInfoView extends BaseMainScreenView {

	public GuidesAndHelpInfoView() {
		VBox container = new VBox();
		container.getStyleClass().add("panel");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());

		Label title = new Label(Messages.getString("MainStage.sub_title_guide_and_help_info"));
		title.getStyleClass().add("panelSubTitle");
		title.setStyle(AppThemeManager.get().getCurrentColorScheme());
		container.getChildren().add(title);

		Label desc = new Label(Messages.getString("GuidesAndHelp.explain_text"));
		// Fixed white text that does not follow the current color scheme, unlike the title.
		desc.setStyle("-fx-text-fill: white;");
		desc.setWrapText(true);
		// A fixed width of 180 makes the wrapped text break at that width.
		JavaFXUtils.setNodeExactWidth(desc, 180);
		VBox.setMargin(desc, new Insets(10, 10, 20, 10));
		container.getChildren().add(desc);

		getChildren().add(container);

		setPadding(new Insets(16, 16, 16, 16));
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		super.cleanup();
	}
}
