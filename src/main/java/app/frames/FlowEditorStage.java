/*
 * Edits one flow's action list in its own window. The constructor builds a name row, a scrollable
 * list of action lines and a catalogue, then calls reloadActionsAndEvents, which rebuilds every
 * line from flow.getFlow() after each change. A catalogue pick goes through startAddAction and
 * createAndAdd into addAction, or opens a window class that later calls addAction or
 * reloadActionsAndEvents on this stage. Lines move and remove by index in that same list, and
 * hiding the window applies the new name, clears each action's visuals and runs the save callback.
 */
package app.frames;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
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
import app.core.alert.MessageUtil;
import app.core.api.CategoryActionListData;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.integrations.xsplit.actions.XSplitStartBroadcastAction;
import app.integrations.xsplit.actions.XSplitStopBroadcastAction;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.sdk.Sdk;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Window that edits the action list of one flow (a flow template or a global event): rename the
 * flow, add actions from the button editor's catalogue, edit them inline, reorder and remove them.
 * Closing the window keeps the changes and calls the save callback.
 */
public class FlowEditorStage extends Stage {

	/**
	 * Category ids of the catalogue with the Messages key of their name and their icon, in the
	 * order the button editor shows them.
	 */
	private static final Object[][] CATEGORIES = { { 999, "ActionCat.favorites", "cat_favorites.png" },
			{ 1, "ActionCat.run", "cat_run.png" }, { 2, "ActionCat.nav", "cat_nav.png" },
			{ 3, "ActionCat.input", "cat_input.png" }, { 5, "ActionCat.utility", "cat_utility.png" },
			{ 12, "ActionCat.logic", "cat_logic.png" }, { 17, "ActionCat.states", "cat_states.png" },
			{ 16, "ActionCat.file", "cat_file.png" }, { 14, "ActionCat.http", "cat_http.png" },
			{ 13, "ActionCat.visuals", "cat_visuals.png" }, { 4, "ActionCat.media", "cat_media.png" },
			{ 6, "ActionCat.obs", "cat_obs.png" }, { 8, "ActionCat.xsplit", "cat_xsplit.png" },
			{ 7, "ActionCat.slobs", "cat_slobs.png" }, { 18, "ActionCat.streamelements", "cat_streamelements.png" },
			{ 10, "ActionCat.twitter", "cat_twitter.png" }, { 11, "ActionCat.twitch", "cat_twitch.png" },
			{ 19, "ActionCat.photoshop", "cat_photoshop.png" }, { 15, "ActionCat.philips_hue", "cat_hue.png" } };

	/** Block types, as the button editor colours the strips of nested actions. */
	private static final int BLOCK_IF = 0;
	/**
	 * These values go to the theme's getPrimaryColor to colour the strips; each open block pushes
	 * one of them in reloadActionsAndEvents.
	 */
	private static final int BLOCK_REPEAT = 1;
	private static final int BLOCK_FILE_IF = 2;
	private static final int BLOCK_HOLD_KEY = 4;

	/**
	 * Shared with the caller: every add, move and remove changes its list directly, and closing
	 * does not undo them.
	 */
	private final FlowTemplate flow;
	/**
	 * Switches the catalogue context in fillCatalogue from 0 to 1.
	 */
	private final boolean allowEvents;
	private final VBox actionsBox = new VBox(0);
	private final TreeView<ActionInfo> catalogue = new TreeView<>();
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
		nameField.getStyleClass().add("StandardTextfield");
		HBox.setHgrow(nameField, Priority.ALWAYS);
		Label nameLabel = new Label(Messages.getString("FlowEditorStage.name"));
		nameLabel.getStyleClass().add("StandardLabel");
		HBox top = new HBox(10, nameLabel, nameField);
		top.setAlignment(Pos.CENTER_LEFT);
		top.setPadding(new Insets(10));

		ScrollPane scrollPane = new ScrollPane(actionsBox);
		// Fitting to width lets each line stretch, so its spacer pushes the up, down and remove
		// buttons to the right edge.
		scrollPane.setFitToWidth(true);
		scrollPane.setStyle("-fx-background: #1e1e1e; -fx-background-color: #1e1e1e;");
		actionsBox.setPadding(new Insets(10));

		Button doneButton = new Button(Messages.getString("FlowEditorStage.done"));
		doneButton.getStyleClass().add("StandardButtonDarker");
		// Done only closes; the hidden handler does the saving, so closing the window any other
		// way saves too.
		doneButton.setOnAction(event -> close());
		HBox bottom = new HBox(doneButton);
		bottom.setAlignment(Pos.CENTER_RIGHT);
		bottom.setPadding(new Insets(10));

		BorderPane root = new BorderPane(scrollPane, top, null, bottom, createCatalogueSection());
		root.getStyleClass().add("generalTabBackground");
		StackPane container = new StackPane(root);
		JavaFXUtils.applyBaseStyling(container, this);
		setScene(new Scene(container, 1000, 650));

		setOnHidden(event -> {
			// The rename is refused only when this flow is the template registered under its
			// current name and another template already has the trimmed new name; a flow not found
			// under its own name skips that check. Example: renaming template "A" to an existing
			// "B" shows an error and keeps "A". An empty name also keeps the old one.
			String name = nameField.getText().trim();
			// A flow template keeps its name when another template has the new one, as adding and
			// renaming refuse it.
			if (!name.equals(flow.getName()) && TemplateManager.get().getFlowByName(flow.getName()) == flow
					&& TemplateManager.get().hasTemplateWithName(name)) {
				MessageUtil.showErrorMessage(Messages.getString("TemplatesScreen.name_exists"));
			} else if (!name.isEmpty()) {
				flow.setName(name);
			}
			// Each action drops the layouts built for this window before the save callback runs.
			for (BaseAction action : flow.getFlow()) {
				action.clearVisuals();
			}
			onSave.run();
		});

		// The first fill; every later change calls this again.
		reloadActionsAndEvents();
	}

	/**
	 * The catalogue on the left: a search field over the category tree. Clicking an entry adds it;
	 * clicking a category opens or closes it.
	 */
	private Node createCatalogueSection() {
		TextField search = new TextField();
		search.setPromptText(Messages.getString("TouchButtonStage.search_prompt"));
		search.getStyleClass().add("panelTextField");
		// Each keystroke rebuilds the whole tree from the new text.
		search.textProperty().addListener((o, oldValue, newValue) -> fillCatalogue(newValue));

		catalogue.getStyleClass().add("ActionCategoryList");
		catalogue.setShowRoot(false);
		catalogue.setCellFactory(view -> new TreeCell<ActionInfo>() {
			@Override
			protected void updateItem(ActionInfo item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : item.getName());
				setGraphic(empty || item == null ? null : item.isCatNode() ? item.getCatIcon() : null);
			}
		});
		// Reads the selection rather than the clicked cell, so a click picks whatever the tree
		// just selected.
		catalogue.setOnMouseClicked(event -> {
			TreeItem<ActionInfo> item = catalogue.getSelectionModel().getSelectedItem();
			if (item == null || item.getValue() == null) {
				return;
			}
			if (item.getValue().isCatNode()) {
				item.setExpanded(!item.isExpanded());
			} else {
				startAddAction(item.getValue());
			}
			// Otherwise a later click on blank space would still find the old selection and add it
			// again.
			catalogue.getSelectionModel().clearSelection();
		});
		VBox.setVgrow(catalogue, Priority.ALWAYS);
		fillCatalogue("");

		Label title = new Label(Messages.getString("TouchButtonStage.add_actions_title"));
		title.getStyleClass().add("panelSubTitle");
		VBox section = new VBox(8, title, search, catalogue);
		section.getStyleClass().add("panel");
		section.setStyle(AppThemeManager.get().getCurrentColorScheme());
		section.setPadding(new Insets(10));
		JavaFXUtils.setNodeExactWidth(section, 260);
		return section;
	}

	/**
	 * Rebuilds the category tree with the entries whose name contains the search text: events only
	 * for global events, then the plugin categories; events come after the actions of a category.
	 */
	private void fillCatalogue(String searchText) {
		int context = allowEvents ? 1 : 0;
		// Trimmed and lower-cased before filtering; an empty result means no search.
		String search = searchText.trim().toLowerCase();
		CategoryActionListData data = ActionManager.getFilteredCategoryActionsList(context, search);
		TreeItem<ActionInfo> root = new TreeItem<>(new ActionInfo("", -1, ""));
		// Built-in categories appear in the fixed CATEGORIES order, and only those listed in
		// getCategoriesToShow for this search.
		for (Object[] category : CATEGORIES) {
			int id = (Integer) category[0];
			if (!data.getCategoriesToShow().contains(id)) {
				continue;
			}
			TreeItem<ActionInfo> node = new TreeItem<>(new ActionInfo(Messages.getString((String) category[1]), id, (String) category[2]));
			for (ActionInfo info : data.getActions()) {
				if (info.getCat() == id) {
					node.getChildren().add(new TreeItem<>(info));
				}
			}
			// Sorting on isEvent puts false before true, so the events of a category come after
			// its actions.
			node.getChildren().sort(Comparator.comparing(item -> item.getValue().isEvent()));
			// During a search each category opens so the matches show without a click.
			node.setExpanded(!search.isEmpty());
			root.getChildren().add(node);
		}
		// Plugin categories are appended after the built-in ones, with the same search flag and
		// context.
		Sdk.get().loadCategories(this, root, !search.isEmpty(), context);
		catalogue.setRoot(root);
	}

	/**
	 * Adds the chosen catalogue entry: an action class is created with its block end where it
	 * opens a block; a window class opens its window, which adds the action through addAction.
	 */
	private void startAddAction(ActionInfo info) {
		Class<?> cls = info.getActionWindowClass();
		// An entry without a class, such as one that only groups others, does nothing.
		if (cls == null) {
			return;
		}
		try {
			// Only a direct subclass of Stage or TPStage counts as a window; it needs a public
			// (Stage, Object[]) constructor, as PowershellScriptStage has, and is opened
			// window-modal over this stage.
			if (cls.getSuperclass() == Stage.class || cls.getSuperclass() == TPStage.class) {
				Stage window = (Stage) cls.getConstructor(Stage.class, Object[].class).newInstance(this, info.getArgs());
				window.initOwner(this);
				window.initModality(Modality.WINDOW_MODAL);
				window.show();
				return;
			}
			// This entry adds three actions: an if, an else and an end if, in that order.
			if (cls == LogicIfAndElseAction.class) {
				createAndAdd(LogicIfAction.class, info.getArgs());
				createAndAdd(LogicElseAction.class, null);
				createAndAdd(LogicEndIfAction.class, null);
				return;
			}
			createAndAdd(cls, info.getArgs());
			// The closing partner is appended right after its opener, so the new block starts
			// empty and the strips stay balanced.
			if (cls == LogicIfAction.class || cls == LogicExtendedIfAction.class) {
				createAndAdd(LogicEndIfAction.class, null);
			} else if (cls == IfFileAction.class) {
				createAndAdd(EndIfFileAction.class, null);
			} else if (cls == LogicRepeatAmountAction.class) {
				createAndAdd(LogicRepeatAmountEndAction.class, null);
			}
		} catch (Exception e) {
			// Any reflection or cast failure is logged; actions added before the failure stay in
			// the flow.
			Logger.get().logError("Flows", "Could not add " + info.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Creates the action and hands it the catalogue entry's arguments as the button editor does.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createAndAdd(Class<?> cls, Object[] args) throws ReflectiveOperationException {
		// Every action class needs a public no-argument constructor.
		BaseAction action = (BaseAction) cls.getConstructor().newInstance();
		// Null or empty args leave the action with its defaults.
		if (args != null && args.length > 0) {
			if (action instanceof XSplitStartBroadcastAction) {
				((XSplitStartBroadcastAction) action).setBroadCastStream((String) args[0]);
			} else if (action instanceof XSplitStopBroadcastAction) {
				((XSplitStopBroadcastAction) action).setBroadCastStream((String) args[0]);
			} else if (action instanceof OnStateChangeEvent) {
				((OnStateChangeEvent) action).setStateId((String) args[0]);
			} else if (action instanceof OnStateAwarenessChangedEvent) {
				// "-1" and "-2" pick a mode in place of a state id; any other value is taken as
				// the state id.
				if ("-1".equals(args[0])) {
					((OnStateAwarenessChangedEvent) action).setIsCustomStateMode();
				} else if ("-2".equals(args[0])) {
					((OnStateAwarenessChangedEvent) action).setIsPluginStateMode();
				} else {
					((OnStateAwarenessChangedEvent) action).setStateId((String) args[0]);
				}
			} else if (action instanceof PluginAction) {
				// Positions 0 to 8 must be present; positions 9 to 13 are optional and skipped
				// when missing or null.
				PluginAction plugin = (PluginAction) action;
				plugin.setId((String) args[0]);
				plugin.setPluginId((String) args[1]);
				plugin.setName((String) args[2]);
				plugin.setPrefix((String) args[3]);
				plugin.setType((Integer) args[4]);
				plugin.setCmd((String) args[5]);
				plugin.setColorLight((java.awt.Color) args[6]);
				plugin.setColorDark((java.awt.Color) args[7]);
				plugin.setExecutionType((Integer) args[8]);
				if (args.length > 9 && args[9] != null) {
					plugin.setHoldFunctionality((Boolean) args[9]);
				}
				if (args.length > 10 && args[10] != null) {
					plugin.setInlineFormat((String) args[10]);
				}
				if (args.length > 11 && args[11] != null) {
					plugin.setData((ArrayList) args[11]);
				}
				if (args.length > 12 && args[12] != null) {
					plugin.setValues((ArrayList) args[12]);
				}
				if (args.length > 13 && args[13] != null) {
					plugin.setDescription((String) args[13]);
				}
			} else if (action instanceof PluginEvent) {
				// A plugin event takes seven fixed positions, 0 to 6.
				PluginEvent plugin = (PluginEvent) action;
				plugin.setId((String) args[0]);
				plugin.setName((String) args[1]);
				plugin.setType((Integer) args[2]);
				plugin.setFormat((String) args[3]);
				plugin.setValueType((String) args[4]);
				plugin.setChoices((ArrayList) args[5]);
				plugin.setValueStateId((String) args[6]);
			} else if (action instanceof StartApplicationAction) {
				((StartApplicationAction) action).setRunType((Integer) args[0]);
			}
		}
		// Each call rebuilds the whole list, so an if-else block rebuilds it three times.
		addAction(action);
	}

	/**
	 * Appends an action to the flow and shows it.
	 */
	public void addAction(BaseAction action) {
		// New actions always go to the end of the flow.
		flow.getFlow().add(action);
		reloadActionsAndEvents();
	}

	/**
	 * Rebuilds the list of action lines; actions inside a block are indented by one coloured strip
	 * per open block, as in the button editor.
	 */
	public void reloadActionsAndEvents() {
		// Lines are never patched; every change clears them and builds them all again.
		actionsBox.getChildren().clear();
		ArrayList<BaseAction> actions = flow.getFlow();
		// Stack of the types of the open blocks, innermost last; its size is the indent of the
		// current line.
		ArrayList<Integer> openBlocks = new ArrayList<>();
		for (int i = 0; i < actions.size(); i++) {
			BaseAction action = actions.get(i);
			boolean closes = action instanceof LogicEndIfAction || action instanceof EndIfFileAction
					|| action instanceof LogicRepeatAmountEndAction || action instanceof HoldKeyPressEndAction
					|| action instanceof LogicElseAction;
			// A closer is popped before its line is built so it sits at its opener's depth; with
			// nothing open it stays at depth zero. Example: if, A, else, B, end if gives depths 0,
			// 1, 0, 1, 0.
			if (closes && !openBlocks.isEmpty()) {
				openBlocks.remove(openBlocks.size() - 1);
			}
			actionsBox.getChildren().add(createLine(actions, i, openBlocks));
			// An else both closes and opens, so the lines after it stay indented under a fresh if
			// block.
			if (action instanceof LogicIfAction || action instanceof LogicExtendedIfAction || action instanceof LogicElseAction) {
				openBlocks.add(BLOCK_IF);
			} else if (action instanceof IfFileAction) {
				openBlocks.add(BLOCK_FILE_IF);
			} else if (action instanceof LogicRepeatAmountAction) {
				openBlocks.add(BLOCK_REPEAT);
			} else if (action instanceof HoldKeyPressAction) {
				openBlocks.add(BLOCK_HOLD_KEY);
			}
		}
	}

	private Node createLine(ArrayList<BaseAction> actions, int index, ArrayList<Integer> openBlocks) {
		BaseAction action = actions.get(index);
		// Cleared before getActionLayout so the line is built from the action's current values.
		action.clearVisuals();
		Hyperlink errorLabel = new Hyperlink();
		errorLabel.getStyleClass().add("ActionErrorIndicator");
		errorLabel.setOnAction(event -> MessageUtil.showInfoMessage(Messages.getString("Action.msg_title_action_not_correct"),
				action.getInvalidMessage()));
		// Lets the action show or hide its error indicator; clicking it explains what is wrong.
		action.reEvaluateErrorLabel(errorLabel);
		Node layout;
		try {
			// The open block count is passed along; a layout that throws is replaced by the
			// action's detailed text so one bad action does not stop the list.
			layout = action.getActionLayout(10, 2, 2, 10, 10, errorLabel, openBlocks.size());
		} catch (Exception e) {
			Logger.get().logError("Flows", "Could not show action " + action.getTypeString() + ": " + e.getMessage());
			layout = new Label(action.toDetailedString());
		}

		HBox line = new HBox(0);
		// One 20 pixel strip per open block, outermost first, each in its block type's theme
		// colour.
		for (int type : openBlocks) {
			Region strip = new Region();
			JavaFXUtils.setNodeExactWidth(strip, 20);
			strip.setStyle("-fx-background-color: " + ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type)) + ";");
			HBox.setMargin(strip, new Insets(0, 2, 0, 0));
			line.getChildren().add(strip);
		}

		Button upButton = new Button("\u25B2");
		// The first line cannot move up and the last cannot move down; move checks the bounds
		// again.
		upButton.setDisable(index == 0);
		upButton.setOnAction(event -> move(index, index - 1));
		Button downButton = new Button("\u25BC");
		downButton.setDisable(index == actions.size() - 1);
		downButton.setOnAction(event -> move(index, index + 1));
		Button removeButton = new Button(Messages.getString("Button.Remove"));
		removeButton.setOnAction(event -> {
			// The captured index is still valid because every change rebuilds all lines with fresh
			// indices.
			BaseAction removed = flow.getFlow().remove(index);
			removed.clearVisuals();
			reloadActionsAndEvents();
		});
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox buttons = new HBox(4, upButton, downButton, removeButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		line.getChildren().addAll(errorLabel, layout, spacer, buttons);
		line.setAlignment(Pos.CENTER_LEFT);
		line.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				// Double-click opens the action's editor window; EditActionFactory ignores actions
				// not edited in a window.
				EditActionFactory.show(action, this);
			}
		});
		return line;
	}

	private void move(int from, int to) {
		ArrayList<BaseAction> actions = flow.getFlow();
		// Out-of-range targets are ignored and the list stays as it is.
		if (to < 0 || to >= actions.size()) {
			return;
		}
		// Removing then inserting swaps neighbours: move(2, 1) on A, B, C gives A, C, B.
		actions.add(to, actions.remove(from));
		reloadActionsAndEvents();
	}
}
