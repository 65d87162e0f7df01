package app.core.views;

/**
 * A text field for a whole number, with a tag button beside it, so the number can also come from a
 * state or value. The text is checked where it is used, since a tag is only resolved at run time.
 */
public class IntFieldWithTag extends TextFieldWithTag {

	public IntFieldWithTag() {
		super();
		// The prompt 0 shows only while the field is empty; it is not a value.
		textField.setPromptText("0");
	}
}
