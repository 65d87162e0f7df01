package app.mainscreen;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Base of the views in the main window's tabs: the centre views and the info panels beside
 * them. The main window calls the key hooks on the centre view of the open tab and cleanup()
 * when the tab is closed; the hooks do nothing unless a view overrides them.
 */
public class BaseMainScreenView extends VBox {

	/** The panel telling the user the free version is in use; null while it is not shown. */
	protected VBox freeVersionContainer;

	public BaseMainScreenView() {
		super();
	}

	/**
	 * Releases what the view holds. Views that override it call super.cleanup().
	 */
	public void cleanup() {
		// This only drops the reference. The panel stays among the children unless a subclass
		// removes them, as BaseInfoView does.
		freeVersionContainer = null;
	}

	/**
	 * Redraws the view after a change of the window or the data.
	 */
	public void updateVisuals() {
	}

	/** Ctrl+A (Cmd+A on macOS). */
	public void handleSelectAll() {
	}

	/** Ctrl+C (Cmd+C on macOS). */
	public void handleCopy() {
	}

	/** Ctrl+V (Cmd+V on macOS). */
	public void handlePaste() {
	}

	/** The Escape key. */
	public void handleKeyEscape() {
	}

	/** The Delete or Backspace key. */
	public void handleKeyDelete() {
	}

	/**
	 * Shows or hides the free version panel.
	 */
	public void toggleFreePanel(boolean show) {
		// Same as addWarningPanel, so showing twice still gives only one panel.
		addWarningPanel(show);
	}

	/**
	 * Adds the free version panel at the end of the view, or removes it.
	 *
	 * @param show true to add it, false to remove it
	 */
	public void addWarningPanel(boolean show) {
		if (show) {
			// The panel is already shown. Returning keeps a second one from being appended.
			if (freeVersionContainer != null) {
				return;
			}
			freeVersionContainer = new VBox();
			freeVersionContainer.getStyleClass().add("panel");
			Label text = new Label(Messages.getString("BaseMainScreenView.free_version_info"));
			text.setWrapText(true);
			text.setStyle("-fx-text-fill: white;");
			text.setMaxWidth(180);
			VBox.setMargin(text, new Insets(10, 15, 10, 15));
			freeVersionContainer.getChildren().add(text);
			VBox.setMargin(freeVersionContainer, new Insets(16, 0, 0, 0));
			// Appended last, so the panel sits below whatever the view already holds.
			getChildren().add(freeVersionContainer);
		} else if (freeVersionContainer != null) {
			getChildren().remove(freeVersionContainer);
			// Cleared so that a later show builds a fresh panel.
			freeVersionContainer = null;
		}
	}
}
