/*
 * Shows one page of buttons as a grid, and lets the user switch pages, add a page, and edit, copy,
 * paste or remove the button in a cell. The path of the chosen page is kept in a static field, so
 * a new instance of the view opens on the same page; the constructor falls back to the base
 * template when that page is gone. The chooser holds page paths and shows page names through its
 * converter. While isUpdatingChooser is set, the chooser's listener ignores changes, so only a
 * choice made by the user calls setNewPage. Paste and delete go through setAndSaveTouchObject,
 * which saves the page and then redraws the grid.
 */
package app.section.pages;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.core.themes.AppThemeManager;
import app.core.views.TouchButton;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.StateStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * The Pages tab: a chooser of the pages and the grid of buttons of the chosen page. Clicking a
 * cell opens the button editor; a right click offers copying, pasting and removing the button.
 */
public class PagesView extends BaseMainScreenView {

	/**
	 * CELL_SIZE and GAP are also used by spanSize, so that a spanning button covers its cells and
	 * the gaps between them.
	 */
	private static final int CELL_SIZE = 100;
	private static final int GAP = 10;

	/** The page shown, kept while the tab is closed and opened again. */
	private static String currentPagePath = null;

	/** A copied button as JSON, or null. */
	private static String clipboardButton = null;

	private final MainStage mainStage;
	private final ComboBox<String> pageChooser = new ComboBox<>();
	private final GridPane grid = new GridPane();
	private PageInfoView infoView;
	/**
	 * Set while the code itself fills or sets the chooser, so that its value listener does not
	 * call setNewPage again.
	 */
	private boolean isUpdatingChooser = false;

	public PagesView(MainStage mainStage) {
		this.mainStage = mainStage;
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPadding(new Insets(16));
		setSpacing(16);

		// The stored page may have been removed since the tab was last open; in that case the view
		// starts on the base template.
		if (currentPagePath == null || PageManager.get().getPage(currentPagePath) == null) {
			currentPagePath = Api.BASE_TEMPLATE_PATH;
		}

		Label pageLabel = new Label(Messages.getString("PagesView.page"));
		pageLabel.getStyleClass().add("whiteLabel");
		pageChooser.getStyleClass().add("StandardComboBox");
		pageChooser.setPrefWidth(250);
		// The items are page paths; the converter shows the name PageManager derives from each
		// path, and an empty string for null.
		pageChooser.setConverter(new StringConverter<String>() {
			@Override
			public String toString(String path) {
				return path == null ? "" : PageManager.get().getPageNameFromPath(path);
			}

			@Override
			public String fromString(String name) {
				return name;
			}
		});
		// A null value comes up while the items are being cleared and is ignored.
		pageChooser.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (!isUpdatingChooser && newValue != null) {
				setNewPage(newValue);
			}
		});

		Button addPageButton = new Button(Messages.getString("PagesView.add_page"));
		addPageButton.getStyleClass().add("StandardButtonDarker");
		addPageButton.setOnAction(event -> addPage());

		HBox topBar = new HBox(10, pageLabel, pageChooser, addPageButton);
		topBar.setAlignment(Pos.CENTER_LEFT);

		grid.setHgap(GAP);
		grid.setVgap(GAP);
		grid.setPadding(new Insets(GAP));
		ScrollPane scrollPane = new ScrollPane(grid);
		scrollPane.getStyleClass().add("PanelScrollBar");
		scrollPane.setStyle("-fx-background-color: transparent;-fx-background: transparent;");
		VBox.setVgrow(scrollPane, Priority.ALWAYS);

		getChildren().addAll(topBar, scrollPane);
		// false makes updateVisuals read the page list before it draws the first grid.
		updateVisuals(false);
	}

	/**
	 * Links the info panel shown beside this view.
	 */
	public void connectInfoView(PageInfoView infoView) {
		this.infoView = infoView;
	}

	@Override
	public void updateVisuals() {
		updateVisuals(true);
	}

	/**
	 * Redraws the grid of the current page.
	 *
	 * @param keepButtons true to keep the list of pages; false reads it again as well
	 */
	public void updateVisuals(boolean keepButtons) {
		// An empty chooser is filled even when keepButtons is true, so the first redraw never
		// leaves it blank.
		if (!keepButtons || pageChooser.getItems().isEmpty()) {
			reloadPageList();
		}
		drawGrid();
	}

	/**
	 * Shows the page with this path; an unknown path changes nothing.
	 */
	public void setNewPage(String pagePath) {
		if (PageManager.get().getPage(pagePath) == null) {
			return;
		}
		currentPagePath = pagePath;
		// A page created after the list was read is not yet in the chooser, so the list is read
		// again before the page is selected.
		if (!pageChooser.getItems().contains(pagePath)) {
			reloadPageList();
		}
		// The flag keeps this setValue from calling setNewPage again through the listener.
		isUpdatingChooser = true;
		pageChooser.setValue(pagePath);
		isUpdatingChooser = false;
		drawGrid();
	}

	/**
	 * Opens the editor for the button at the cell of the current page.
	 */
	public void openButton(int x, int y) {
		TemplatePage page = PageManager.get().getPage(currentPagePath);
		// Coordinates outside the page, or a missing page, open nothing.
		if (page == null || x < 0 || y < 0 || x >= page.getColumns() || y >= page.getRows()) {
			return;
		}
		TouchObject touchObject = page.getTouchObject(x, y).copy();
		// The span is clamped to the columns left on the page, with a minimum of 1. For example,
		// with 5 columns, x = 3 and a stored span of 4, min(4, 2) gives 2; a stored span of 0
		// gives max(1, 0) = 1.
		int spanColumns = Math.max(1, Math.min(touchObject.getSpanColumns(), page.getColumns() - x));
		int spanRows = Math.max(1, Math.min(touchObject.getSpanRows(), page.getRows() - y));
		// The editor gets pixel sizes, not cell counts; a span of 2 gives 100 * 2 + 10 * 1 = 210.
		TouchButtonStage stage = new TouchButtonStage(currentPagePath, x, y, touchObject, spanSize(spanColumns),
				spanSize(spanRows));
		stage.initOwner(mainStage);
		// Window-modal, so the main stage takes no input while the editor is open.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.show();
	}

	/**
	 * Puts the button in the cell of the current page, saves the page and redraws it. A device
	 * showing the page gets it again.
	 */
	public void setAndSaveTouchObject(int x, int y, TouchObject touchObject) {
		TemplatePage page = PageManager.get().getPage(currentPagePath);
		if (page == null) {
			return;
		}
		page.updateTouchObject(x, y, touchObject);
		PageManager.get().savePage(page);
		// The page is sent again only when it is the page the session currently shows and a device
		// is connected in either direction.
		if (page.getPath().equals(StateStore.getInstance().getSession().getCurrentPagePath())
				&& (Api.deviceConnected.isConnectedIncoming() || Api.deviceConnected.isConnectedOutcoming())) {
			page.sendToMobile(true, 0);
		}
		// true keeps the page list and redraws only the grid.
		updateVisuals(true);
	}

	@Override
	public void cleanup() {
		getChildren().clear();
		grid.getChildren().clear();
		infoView = null;
		super.cleanup();
	}

	private void reloadPageList() {
		ArrayList<TemplatePage> pages = PageManager.get().getPages();
		// Sorted by title, ignoring case; the chooser stores the paths in that order.
		pages.sort(Comparator.comparing(page -> page.getTitle().toLowerCase()));
		isUpdatingChooser = true;
		pageChooser.getItems().clear();
		for (TemplatePage page : pages) {
			pageChooser.getItems().add(page.getPath());
		}
		// Clearing the items drops the selection, so the current page is selected again while the
		// flag is still set.
		pageChooser.setValue(currentPagePath);
		isUpdatingChooser = false;
	}

	private void addPage() {
		TextInputDialog dialog = new TextInputDialog();
		dialog.initOwner(mainStage);
		dialog.setTitle(Messages.getString("PagesView.add_page"));
		dialog.setHeaderText(null);
		dialog.setContentText(Messages.getString("PagesView.new_page_name"));
		Optional<String> result = dialog.showAndWait();
		if (result.isEmpty()) {
			return;
		}
		// Removes the characters \ / : * ? " < > | and then trims, so "a/b: " becomes "ab". The
		// result is used both as the name and as the lookup key.
		String name = result.get().replaceAll("[\\\\/:*?\"<>|]", "").trim();
		if (name.isEmpty()) {
			return;
		}
		// An existing page under that name is not overwritten.
		if (PageManager.get().getPage(name) != null) {
			MessageUtil.showErrorMessage(Messages.getString("PagesView.page_exists"));
			return;
		}
		PageManager.get().savePage(new TemplatePage(name, name));
		reloadPageList();
		setNewPage(name);
	}

	/**
	 * Pixel size of a run of cells, counting the gaps inside it: 1 cell gives 100, and 3 cells
	 * give 300 + 20 = 320.
	 */
	private static int spanSize(int cells) {
		return CELL_SIZE * cells + GAP * (cells - 1);
	}

	private void drawGrid() {
		grid.getChildren().clear();
		TemplatePage page = PageManager.get().getPage(currentPagePath);
		if (page == null) {
			return;
		}
		int columns = page.getColumns();
		int rows = page.getRows();
		// Marks the cells already taken by an earlier spanning button. Rows are scanned top to
		// bottom and columns left to right, and a button only spans right and down, so the cells
		// it covers come later in the scan and are skipped. A 2x2 button at (0,0) covers (1,0),
		// (0,1) and (1,1).
		boolean[][] covered = new boolean[columns][rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				if (covered[x][y]) {
					continue;
				}
				TouchObject touchObject = page.getTouchObject(x, y);
				boolean isEmpty = isEmpty(touchObject);
				// An empty cell is always drawn as 1x1, whatever span it stores.
				int spanColumns = isEmpty ? 1 : Math.max(1, Math.min(touchObject.getSpanColumns(), columns - x));
				int spanRows = isEmpty ? 1 : Math.max(1, Math.min(touchObject.getSpanRows(), rows - y));
				for (int i = x; i < x + spanColumns; i++) {
					for (int j = y; j < y + spanRows; j++) {
						covered[i][j] = true;
					}
				}
				// The GridPane takes column, row, column span and row span, in that order.
				grid.add(createCell(touchObject, isEmpty, x, y, spanColumns, spanRows), x, y, spanColumns, spanRows);
			}
		}
	}

	private Node createCell(TouchObject touchObject, boolean isEmpty, int x, int y, int spanColumns, int spanRows) {
		Region cell;
		if (isEmpty) {
			cell = new Region();
			JavaFXUtils.setControlSize(cell, CELL_SIZE, CELL_SIZE);
			cell.setStyle("-fx-border-color: #555555;-fx-border-width: 2px;-fx-border-style: dashed;"
					+ "-fx-border-radius: 10px;");
		} else {
			TouchButton button = new TouchButton();
			button.setVisualsFrom(touchObject, spanSize(spanColumns), spanSize(spanRows), x, y, false, 1.0, CELL_SIZE, 0);
			cell = button;
		}
		// A left click opens the editor, and a right click shows the menu at the mouse position.
		// The event is consumed so it stops at this cell.
		cell.setOnMouseClicked(event -> {
			if (event.getButton() == MouseButton.PRIMARY) {
				openButton(x, y);
			} else if (event.getButton() == MouseButton.SECONDARY) {
				createCellMenu(touchObject, isEmpty, x, y).show(cell, event.getScreenX(), event.getScreenY());
			}
			event.consume();
		});
		return cell;
	}

	private ContextMenu createCellMenu(TouchObject touchObject, boolean isEmpty, int x, int y) {
		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("GenericContextMenu");
		menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
		if (!isEmpty) {
			MenuItem copy = new MenuItem(Messages.getString("PagesView.copy_button"));
			// The copy is kept as a JSON string in a static field, so it survives redraws and new
			// instances of the view.
			copy.setOnAction(event -> clipboardButton = touchObject.toJson().toString());
			menu.getItems().add(copy);
		}
		// Paste is offered on empty and filled cells whenever something has been copied; pasting
		// over a button replaces it.
		if (clipboardButton != null) {
			MenuItem paste = new MenuItem(Messages.getString("PagesView.paste_button"));
			paste.setOnAction(event -> {
				// The button is rebuilt from the string on each paste, so each paste starts from
				// the copied state.
				TouchObject pasted = TouchObject.fromJson(new org.json.JSONObject(clipboardButton));
				// A pasted button is a new button, so it must not share the copied button's id.
				org.json.JSONObject json = pasted.toJson();
				json.remove("id");
				setAndSaveTouchObject(x, y, TouchObject.fromJson(json));
			});
			menu.getItems().add(paste);
		}
		if (!isEmpty) {
			MenuItem delete = new MenuItem(Messages.getString("PagesView.delete_button"));
			delete.getStyleClass().add("menuItemRedHover");
			delete.setOnAction(event -> {
				if (MessageUtil.showYesNoMessage(Messages.getString("PagesView.really_delete_button"))) {
					// Passes null as the button, going through the same save, resend and redraw
					// path as an edit.
					setAndSaveTouchObject(x, y, null);
				}
			});
			menu.getItems().add(delete);
		}
		return menu;
	}

	/**
	 * A cell counts as empty when its button has no title, icon, actions or graphics upgrade.
	 */
	private static boolean isEmpty(TouchObject touchObject) {
		// Events and both hold actions must also be unset, and the graphics upgrade id must be -1.
		return touchObject.getTitle().isEmpty() && touchObject.getImageName().isEmpty()
				&& touchObject.getActions().isEmpty() && touchObject.getEvents().isEmpty()
				&& touchObject.getHoldAction() == null && touchObject.getHoldChangeVisualAction() == null
				&& touchObject.getGraphicsUpgradeId() == -1;
	}
}
