package app.utils;

import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.frames.Messages;

import java.net.URL;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * Small helpers shared by the windows of the program: base styling, title bar, OK/Cancel bar
 * and fixed sizes.
 */
public class JavaFXUtils {

	private static final String STYLESHEET = "frames.css";

	private JavaFXUtils() {
	}

	/**
	 * Adds the program's stylesheet and the base style class to the root container of a window.
	 */
	public static void applyBaseStyling(StackPane container, Stage stage) {
		URL css = JavaFXUtils.class.getClassLoader().getResource(STYLESHEET);
		if (css != null) {
			container.getStylesheets().add(css.toExternalForm());
		} else {
			Logger.get().logError("Styling", "Stylesheet " + STYLESHEET + " not found");
		}
		container.getStyleClass().add("baseStage");
		container.setStyle(AppThemeManager.get().getCurrentColorScheme());
	}

	/**
	 * Creates a title bar with the title and a close button that closes the window.
	 */
	public static BorderPane addTitleBar(Stage stage, String title) {
		return addTitleBar(stage, title, event -> stage.close());
	}

	/**
	 * Creates a title bar with the title and a close button.
	 *
	 * @param onClose called when the close button is pressed, instead of closing the window
	 */
	public static BorderPane addTitleBar(Stage stage, String title, EventHandler<Event> onClose) {
		BorderPane pane = new BorderPane();
		pane.getStyleClass().add("generalTitleBar");
		pane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("generalTitleBarText");

		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		exitButton.getStyleClass().add(OSUtils.isMacOs() ? "exitButtonMac" : "exitButtonWin");
		exitButton.setOnAction(event -> onClose.handle(event));

		if (OSUtils.isMacOs()) {
			HBox left = new HBox(exitButton, titleLabel);
			left.setAlignment(Pos.CENTER_LEFT);
			pane.setLeft(left);
		} else {
			pane.setLeft(titleLabel);
			BorderPane.setAlignment(titleLabel, Pos.CENTER_LEFT);
			pane.setRight(exitButton);
		}
		return pane;
	}

	/**
	 * Creates the bar at the bottom of an editing window with a Cancel button, which closes the
	 * window, and an OK button, which calls onOk.
	 */
	public static Node addActionBottomControls(Stage stage, EventHandler<ActionEvent> onOk) {
		Button cancelButton = new Button(Messages.getString("JavaFXUtils.button_cancel"));
		cancelButton.getStyleClass().add("StandardButtonDarker");
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(event -> stage.close());

		Button okButton = new Button(Messages.getString("JavaFXUtils.button_ok"));
		okButton.getStyleClass().add("StandardButtonDarker");
		okButton.setDefaultButton(true);
		okButton.setOnAction(onOk);

		HBox bar = new HBox(10, cancelButton, okButton);
		bar.setAlignment(Pos.CENTER_RIGHT);
		bar.setPadding(new Insets(10, 16, 10, 16));
		bar.getStyleClass().add("generalTabBackground");
		bar.setStyle(AppThemeManager.get().getCurrentColorScheme());
		return bar;
	}

	/**
	 * Fixes the width: minimum, preferred and maximum are all set to it.
	 */
	public static void setNodeExactWidth(Region node, int width) {
		node.setMinWidth(width);
		node.setPrefWidth(width);
		node.setMaxWidth(width);
	}

	/**
	 * Fixes the height: minimum, preferred and maximum are all set to it.
	 */
	public static void setNodeExactHeight(Region node, int height) {
		node.setMinHeight(height);
		node.setPrefHeight(height);
		node.setMaxHeight(height);
	}

	/**
	 * Fixes both width and height.
	 */
	public static void setControlSize(Region node, int width, int height) {
		setNodeExactWidth(node, width);
		setNodeExactHeight(node, height);
	}

	/**
	 * Opens the list of notifications.
	 */
	public static void showNotificationCenter() {
		// TODO(updates)
		Logger.get().log("Notifications", "Notification center requested");
	}
}
