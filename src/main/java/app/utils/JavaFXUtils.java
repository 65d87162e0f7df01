package app.utils;

import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.themes.AppThemeManager;
import app.frames.Messages;
import app.frames.TPStage;
import app.mainscreen.MainStage;

import java.net.URL;
import java.text.DateFormat;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Small helpers shared by the windows of the program: base styling, title bar, OK/Cancel bar,
 * fixed sizes and the notification center.
 */
public class JavaFXUtils {

	private static final String STYLESHEET = "frames.css";

	/** The open notification center, if any. */
	private static Stage notificationCenter;

	private JavaFXUtils() {
	}

	/**
	 * Adds the program's stylesheet and the base style class to the root container of a window.
	 */
	public static void applyBaseStyling(StackPane container, Stage stage) {
		// Looked up from the classpath root, without a leading slash, as ClassLoader.getResource
		// expects.
		URL css = JavaFXUtils.class.getClassLoader().getResource(STYLESHEET);
		if (css != null) {
			container.getStylesheets().add(css.toExternalForm());
		} else {
			Logger.get().logError("Styling", "Stylesheet " + STYLESHEET + " not found");
		}
		// Without the stylesheet the style class is still added, and the window shows without its
		// rules.
		container.getStyleClass().add("baseStage");
		// setStyle replaces any inline style the container had with the current colour scheme.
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
		// On macOS the close button is styled and placed on the left, before the title; elsewhere
		// it is on the right.
		exitButton.getStyleClass().add(OSUtils.isMacOs() ? "exitButtonMac" : "exitButtonWin");
		// onClose receives the button's ActionEvent.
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
		// Escape presses Cancel and Enter presses OK while the window has focus.
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(event -> stage.close());

		Button okButton = new Button(Messages.getString("JavaFXUtils.button_ok"));
		okButton.getStyleClass().add("StandardButtonDarker");
		okButton.setDefaultButton(true);
		// OK does not close the window; onOk has to do that when the input is accepted.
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
		// Min, pref and max together keep the layout from stretching or shrinking the node.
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
	 * Opens the list of notifications, or brings it to the front when it is open. Clicking a
	 * notification shows its message and marks it read; its buttons run its actions.
	 */
	public static void showNotificationCenter() {
		// Only one center is kept; a closed one is replaced by a new window.
		if (notificationCenter != null && notificationCenter.isShowing()) {
			notificationCenter.toFront();
			return;
		}
		TPStage stage = new TPStage();
		stage.initStyle(StageStyle.UNDECORATED);
		// Kept so the next call can bring this window to the front instead of opening another.
		notificationCenter = stage;
		// initOwner has to come before show; without a main window the center has no owner.
		if (MainStage.ref != null) {
			stage.initOwner(MainStage.ref);
		}
		stage.setTitle(Messages.getString("NotificationCenter.title"));

		VBox list = new VBox(8);
		list.setPadding(new Insets(10));
		List<Notification> notifications = NotificationManager.get().getNotifications();
		// With no notifications this text is the only child, as the loop below adds nothing.
		if (notifications.isEmpty()) {
			Label empty = new Label(Messages.getString("NotificationCenter.no_notifications"));
			empty.getStyleClass().add("whiteLabel");
			list.getChildren().add(empty);
		}
		for (Notification notification : notifications) {
			list.getChildren().add(createNotificationView(notification, stage));
		}
		ScrollPane scrollPane = new ScrollPane(list);
		scrollPane.setFitToWidth(true);
		scrollPane.getStyleClass().add("PanelScrollBar");

		BorderPane root = new BorderPane(scrollPane);
		BorderPane titleBar = addTitleBar(stage, Messages.getString("NotificationCenter.title"));
		// The title bar is the drag handle, as the window is undecorated.
		stage.setDraggable(titleBar);
		root.setTop(titleBar);
		StackPane container = new StackPane(root);
		applyBaseStyling(container, stage);
		// Fixed 440 by 480 scene; longer lists scroll.
		stage.setScene(new Scene(container, 440, 480));
		stage.show();
	}

	private static Node createNotificationView(Notification notification, Stage center) {
		Label title = new Label(notification.getTitle());
		title.setWrapText(true);
		// Short date and time in the default locale.
		Label date = new Label(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(notification.getDateLastUpdated()));
		date.setStyle("-fx-text-fill: #aaaaaa; -fx-font-size: 11px;");
		Label message = new Label(notification.getMessage());
		message.setWrapText(true);
		message.setStyle("-fx-text-fill: #dddddd;");
		// Hidden and unmanaged, so the message takes no space until a click shows it.
		message.setVisible(false);
		message.setManaged(false);

		HBox actions = new HBox(8);
		for (NotificationAction action : notification.getCustomActions()) {
			Button button = new Button(action.getName());
			button.getStyleClass().add("StandardButtonDarker");
			button.setOnAction(event -> {
				// The title is restyled after the action, as the action may change the read state.
				NotificationManager.get().runAction(notification, action);
				styleNotificationTitle(title, notification);
				// Closes the whole center, not only this notification's view.
				if (action.isShouldCloseNotificationCenter()) {
					center.close();
				}
			});
			actions.getChildren().add(button);
		}

		VBox view = new VBox(6, title, date, message, actions);
		view.getStyleClass().add("panel");
		// Inline, as the panel style class sets its own padding.
		view.setStyle("-fx-padding: 10;");
		view.setOnMouseClicked(event -> {
			message.setVisible(!message.isVisible());
			// managed follows visible, so showing the message makes room and hiding it closes the
			// gap.
			message.setManaged(message.isVisible());
			// A click marks the notification read both when opening and when closing the message.
			NotificationManager.get().markAsRead(notification);
			styleNotificationTitle(title, notification);
		});
		styleNotificationTitle(title, notification);
		return view;
	}

	/**
	 * Unread notifications have a bold title with a dot in front.
	 */
	private static void styleNotificationTitle(Label title, Notification notification) {
		// A new dot on each call, as one node can be the graphic of only one label.
		Label dot = new Label("\u25CF");
		dot.setStyle("-fx-text-fill: -tp-accent;");
		title.setGraphic(notification.isRead() ? null : dot);
		// setStyle replaces the whole inline style, so a title that became read loses the bold.
		title.setStyle("-fx-text-fill: white;" + (notification.isRead() ? "" : " -fx-font-weight: bold;"));
	}
}
