package app.frames;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.StartApplicationAction;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.section.flows.FlowTemplate;

import java.util.ArrayList;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Window that edits the action list of one flow (a flow template or a global event): rename the
 * flow, add actions from the catalogue, edit, reorder and remove them. Closing the window keeps
 * the changes and calls the save callback.
 */
public class FlowEditorStage extends Stage {

	private final FlowTemplate flow;
	private final boolean allowEvents;
	private final VBox actionsBox = new VBox(6);
	private final TextField nameField;

	/**
	 * @param flow        the flow to edit; its action list is changed in place
	 * @param allowEvents true to offer events in the catalogue as well (global events)
	 * @param onSave      called when the window closes, to store the flow
	 */
	public FlowEditorStage(FlowTemplate flow, boolean allowEvents, Runnable onSave) {
		this.flow = flow;
		this.allowEvents = allowEvents;

		setTitle(Messages.getString("FlowEditorStage.title") + " - " + flow.getName());

		nameField = new TextField(flow.getName());
		HBox.setHgrow(nameField, Priority.ALWAYS);

		Button addButton = new Button(Messages.getString("FlowEditorStage.add_action"));
		addButton.setOnAction(event -> chooseAction().ifPresent(this::startAddAction));

		Label nameLabel = new Label(Messages.getString("FlowEditorStage.name"));
		nameLabel.setStyle("-fx-text-fill: #ffffff;");
		HBox top = new HBox(10, nameLabel, nameField, addButton);
		top.setAlignment(Pos.CENTER_LEFT);
		top.setPadding(new Insets(10));

		ScrollPane scrollPane = new ScrollPane(actionsBox);
		scrollPane.setFitToWidth(true);
		scrollPane.setStyle("-fx-background: #1e1e1e; -fx-background-color: #1e1e1e;");
		actionsBox.setPadding(new Insets(10));

		Button doneButton = new Button(Messages.getString("FlowEditorStage.done"));
		doneButton.setOnAction(event -> close());
		HBox bottom = new HBox(doneButton);
		bottom.setAlignment(Pos.CENTER_RIGHT);
		bottom.setPadding(new Insets(10));

		BorderPane root = new BorderPane(scrollPane, top, null, bottom, null);
		root.setStyle("-fx-background-color: #1e1e1e;");
		setScene(new Scene(root, 800, 600));

		setOnHidden(event -> {
			String name = nameField.getText().trim();
			if (!name.isEmpty()) {
				flow.setName(name);
			}
			for (BaseAction action : flow.getFlow()) {
				action.clearVisuals();
			}
			onSave.run();
		});

		reloadActionsAndEvents();
	}

	/**
	 * Shows the catalogue with a search field.
	 *
	 * @return the chosen entry, empty when cancelled
	 */
	private Optional<ActionInfo> chooseAction() {
		int context = allowEvents ? 1 : 0;
		ListView<ActionInfo> list = new ListView<>();
		list.setCellFactory(view -> new ListCell<ActionInfo>() {
			@Override
			protected void updateItem(ActionInfo item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : item.getName());
			}
		});
		list.getItems().setAll(ActionManager.getFilteredCategoryActionsList(context, "").getActions());
		TextField search = new TextField();
		search.setPromptText(Messages.getString("ValueSelectorStage.search"));
		search.textProperty().addListener((o, oldValue, newValue) -> list.getItems()
				.setAll(ActionManager.getFilteredCategoryActionsList(context, newValue.toLowerCase()).getActions()));

		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(this);
		dialog.setTitle(Messages.getString("FlowEditorStage.add_action"));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().setContent(new VBox(8, search, list));
		list.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2 && list.getSelectionModel().getSelectedItem() != null) {
				dialog.setResult(ButtonType.OK);
				dialog.close();
			}
		});
		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			return Optional.ofNullable(list.getSelectionModel().getSelectedItem());
		}
		return Optional.empty();
	}

	/**
	 * Adds the chosen catalogue entry: an action class is created with its block end where it
	 * opens a block; a window class opens its window, which adds the action through addAction.
	 */
	private void startAddAction(ActionInfo info) {
		Class<?> cls = info.getActionWindowClass();
		if (cls == null) {
			return;
		}
		try {
			if (cls.getSuperclass() == Stage.class || cls.getSuperclass() == TPStage.class) {
				Stage window = (Stage) cls.getConstructor(Stage.class, Object[].class).newInstance(this, info.getArgs());
				window.initOwner(this);
				window.initModality(Modality.WINDOW_MODAL);
				window.show();
				return;
			}
			if (cls == LogicIfAndElseAction.class) {
				createAndAdd(LogicIfAction.class, info.getArgs());
				createAndAdd(LogicElseAction.class, null);
				createAndAdd(LogicEndIfAction.class, null);
				return;
			}
			createAndAdd(cls, info.getArgs());
			if (cls == LogicIfAction.class || cls == LogicExtendedIfAction.class) {
				createAndAdd(LogicEndIfAction.class, null);
			} else if (cls == IfFileAction.class) {
				createAndAdd(EndIfFileAction.class, null);
			} else if (cls == LogicRepeatAmountAction.class) {
				createAndAdd(LogicRepeatAmountEndAction.class, null);
			}
		} catch (Exception e) {
			Logger.get().logError("Flows", "Could not add " + info.getName() + ": " + e.getMessage());
		}
	}

	private void createAndAdd(Class<?> cls, Object[] args) throws ReflectiveOperationException {
		BaseAction action = (BaseAction) cls.getConstructor().newInstance();
		if (args != null && args.length > 0) {
			if (action instanceof OnStateChangeEvent) {
				((OnStateChangeEvent) action).setStateId((String) args[0]);
			} else if (action instanceof OnStateAwarenessChangedEvent) {
				if ("-1".equals(args[0])) {
					((OnStateAwarenessChangedEvent) action).setIsCustomStateMode();
				} else if ("-2".equals(args[0])) {
					((OnStateAwarenessChangedEvent) action).setIsPluginStateMode();
				} else {
					((OnStateAwarenessChangedEvent) action).setStateId((String) args[0]);
				}
			} else if (action instanceof StartApplicationAction) {
				((StartApplicationAction) action).setRunType((Integer) args[0]);
			}
			// TODO(templates): the arguments of integration and plugin entries
		}
		addAction(action);
	}

	/**
	 * Appends an action to the flow and shows it.
	 */
	public void addAction(BaseAction action) {
		flow.getFlow().add(action);
		reloadActionsAndEvents();
	}

	/**
	 * Rebuilds the list of action lines.
	 */
	public void reloadActionsAndEvents() {
		actionsBox.getChildren().clear();
		ArrayList<BaseAction> actions = flow.getFlow();
		for (int i = 0; i < actions.size(); i++) {
			actionsBox.getChildren().add(createLine(actions, i));
		}
	}

	private Node createLine(ArrayList<BaseAction> actions, int index) {
		BaseAction action = actions.get(index);
		action.clearVisuals();
		Hyperlink errorLabel = new Hyperlink();
		Node layout;
		try {
			layout = action.getActionLayout(10, 0, 0, 10, 10, errorLabel, 0);
		} catch (Exception e) {
			Logger.get().logError("Flows", "Could not show action " + action.getTypeString() + ": " + e.getMessage());
			layout = new Label(action.toDetailedString());
		}

		Button upButton = new Button("\u25B2");
		upButton.setDisable(index == 0);
		upButton.setOnAction(event -> move(index, index - 1));
		Button downButton = new Button("\u25BC");
		downButton.setDisable(index == actions.size() - 1);
		downButton.setOnAction(event -> move(index, index + 1));
		Button removeButton = new Button(Messages.getString("Button.Remove"));
		removeButton.setOnAction(event -> {
			BaseAction removed = flow.getFlow().remove(index);
			removed.clearVisuals();
			reloadActionsAndEvents();
		});

		HBox line = new HBox(6, errorLabel, layout, upButton, downButton, removeButton);
		line.setAlignment(Pos.CENTER_LEFT);
		line.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				EditActionFactory.show(action, this);
			}
		});
		return line;
	}

	private void move(int from, int to) {
		ArrayList<BaseAction> actions = flow.getFlow();
		if (to < 0 || to >= actions.size()) {
			return;
		}
		actions.add(to, actions.remove(from));
		reloadActionsAndEvents();
	}
}
