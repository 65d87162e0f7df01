/*
 * Checks that the path field in an on-file-changes event's layout writes straight back into the
 * event. The layout's second child is a StackPane holding the text field with a button, and
 * setting that field's text must change what getFilePath returns.
 */
package app.categories.fileio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.core.views.TextFieldWithButton;
import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

class OnFileChangesEventTest {

	@Test
	void aPathTypedInTheEditorLineIsKept() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		OnFileChangesEvent event = new OnFileChangesEvent();
		HBox line = event.getActionLayout(10, 0, 0, 10, 10);
		TextFieldWithButton field = (TextFieldWithButton) ((StackPane) line.getChildren().get(1)).getChildren().get(0);

		field.getTextFieldPart().setText("/tmp/watched.txt");

		assertEquals("/tmp/watched.txt", event.getFilePath());
	}
}
