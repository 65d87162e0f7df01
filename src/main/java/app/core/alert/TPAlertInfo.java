package app.core.alert;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * An information dialog with a title and a message.
 */
public class TPAlertInfo extends Alert {

	public TPAlertInfo(String title, String message) {
		super(AlertType.INFORMATION);
		setTitle(title);
		setHeaderText(null);
		setContentText(message);
	}

	/**
	 * Shows the dialog and waits for it to close where the JavaFX thread allows waiting (not
	 * during an animation or layout pass); elsewhere it only shows it. Off the JavaFX thread it
	 * is shown later on that thread.
	 */
	public void showAwareAndWait() {
		if (!Platform.isFxApplicationThread()) {
			// The caller returns at once here and never waits for the dialog to close.
			Platform.runLater(this::show);
		} else if (Platform.canStartNestedEventLoop()) {
			showAndWait();
		} else {
			show();
		}
	}
}
