package app.core.objects;

import app.core.themes.AppThemeManager;

import java.util.ArrayList;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

/**
 * A row of buttons of which one is marked as selected. A click marks the clicked button and
 * reports it to the listener; switchToIndex only changes the mark.
 */
public class MultiButtonBox extends HBox {

	/**
	 * Receives the index of the clicked button and the button itself.
	 */
	public interface OnButtonSelectedListener {
		void onSelected(int selectedIndex, Button button);
	}

	private final ArrayList<Button> buttons = new ArrayList<>();
	private OnButtonSelectedListener listener;
	/**
	 * -1 means no button is marked until a click or switchToIndex.
	 */
	private int selectedIndex = -1;

	public MultiButtonBox(int spacing) {
		super(spacing);
	}

	/**
	 * Adds a button at the end of the row.
	 */
	public void addButton(Button button) {
		// The index is fixed when the button is added. No button is ever removed here, so it stays
		// the button's position in the row.
		final int index = buttons.size();
		buttons.add(button);
		button.setOnAction(event -> {
			// The mark is set before the listener runs, so the listener already sees the new
			// selection.
			switchToIndex(index);
			if (listener != null) {
				listener.onSelected(index, button);
			}
		});
		getChildren().add(button);
		updateButtonStyles();
	}

	public void setListener(OnButtonSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Marks the button at the index as selected without notifying the listener. An index outside
	 * the row clears the mark.
	 */
	public void switchToIndex(int index) {
		selectedIndex = index;
		updateButtonStyles();
	}

	private void updateButtonStyles() {
		// The theme colors are read on each call, so a theme change shows only after the next add
		// or switch.
		String normal = AppThemeManager.get().getCurrentTheme().getPanelControlColor();
		String selected = AppThemeManager.get().getCurrentTheme().getAccentColor();
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).setStyle("-fx-background-color: " + (i == selectedIndex ? selected : normal) + ";"
					+ "-fx-background-radius: 4;-fx-text-fill: #ffffff;-fx-padding: 4 4 4 4;");
		}
	}
}
