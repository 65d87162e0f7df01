/*
 * Checks that the comment action's text area writes an edit back even when it differs from the
 * stored comment only in letter case, as "turn the light on" becoming "Turn the Light on".
 */
package app.categories.visuals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;

class CommentActionTest {

	@Test
	void aCommentEditThatOnlyChangesLetterCaseIsKept() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		CommentAction comment = new CommentAction();
		comment.setComment("turn the light on");
		HBox line = comment.getActionLayout(10, 0, 0, 10, 10);
		TextArea field = (TextArea) line.lookup(".CommentTextArea");

		field.setText("Turn the Light on");

		assertEquals("Turn the Light on", comment.getComment());
	}
}
