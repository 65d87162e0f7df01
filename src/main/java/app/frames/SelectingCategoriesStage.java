package app.frames;

import app.core.objects.CategoryVisibilityState;
import app.utils.JavaFXUtils;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Lets the user choose which action categories the button editor shows. On OK the listener gets
 * the names of the hidden categories, separated by commas ("" when all are shown).
 */
public class SelectingCategoriesStage extends TPStage {

	/**
	 * Receives the comma-separated names of the categories to hide.
	 */
	public interface OnCategoriesSelectedListener {
		void onCategoriesSelected(String hiddenCategories);
	}

	/**
	 * These are in the order of the categories. Their texts are the names written into the result.
	 */
	private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

	/**
	 * @param owner      the window the dialog belongs to; the caller sets ownership and modality
	 * @param categories the categories with their current visibility
	 */
	public SelectingCategoriesStage(Stage owner, ArrayList<CategoryVisibilityState> categories,
			OnCategoriesSelectedListener listener) {
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SelectingCategoriesStage.title"));
		// The window is undecorated, so this title bar is the only way to move it.
		setDraggable(titleBar);
		root.setTop(titleBar);

		VBox list = new VBox(8);
		list.setPadding(new Insets(16));
		list.getStyleClass().add("generalTabBackground");
		for (CategoryVisibilityState category : categories) {
			CheckBox checkBox = new CheckBox(category.getName());
			checkBox.setSelected(category.isVisible());
			checkBox.setStyle("-fx-text-fill: #ffffff;");
			checkBoxes.add(checkBox);
			list.getChildren().add(checkBox);
		}
		ScrollPane scrollPane = new ScrollPane(list);
		scrollPane.setFitToWidth(true);
		scrollPane.getStyleClass().add("PanelScrollBar");
		root.setCenter(scrollPane);

		root.setBottom(JavaFXUtils.addActionBottomControls(this, event -> {
			// For example, with A shown and B and C hidden this gives "B,C". With all shown it
			// gives "".
			StringBuilder hidden = new StringBuilder();
			for (CheckBox checkBox : checkBoxes) {
				if (!checkBox.isSelected()) {
					if (hidden.length() > 0) {
						hidden.append(',');
					}
					hidden.append(checkBox.getText());
				}
			}
			// The listener is called before the window closes. It must not be null.
			listener.onCategoriesSelected(hidden.toString());
			close();
		}));

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, 300, 460);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
	}
}
