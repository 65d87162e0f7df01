package app.core.alert;

import app.core.logging.Logger;
import app.frames.Messages;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;

/**
 * Simple modal dialogs: errors, information, yes/no questions. Each can be called from any
 * thread; off the JavaFX thread the caller waits until the dialog is closed.
 */
public class MessageUtil {

	/** Result of showFixOrOKMessage when the user chose to fix the problem. */
	private static final int RESULT_FIX = 10;
	/**
	 * Returned when the user picks OK, closes the dialog, the dialog cannot wait for an answer, or
	 * showing fails.
	 */
	private static final int RESULT_OK = 0;

	private MessageUtil() {
	}

	public static void showErrorMessage(String message) {
		Logger.get().log("Message", "Error shown: " + message);
		// Logged before showing, so the error is recorded even when the dialog cannot be shown.
		onFxThread(() -> {
			showAware(createAlert(AlertType.ERROR, Messages.getString("MessageUtil.title_error"), message));
			return null;
		}, null);
	}

	public static void showInfoMessage(String message) {
		showInfoMessage(Messages.getString("MessageUtil.title_info"), message);
	}

	public static void showInfoMessage(String title, String message) {
		onFxThread(() -> {
			showAware(createAlert(AlertType.INFORMATION, title, message));
			return null;
		}, null);
	}

	/**
	 * Shows the message centred over the given window area.
	 */
	public static void showInfoMessage(String title, String message, double x, double y, double width, double height) {
		onFxThread(() -> {
			Alert alert = createAlert(AlertType.INFORMATION, title, message);
			// Placed once shown, because the alert's own size is known only then. Area x 100,
			// width 800 and alert width 400 give x 300.
			alert.setOnShown(event -> {
				alert.setX(x + (width - alert.getWidth()) / 2);
				alert.setY(y + (height - alert.getHeight()) / 2);
			});
			showAware(alert);
			return null;
		}, null);
	}

	/**
	 * @return true when the user answered yes
	 */
	public static boolean showYesNoMessage(String message) {
		Boolean result = onFxThread(() -> {
			Alert alert = createAlert(AlertType.CONFIRMATION, Messages.getString("MessageUtil.title_question"), message);
			alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
			// Closing without an answer, or a dialog that could not wait, counts as no.
			return showAware(alert).orElse(ButtonType.NO) == ButtonType.YES;
		}, Boolean.FALSE);
		return result != null && result;
	}

	/**
	 * Asks whether a problem should be fixed.
	 *
	 * @return 10 when the user chose to fix it, 0 otherwise
	 */
	public static int showFixOrOKMessage(String message) {
		Integer result = onFxThread(() -> {
			ButtonType fix = new ButtonType(Messages.getString("MessageUtil.button_fix"), ButtonData.YES);
			Alert alert = createAlert(AlertType.WARNING, Messages.getString("MessageUtil.title_info"), message);
			alert.getButtonTypes().setAll(fix, ButtonType.OK);
			// The fix button is matched by identity; anything else, including closing the dialog,
			// gives OK.
			return showAware(alert).orElse(ButtonType.OK) == fix ? RESULT_FIX : RESULT_OK;
		}, RESULT_OK);
		return result == null ? RESULT_OK : result;
	}

	private static Alert createAlert(AlertType type, String title, String message) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		// No header, so only the title bar and the message text show.
		alert.setHeaderText(null);
		alert.setContentText(message);
		return alert;
	}

	/**
	 * Waits for the answer where the JavaFX thread allows it; during an animation or layout pass
	 * the dialog is only shown and no answer is given.
	 */
	private static Optional<ButtonType> showAware(Alert alert) {
		// showAndWait throws IllegalStateException during an animation or layout pass; this check
		// keeps that from happening.
		if (Platform.canStartNestedEventLoop()) {
			return alert.showAndWait();
		}
		alert.show();
		return Optional.empty();
	}

	private static <T> T onFxThread(Callable<T> callable, T fallback) {
		try {
			if (Platform.isFxApplicationThread()) {
				return callable.call();
			}
			// Off the JavaFX thread the dialog runs there and get blocks until it returns.
			// Failures inside come back as ExecutionException and end in the fallback.
			FutureTask<T> task = new FutureTask<>(callable);
			Platform.runLater(task);
			return task.get();
		} catch (Exception e) {
			Logger.get().logError("Message", "Could not show a message: " + e);
			return fallback;
		}
	}
}
