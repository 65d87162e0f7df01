package app.core.views;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

/**
 * A one-line text field with a tag button and a second button beside it. The tag button inserts
 * the code of a chosen state or value at the caret.
 */
public class TextFieldWithButtonAndTag extends TextFieldWithButton {

	private final Button tagButton = new Button("+");

	public TextFieldWithButtonAndTag(String buttonText) {
		super(buttonText);
		tagButton.setFocusTraversable(false);
		tagButton.setOnAction(event -> TextFieldWithTag.showTagMenu(tagButton, textField));
		// Index 1 places the tag button between the field and the other button.
		getChildren().add(1, tagButton);
	}

	public TextFieldWithButtonAndTag(EventHandler<ActionEvent> buttonHandler, String buttonText) {
		this(buttonText);
		setButtonHandler(buttonHandler);
	}

	@Override
	public void setColor(String colorDark, String colorLight) {
		// The superclass styles the field and the other button; the tag button gets the same
		// button style.
		super.setColor(colorDark, colorLight);
		tagButton.setStyle(TextFieldWithTag.buttonStyle(colorDark));
	}
}
