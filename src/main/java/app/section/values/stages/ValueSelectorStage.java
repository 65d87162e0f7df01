package app.section.values.stages;

import app.frames.Messages;
import app.section.values.ValueManager;
import app.section.values.model.ValueStructureModel;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small undecorated window to pick a value from the values tree, with a search field. Picking
 * a value calls the callback and closes the window; losing focus or Escape closes it.
 */
public class ValueSelectorStage extends Stage {

	private final boolean includeLocalStates;
	private final Consumer<ValueStructureModel> callback;
	private final TreeView<ValueStructureModel> treeView = new TreeView<>();

	/**
	 * @param includeLocalStates true to offer the local values as well
	 * @param callback           receives the chosen node; its getStateObject() is the value
	 */
	public ValueSelectorStage(int width, int height, String colorLight, String colorDark, boolean includeLocalStates, Consumer<ValueStructureModel> callback) {
		this.includeLocalStates = includeLocalStates;
		this.callback = callback;

		initStyle(StageStyle.UNDECORATED);

		TextField searchField = new TextField();
		searchField.setPromptText(Messages.getString("ValueSelectorStage.search"));
		// The tree is rebuilt on every change of the search text.
		searchField.textProperty().addListener((o, oldValue, newValue) -> fill(newValue));

		// The root is hidden, so the items from fill appear as the top level.
		treeView.setShowRoot(false);
		treeView.setRoot(new TreeItem<>());
		// Any click triggers a pick attempt, including clicks on folders. pickSelected ignores
		// anything that is not a value.
		treeView.setOnMouseClicked(event -> pickSelected());
		treeView.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				pickSelected();
			}
		});
		VBox.setVgrow(treeView, Priority.ALWAYS);

		VBox root = new VBox(8, searchField, treeView);
		root.setPadding(new Insets(8));
		root.setStyle("-fx-background-color: " + colorDark + "; -fx-border-color: " + colorLight + "; -fx-border-width: 2;");
		root.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				close();
			}
		});

		setScene(new Scene(root, width, height));
		// Clicking outside the window dismisses it without a pick.
		focusedProperty().addListener((o, wasFocused, isFocused) -> {
			if (!isFocused) {
				close();
			}
		});

		fill("");
	}

	private void fill(String search) {
		// setAll replaces the previous result completely.
		treeView.getRoot().getChildren().setAll(ValueManager.get().getTreeStructure(search, includeLocalStates));
	}

	private void pickSelected() {
		TreeItem<ValueStructureModel> item = treeView.getSelectionModel().getSelectedItem();
		// Only nodes holding a value can be picked. Folders do nothing.
		if (item != null && item.getValue() != null && item.getValue().getStateObject() != null) {
			// The window is closed before the callback runs.
			close();
			callback.accept(item.getValue());
		}
	}
}
