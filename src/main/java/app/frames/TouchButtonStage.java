package app.frames;

import app.categories.input.RawKeyInfo;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.TouchObject;
import app.core.objects.WindowState;
import app.core.pages.PageManager;
import app.core.tpcontrols.base.ControlEditTitleBar;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.ResizeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

/**
 * The window in which one button of a page is edited: the action catalogue on the left, the
 * preview and action lists in the middle and the visual settings on the right. It works on a copy
 * of the button; OK stores the copy in the page, closing in any other way drops it.
 */
public class TouchButtonStage extends TPStage {

	private static final String WINDOW_STATE_NAME = "touchButtonStage";
	private static final int DEFAULT_WIDTH = 1280;
	private static final int DEFAULT_HEIGHT = 820;
	private static final int MIN_WIDTH = 1000;
	private static final int MIN_HEIGHT = 600;

	/** True while the window is being resized by dragging its edge; set by ResizeHelper. */
	public AtomicBoolean isStagedResized = new AtomicBoolean(false);

	/** When the window was opened, in milliseconds. */
	public long timeOpened;

	private final String pagePath;
	private final int x;
	private final int y;
	private final TouchObject touchObject;
	private final TouchButtonControl control;
	private final ControlEditTitleBar titleBar;
	private final BorderPane sections = new BorderPane();
	private final WindowState winState;
	private boolean isCleanedUp = false;

	/**
	 * @param pagePath          the path of the page the button is on
	 * @param x                 the column of the button
	 * @param y                 the row of the button
	 * @param touchObject       a copy of the button, which this window changes
	 * @param realButtonWidth   the width of the button as drawn on the page
	 * @param realButtonHeight  the height of the button as drawn on the page
	 */
	public TouchButtonStage(String pagePath, int x, int y, TouchObject touchObject, double realButtonWidth,
			double realButtonHeight) {
		this.pagePath = pagePath;
		this.x = x;
		this.y = y;
		this.touchObject = touchObject;

		initStyle(StageStyle.UNDECORATED);
		// Clears actions left selected from earlier, so the keys below act only on this button.
		MultiActionSelectManager.getInstance().clearSelected();

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();
		titleBar = new ControlEditTitleBar(this, Messages.getString("TouchButtonStage.window_title") + " - "
				+ PageManager.get().getPageNameFromPath(pagePath));
		setDraggable(titleBar);
		root.setTop(titleBar);

		control = new TouchButtonControl(this);
		sections.setLeft(control.getLeftSection(control.getActionListType()));
		sections.setCenter(control.getMainSection());
		sections.setRight(control.getRightSection());
		control.setTouchObject(x, y, touchObject, realButtonWidth, realButtonHeight);
		control.updatePreview();
		root.setCenter(sections);
		root.setBottom(JavaFXUtils.addActionBottomControls(this, event -> save()));
		stageContainer.getChildren().add(root);

		// Uses the stored size and position, or 1280x820 when none is stored.
		winState = new WindowState(Pref.get().getWindowState(WINDOW_STATE_NAME), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		Scene scene = new Scene(stageContainer, winState.getWidth(), winState.getHeight());
		scene.setFill(Color.valueOf("#1e1e1e"));
		setX(winState.getLeft());
		setY(winState.getTop());
		setMaximized(winState.isMaximized());
		setScene(scene);
		scene.setOnKeyPressed(this::handleKey);
		// The window can't be resized below 1000x600. There is no upper limit.
		ResizeHelper.addResizeListener(this, MIN_WIDTH, MIN_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);

		// Deferred: the title bar's close button calls cleanUp() itself right after hiding, and
		// needs its stage reference until then.
		setOnHidden(event -> Platform.runLater(this::cleanUp));
		// Set last, once the window is fully built.
		timeOpened = System.currentTimeMillis();
	}

	private void handleKey(KeyEvent event) {
		Node focused = getScene().getFocusOwner();
		if (focused instanceof TextInputControl) {
			// Keys typed into a text field belong to the field.
			return;
		}
		// On macOS the Command key takes the place of Ctrl.
		boolean isCtrlDown = OSUtils.isMacOs() ? event.isMetaDown() : event.isControlDown();
		MultiActionSelectManager manager = MultiActionSelectManager.getInstance();

		if (event.getCode() == KeyCode.ESCAPE) {
			// When the control uses Esc itself, the window stays open. Otherwise it closes without
			// storing the copy; only the window state is kept.
			if (!control.handleKeyEsc()) {
				saveWindowState();
				clearActionVisuals();
				close();
			}
		} else if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
			// Delete and Backspace do nothing without selected actions.
			if (manager.getSelectedCount() > 0) {
				control.handleKeyDelete();
			}
		} else if (isCtrlDown && event.getCode() == KeyCode.C) {
			control.handleKeyCtrlC();
		} else if (isCtrlDown && event.getCode() == KeyCode.V) {
			// Paste does nothing when nothing was copied.
			if (manager.getCopiedCount() > 0) {
				control.handleKeyCtrlV();
			}
		} else if (isCtrlDown && event.getCode() == KeyCode.A) {
			control.handleKeyCtrlA();
		} else {
			// Other keys are not consumed and pass on.
			return;
		}
		event.consume();
	}

	/**
	 * Stores the edited button in its page and closes the window.
	 */
	private void save() {
		control.prepareForSaving();
		// A name whose file is not in the icons folder, for example deleted from disk, is dropped.
		String imageName = touchObject.getImageName();
		// Only a non-empty name is checked against the disk.
		if (imageName != null && !imageName.isEmpty() && !new File(touchObject.getImagePath()).exists()) {
			touchObject.setImage("");
		}
		// Stored at the button's column and row, before the window state is saved and the window
		// closes.
		MainStage.ref.setAndSaveTouchObject(x, y, touchObject);
		saveWindowState();
		clearActionVisuals();
		close();
	}

	/**
	 * Rebuilds the action tree, for example after the visible categories changed.
	 */
	public void updateCategoryList() {
		sections.setLeft(control.getLeftSection(control.getActionListType()));
	}

	/**
	 * Rebuilds the left section, for example after its width changed.
	 */
	public void updateVisualsV2() {
		sections.setLeft(control.getLeftSection(control.getActionListType()));
	}

	/**
	 * Stores which categories of the action tree are expanded.
	 */
	public void saveActionsState() {
		control.saveCategoryListState();
	}

	public void reloadActionsAndEvents() {
		control.reloadActionsAndEvents();
	}

	/**
	 * Gives the release actions with this id the keys of their hold-keys action.
	 */
	public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> keys) {
		control.updateHoldPressEndWithId(id, keys);
	}

	/**
	 * Adds the action to the action list that is shown.
	 */
	public void addAction(BaseAction action) {
		control.addAction(action);
	}

	/**
	 * @return the path of the page of the edited button
	 */
	public String getEditPageId() {
		return pagePath;
	}

	public GridLocation getEditButtonLocation() {
		return new GridLocation(x, y);
	}

	/**
	 * Uses the file as the button's icon; used by the icon pack picker.
	 */
	public void setIconFile(File iconFile) {
		control.setIconFile(iconFile);
		control.updatePreview();
	}

	/**
	 * Lets every action of the button drop its editing views.
	 */
	public void clearActionVisuals() {
		// A new list, so adding the events and hold actions leaves the button's action list as it
		// was. The hold actions can be null, hence the check below.
		ArrayList<BaseAction> all = new ArrayList<>(touchObject.getActions());
		all.addAll(touchObject.getEvents());
		all.add(touchObject.getHoldAction());
		all.add(touchObject.getHoldChangeVisualAction());
		for (BaseAction action : all) {
			if (action != null) {
				action.clearVisuals();
			}
		}
	}

	public void saveWindowState() {
		winState.setMaximized(isMaximized());
		// Size and position are kept only for a normal window, so leaving the maximized state
		// returns to the last normal bounds.
		if (!isMaximized()) {
			winState.setWidth(getWidth());
			winState.setHeight(getHeight());
			// The cast drops the fraction, for example 100.7 becomes 100.
			winState.setLeft((int) getX());
			winState.setTop((int) getY());
		}
		Pref.get().setWindowState(WINDOW_STATE_NAME, winState.toString());
	}

	/**
	 * Releases the control and the title bar; later calls do nothing.
	 */
	public void cleanUp() {
		// Both the title bar's close button and the hidden handler call this.
		if (isCleanedUp) {
			return;
		}
		isCleanedUp = true;
		control.cleanUp();
		titleBar.cleanUp();
		MultiActionSelectManager.getInstance().clearSelected();
	}
}
