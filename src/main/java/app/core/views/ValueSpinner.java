package app.core.views;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * A number field with minus and plus buttons. The value is a whole number of units; with a factor
 * above 1 a unit is that fraction of one (a factor of 10 counts in tenths), and the field shows
 * the value divided by the factor. Bounds and step given to the constructors are in whole numbers
 * and scaled by the factor; the setters, setValue and the listener use units.
 */
public class ValueSpinner extends HBox {

	/**
	 * Called when the value changes, with the new and the previous value in units.
	 */
	public interface OnValueChangedListener {
		void onValueChanged(int value, int oldValue);
	}

	private final TextField valueField = new TextField();
	private final Button minusButton = new Button("-");
	private final Button plusButton = new Button("+");

	/**
	 * The factor is fixed once constructed. Only the bounds and step can change later.
	 */
	private final int factor;
	private int minValue;
	private int maxValue;
	private int stepValue;
	private int value;
	private OnValueChangedListener listener;

	public ValueSpinner() {
		this(0, 100, 1, 0, 1);
	}

	public ValueSpinner(int min, int max, int step, int value) {
		this(min, max, step, value, 1);
	}

	/**
	 * @param factor units per whole number; a step that comes to less than one unit becomes one
	 */
	public ValueSpinner(int min, int max, int step, int value, int factor) {
		super(2);
		this.factor = Math.max(1, factor);
		this.minValue = min * this.factor;
		this.maxValue = max * this.factor;
		// The step is at least one unit, so a step of 0 still moves the value.
		this.stepValue = Math.max(1, step * this.factor);
		// This runs after the bounds are set, because clamp reads them. Example: factor 10, min 0,
		// max 5, value 2 gives bounds 0..50 and value 20, shown as "2".
		this.value = clamp(value * this.factor);

		setAlignment(Pos.CENTER_LEFT);
		valueField.setPrefWidth(50);
		valueField.setAlignment(Pos.CENTER);
		minusButton.setFocusTraversable(false);
		plusButton.setFocusTraversable(false);
		// The handlers read the value at click time and go through setValue, so clamping and the
		// listener apply.
		minusButton.setOnAction(event -> setValue(this.value - stepValue));
		plusButton.setOnAction(event -> setValue(this.value + stepValue));
		valueField.setOnAction(event -> commitField());
		// Leaving the field commits the typed text, the same as pressing Enter.
		valueField.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
			if (!isFocused) {
				commitField();
			}
		});
		getChildren().addAll(minusButton, valueField, plusButton);
		showValue();
	}

	public void setListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * This bound is in units and is not scaled by the factor. The current value is clamped into it
	 * at once.
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
		value = clamp(value);
		showValue();
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		value = clamp(value);
		showValue();
	}

	public void setStepValue(int stepValue) {
		this.stepValue = Math.max(1, stepValue);
	}

	public void setFieldWidth(int width) {
		valueField.setPrefWidth(width);
	}

	/**
	 * Sets the value, kept within the bounds; the listener is told when it changes.
	 */
	public void setValue(int newValue) {
		int oldValue = value;
		value = clamp(newValue);
		showValue();
		// The listener fires only on a real change. A clamped value equal to the old one notifies
		// no one.
		if (value != oldValue && listener != null) {
			listener.onValueChanged(value, oldValue);
		}
	}

	/**
	 * @param colorDark  the field and button background
	 * @param colorLight the color of the block the view sits on
	 */
	public void setColor(String colorDark, String colorLight) {
		valueField.setStyle(TextFieldWithTag.fieldStyle(colorDark));
		minusButton.setStyle(TextFieldWithTag.buttonStyle(colorDark));
		plusButton.setStyle(TextFieldWithTag.buttonStyle(colorDark));
	}

	private int clamp(int newValue) {
		// When min is above max, the result is always min.
		return Math.max(minValue, Math.min(maxValue, newValue));
	}

	private void showValue() {
		if (factor == 1) {
			valueField.setText(Integer.toString(value));
		} else {
			// Example: value 15 with factor 10 shows "1.5", and 100 shows "10". toPlainString
			// keeps the stripped result from showing in exponent form.
			valueField.setText(BigDecimal.valueOf(value).divide(BigDecimal.valueOf(factor), 4, RoundingMode.HALF_UP)
					.stripTrailingZeros()
					.toPlainString());
		}
	}

	/**
	 * Takes the typed number; text that is not a number brings back the current value.
	 */
	private void commitField() {
		try {
			// A comma is taken as a decimal point. With factor 10, "1,5" becomes 15 units. Empty
			// text throws and brings back the shown value.
			BigDecimal typed = new BigDecimal(valueField.getText().trim().replace(',', '.'));
			setValue(typed.multiply(BigDecimal.valueOf(factor)).setScale(0, RoundingMode.HALF_UP).intValue());
		} catch (NumberFormatException e) {
			showValue();
		}
	}
}
