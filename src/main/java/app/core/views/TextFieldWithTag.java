package app.core.views;

import app.core.dynamictext.DynamicTextCollection;
import app.utils.Tools;

import java.awt.MouseInfo;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;

/**
 * A one-line text field with a tag button beside it. The tag button opens a menu of states and
 * values; the chosen one's code is inserted at the caret.
 */
public class TextFieldWithTag extends HBox {

	protected final TextField textField = new TextField();
	protected final Button tagButton = new Button("+");

	public TextFieldWithTag() {
		super(4);
		setAlignment(Pos.CENTER_LEFT);
		// The button never takes focus, so clicking it leaves the field focused and its caret
		// where the user left it. Tab also skips the button.
		tagButton.setFocusTraversable(false);
		tagButton.setOnAction(event -> showTagMenu(tagButton, textField));
		getChildren().addAll(textField, tagButton);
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
		textField.setStyle(fieldStyle(colorDark));
		tagButton.setStyle(buttonStyle(colorDark));
	}

	/**
	 * Makes the field as wide as its text.
	 */
	public void fit() {
		Tools.autoResizeTextField(textField);
	}

	/**
	 * ValueSpinner uses this style too, so a change here restyles both views.
	 */
	static String fieldStyle(String colorDark) {
		return "-fx-background-color: " + colorDark + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;";
	}

	static String buttonStyle(String colorDark) {
		return "-fx-background-color: " + colorDark + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;-fx-padding: 4 8 4 8;";
	}

	/**
	 * Opens the menu of state and value tags at the mouse pointer; the chosen tag's code is inserted
	 * at the caret of the input.
	 */
	static void showTagMenu(Button anchor, TextInputControl input) {
		ContextMenu menu = DynamicTextCollection.createStateContextMenu(value -> {
			// Capping the caret at the text length keeps the insert index inside the text.
			int caret = Math.min(input.getCaretPosition(), input.getLength());
			input.insertText(caret, value.getCode());
		}, true);
		// The menu opens at the mouse pointer in screen coordinates, not next to the anchor
		// button. The anchor only supplies the owner window.
		menu.show(anchor.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x,
				MouseInfo.getPointerInfo().getLocation().y);
	}
}
