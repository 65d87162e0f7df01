package app.core.views;

import javafx.scene.control.ContextMenu;
import javafx.scene.layout.Region;
import javafx.stage.WindowEvent;

/**
 * A context menu that is never taller than its maximum height (setMaxHeight); longer menus
 * scroll.
 */
public class MaxSizedContextMenu extends ContextMenu {

	public MaxSizedContextMenu() {
		super();
		// The skin and its content can be made late or replaced, so the limit is applied again on
		// each change and showing.
		skinProperty().addListener((observable, oldSkin, newSkin) -> applyMaxHeight());
		addEventHandler(WindowEvent.WINDOW_SHOWING, event -> applyMaxHeight());
		addEventHandler(WindowEvent.WINDOW_SHOWN, event -> applyMaxHeight());
	}

	/**
	 * The maximum height of the menu applies to the menu's content, which scrolls when its items
	 * need more room.
	 */
	private void applyMaxHeight() {
		// The maximum height is negative until set, so only a set positive limit is applied.
		if (getMaxHeight() > 0 && getSkin() != null && getSkin().getNode() instanceof Region content) {
			content.setMaxHeight(getMaxHeight());
		}
	}
}
