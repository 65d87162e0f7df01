package app.core.views;

import app.core.themes.AppThemeManager;
import app.utils.JavaFXUtils;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * An on/off switch. A click toggles it and tells the listener; setState only changes what it
 * shows.
 */
public class Switch extends StackPane {

	/**
	 * Called after a click with the new state.
	 */
	public interface OnSwitchListener {
		void onSwitched(boolean isOn);
	}

	private static final int WIDTH = 40;
	private static final int HEIGHT = 20;

	private final Region knob = new Region();
	private boolean state = false;
	private OnSwitchListener listener;

	public Switch() {
		JavaFXUtils.setControlSize(this, WIDTH, HEIGHT);
		// 20 - 4 = 16 pixels, leaving the 2 pixel padding on each side of the knob.
		JavaFXUtils.setControlSize(knob, HEIGHT - 4, HEIGHT - 4);
		knob.setStyle("-fx-background-color: #ffffff;-fx-background-radius: " + HEIGHT + ";");
		getChildren().add(knob);
		setCursor(Cursor.HAND);
		// setState runs first, so the listener gets the new state; setState alone never calls the
		// listener.
		setOnMouseClicked(event -> {
			setState(!state);
			if (listener != null) {
				listener.onSwitched(state);
			}
		});
		updateLook();
	}

	public void setListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	public boolean getState() {
		return state;
	}

	/**
	 * Changes the state without telling the listener.
	 */
	public void setState(boolean state) {
		this.state = state;
		updateLook();
	}

	private void updateLook() {
		// The accent colour is read on every update, so a theme change shows at the next state
		// change.
		String color = state ? AppThemeManager.get().getCurrentTheme().getAccentColor() : "#555555";
		setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + HEIGHT + ";-fx-padding: 2;");
		StackPane.setAlignment(knob, state ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
	}
}
