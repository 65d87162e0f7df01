package app.core.views;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A multi-line text area with a tag button beside it. fit() sizes the area to its text, so it
 * never scrolls.
 */
public class TextAreaWithTag extends HBox {

	private static final int LINE_HEIGHT = 17;
	private static final int VERTICAL_PADDING = 14;
	private static final int MIN_WIDTH = 80;
	private static final int MAX_WIDTH = 600;

	private final TextArea textArea = new TextArea();
	private final Button tagButton = new Button("+");

	public TextAreaWithTag() {
		super(4);
		setAlignment(Pos.TOP_LEFT);
		// No wrapping, so each line of text is one row and the height from the line count fits.
		textArea.setWrapText(false);
		tagButton.setFocusTraversable(false);
		tagButton.setOnAction(event -> TextFieldWithTag.showTagMenu(tagButton, textArea));
		getChildren().addAll(textArea, tagButton);
	}

	public TextArea getTextAreaPart() {
		return textArea;
	}

	/**
	 * A null text shows as empty.
	 */
	public void setText(String text) {
		textArea.setText(text == null ? "" : text);
	}

	/**
	 * @param colorDark  the area and button background
	 * @param colorLight the color of the block the view sits on
	 */
	public void setColor(String colorDark, String colorLight) {
		textArea.setStyle("-fx-control-inner-background: " + colorDark + ";" + TextFieldWithTag.fieldStyle(colorDark));
		tagButton.setStyle(TextFieldWithTag.buttonStyle(colorDark));
	}

	/**
	 * Uses a fixed-width font, for text where columns matter.
	 */
	public void setFixedSizedFont() {
		// Keeps the current font size.
		textArea.setFont(Font.font("Monospaced", textArea.getFont().getSize()));
	}

	/**
	 * Sizes the area to show all its lines, as wide as the longest line within limits.
	 */
	public void fit() {
		int height = getCalculatedHeight();
		// Min, preferred and max are all set so layout can neither stretch nor squeeze the area,
		// and no scroll bar appears.
		textArea.setMinHeight(height);
		textArea.setPrefHeight(height);
		textArea.setMaxHeight(height);

		Text measure = new Text(textArea.getText() == null ? "" : textArea.getText());
		measure.setFont(textArea.getFont());
		// Text measured 200 wide plus 30 gives 230; the result always lies between 80 and 600.
		double width = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, measure.getLayoutBounds().getWidth() + 30));
		textArea.setMinWidth(width);
		textArea.setPrefWidth(width);
		textArea.setMaxWidth(width);
	}

	/**
	 * The height in pixels the area needs for its current text.
	 */
	public int getCalculatedHeight() {
		return getApproximationOfHeight(textArea.getText());
	}

	/**
	 * The height in pixels a text area needs for the given text, one fixed line height per line.
	 */
	public static int getApproximationOfHeight(String text) {
		int lines = 1;
		if (text != null) {
			// A limit of -1 keeps trailing empty lines, so "a\n" counts 2 lines: 2 * 17 + 14 = 48.
			lines = text.split("\n", -1).length;
		}
		return lines * LINE_HEIGHT + VERTICAL_PADDING;
	}
}
