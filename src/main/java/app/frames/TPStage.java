package app.frames;

import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Base of the undecorated windows of the program, such as action editors. Gives them a title
 * bar that moves the window when dragged.
 */
public class TPStage extends Stage {

	private double xOffset = 0;
	private double yOffset = 0;

	public TPStage() {
		super();
	}

	/**
	 * Lets the user move this window by dragging the given node, usually the title bar.
	 */
	public void setDraggable(BorderPane titleBar) {
		titleBar.setOnMousePressed(event -> {
			// The pointer's offset inside the window is kept while dragging. For example, a press
			// at 40,10 with the pointer later at 500,300 on screen puts the window at 460,290.
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});
		titleBar.setOnMouseDragged(event -> {
			setX(event.getScreenX() - xOffset);
			setY(event.getScreenY() - yOffset);
		});
	}
}
