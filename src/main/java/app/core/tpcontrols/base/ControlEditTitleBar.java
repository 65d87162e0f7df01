/*
 * Builds a custom window title bar holding a title label and window buttons, with the layout and
 * button style classes chosen by whether the OS is macOS. The close button saves the parent
 * stage's window state and then, unless the stage's resize flag is set, hides the stage and runs
 * its cleanup. The maximize button toggles the stage's maximized state. changeTitle updates the
 * label in place, and cleanUp clears the stage reference that both button handlers read when
 * clicked.
 */
package app.core.tpcontrols.base;

import app.frames.TouchButtonStage;
import app.utils.OSUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class ControlEditTitleBar extends BorderPane {

	//-------------------------------------------------------------------
	// Vars
	//-------------------------------------------------------------------

	private Label titleLbl;
	/**
	 * Read by the button handlers at click time rather than captured at construction, so clearing
	 * it in cleanUp affects later clicks.
	 */
	private TouchButtonStage parentStage;
	private String title = "";

	//-------------------------------------------------------------------
	// Init
	//-------------------------------------------------------------------

	public ControlEditTitleBar(TouchButtonStage parentStage, String initialTitle) {
		this.title = initialTitle;
		this.parentStage = parentStage;
		init();
	}

	private void init() {

		getStyleClass().add("generalTitleBar");

		titleLbl = new Label(title);
		titleLbl.getStyleClass().add("generalTitleBarText");

		// Close button
		HBox buttonContainer = new HBox(10);
		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		// Every close button keeps the base exitButton class and adds exactly one OS-specific
		// class.
		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}
		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The window state is saved before the resize check, so it is saved even when the
				// close is refused.
				parentStage.saveWindowState();
				if (parentStage.isStagedResized.get()) {
					// Do not close while the stage is flagged as being resized
					return;
				}
				parentStage.isStagedResized.set(false);
				parentStage.clearActionVisuals();
				parentStage.hide();
				parentStage.cleanUp();
			}
		});

		Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		maxButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (parentStage.isMaximized()) {
					parentStage.setMaximized(false);
				} else {
					parentStage.setMaximized(true);
				}
			}
		});

		// On macOS the close button sits left of the title and the right container stays empty, so
		// the maximize button is never shown there; elsewhere maximize then close go on the right.
		if (OSUtils.isMacOs()) {
			HBox leftContainer = new HBox(10);
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(titleLbl);
			setLeft(leftContainer);
			setRight(buttonContainer);
		} else {
			buttonContainer.getChildren().add(maxButton);
			buttonContainer.getChildren().add(exitButton);
			setRight(buttonContainer);
			setLeft(titleLbl);
		}

	}

	/**
	 * Change window title
	 * 
	 * @param newTitle new title
	 */
	public void changeTitle(String newTitle) {
		title = newTitle;
		// titleLbl exists only after init, which the constructor always runs first.
		titleLbl.setText(title);
	}

	/**
	 * Cleanup code, call this when closing down
	 */
	public void cleanUp() {
		parentStage = null;
	}
}
