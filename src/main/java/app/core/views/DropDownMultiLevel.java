package app.core.views;

import app.utils.Tools;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * A read-only field showing the current choice, with an arrow. A click anywhere on it calls the
 * listener, which opens whatever menu or window offers the choices.
 */
public class DropDownMultiLevel extends HBox {

	/**
	 * Called when the view is clicked, with the view itself.
	 */
	public interface OnDropDownClickedListener {
		void onClicked(DropDownMultiLevel view);
	}

	private final TextField textField = new TextField();
	private final Label arrow = new Label("\u25BE");

	public DropDownMultiLevel(OnDropDownClickedListener listener) {
		super(4);
		setAlignment(Pos.CENTER_LEFT);
		setCursor(Cursor.HAND);
		textField.setEditable(false);
		textField.setFocusTraversable(false);
		textField.setCursor(Cursor.HAND);
		arrow.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 4 0 0;");
		getChildren().addAll(textField, arrow);

		// A filter runs before the text field sees the click; consuming it keeps the field from
		// taking the click.
		addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
			// Other buttons pass through to the field unchanged.
			if (event.getButton() == MouseButton.PRIMARY) {
				event.consume();
				if (listener != null) {
					listener.onClicked(this);
				}
			}
		});
	}

	/**
	 * The part showing the text; its width is used to place menus under the view.
	 */
	public TextField getTextFieldPart() {
		return textField;
	}

	/**
	 * A null text shows as empty.
	 */
	public void setText(String text) {
		textField.setText(text == null ? "" : text);
		fit();
	}

	/**
	 * @param colorDark  the field background
	 * @param colorLight the color of the block the view sits on
	 */
	public void setColor(String colorDark, String colorLight) {
		textField.setStyle(TextFieldWithTag.fieldStyle(colorDark));
	}

	/**
	 * Makes the field as wide as its text.
	 */
	public void fit() {
		Tools.autoResizeTextField(textField);
	}
}
