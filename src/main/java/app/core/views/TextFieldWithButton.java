package app.core.views;

import app.utils.Tools;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A one-line text field with a button beside it, for example to pick a file for the field.
 */
public class TextFieldWithButton extends HBox {

	protected final TextField textField = new TextField();
	protected final Button button;

	/**
	 * Children are the field then the button; the subclass inserts its tag button at index 1 and
	 * relies on this order.
	 */
	public TextFieldWithButton(String buttonText) {
		super(4);
		setAlignment(Pos.CENTER_LEFT);
		button = new Button(buttonText);
		// Kept out of the focus order, so Tab moves from field to field.
		button.setFocusTraversable(false);
		getChildren().addAll(textField, button);
	}

	public TextFieldWithButton(EventHandler<ActionEvent> buttonHandler, String buttonText) {
		this(buttonText);
		setButtonHandler(buttonHandler);
	}

	public void setButtonHandler(EventHandler<ActionEvent> buttonHandler) {
		// Replaces any handler set before.
		button.setOnAction(buttonHandler);
	}

	public TextField getTextFieldPart() {
		return textField;
	}

	/**
	 * A null text shows as empty.
	 */
	public void setText(String text) {
		textField.setText(text == null ? "" : text);
	}

	/**
	 * @param colorDark  the field and button background
	 * @param colorLight the color of the block the view sits on
	 */
	public void setColor(String colorDark, String colorLight) {
		textField.setStyle(TextFieldWithTag.fieldStyle(colorDark));
		button.setStyle(TextFieldWithTag.buttonStyle(colorDark));
	}

	/**
	 * Makes the field as wide as its text.
	 */
	public void fit() {
		Tools.autoResizeTextField(textField);
	}
}
