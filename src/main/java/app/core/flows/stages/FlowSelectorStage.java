package app.core.flows.stages;

import app.core.flows.FlowStructureModel;
import app.frames.Messages;
import app.section.flows.TemplateManager;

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
 * A small undecorated window to pick a flow from the flows tree, with a search field. Picking a
 * flow calls the callback; losing focus or Escape closes the window.
 */
public class FlowSelectorStage extends Stage {

	private final boolean closeOnSelect;
	private final Consumer<FlowStructureModel> callback;
	private final TreeView<FlowStructureModel> treeView = new TreeView<>();

	/**
	 * @param closeOnSelect true to close the window once a flow is picked
	 * @param callback      receives the chosen node; its getFlow() is the flow
	 */
	public FlowSelectorStage(int width, int height, String colorLight, String colorDark, boolean closeOnSelect, Consumer<FlowStructureModel> callback) {
		this.closeOnSelect = closeOnSelect;
		this.callback = callback;

		initStyle(StageStyle.UNDECORATED);

		TextField searchField = new TextField();
		searchField.setPromptText(Messages.getString("ValueSelectorStage.search"));
		// Every change of the search text rebuilds the tree with the filtered structure from the
		// template manager.
		searchField.textProperty().addListener((o, oldValue, newValue) -> fill(newValue));

		treeView.setShowRoot(false);
		treeView.setRoot(new TreeItem<>());
		// Any click picks the selected row; pickSelected ignores rows that carry no flow.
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
		// Losing focus closes the window, so clicking outside dismisses it as a popup would.
		focusedProperty().addListener((o, wasFocused, isFocused) -> {
			if (!isFocused) {
				close();
			}
		});

		// The first fill uses an empty search, so the window opens with the whole tree.
		fill("");
	}

	private void fill(String search) {
		treeView.getRoot().getChildren().setAll(TemplateManager.get().getTreeStructure(search));
	}

	private void pickSelected() {
		TreeItem<FlowStructureModel> item = treeView.getSelectionModel().getSelectedItem();
		// Only nodes with a flow count as a pick; selecting any other node does nothing.
		if (item != null && item.getValue() != null && item.getValue().getFlow() != null) {
			// The window is closed before the callback runs, so the callback sees it already
			// closed.
			if (closeOnSelect) {
				close();
			}
			callback.accept(item.getValue());
		}
	}
}
