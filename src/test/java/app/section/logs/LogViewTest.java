/*
 * Checks that LogView, opened after earlier log lines, shows a line logged later after those lines
 * and keeps the caret at the end. All JavaFX access goes through onFxThread, which runs a callable
 * on the FX thread and makes the test thread wait for its result.
 */
package app.section.logs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.core.logging.Logger;
import javafx.application.Platform;
import javafx.scene.control.TextArea;

class LogViewTest {

	@Test
	void lineLoggedAfterOpeningAppearsAtTheEnd() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		Logger.get().log("LogViewTest", "before opening");
		LogView view = onFxThread(LogView::new);
		String line = "line after opening " + System.nanoTime();
		Logger.get().log("LogViewTest", line);

		// The test takes the view's first child to be the text area it displays.
		TextArea area = (TextArea) view.getChildren().get(0);
		String text = "";
		// The line reaches the view asynchronously, so the text is read on the FX thread up to 50
		// times at 100 ms.
		for (int i = 0; i < 50 && !text.contains(line); i++) {
			Thread.sleep(100);
			text = onFxThread(() -> area.getText());
		}
		boolean caretAtEnd = onFxThread(() -> area.getCaretPosition() == area.getLength());
		onFxThread(() -> {
			view.cleanup();
			return null;
		});
		// lastIndexOf copes with earlier runs having logged the same "before opening" text. On
		// failure the message shows the last 300 characters.
		assertTrue(text.contains(line) && text.indexOf(line) > text.lastIndexOf("before opening") && caretAtEnd,
				text.substring(Math.max(0, text.length() - 300)));
	}

	private static <T> T onFxThread(java.util.concurrent.Callable<T> callable) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		// Waits at most 30 s; an exception from the callable surfaces wrapped in
		// ExecutionException.
		return result.get(30, TimeUnit.SECONDS);
	}
}
