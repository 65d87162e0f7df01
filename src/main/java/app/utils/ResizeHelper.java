/*
 * Resizes an undecorated stage by mouse. Scene-level event filters set an edge cursor as the mouse
 * moves. A press on an edge records the starting screen point, size and position, each drag
 * applies the offset from that start, and the release ends the drag. The handler and its scene are
 * kept in the stage's properties, so a repeated call detaches the old filters first.
 */
package app.utils;

import app.core.logging.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets the user resize an undecorated window by dragging its edges and corners. While a drag
 * resizes the window, a public AtomicBoolean field isStagedResized on the stage (MainStage,
 * TouchButtonStage) is true, so buttons released at the end of the drag can ignore the click.
 */
public class ResizeHelper {

	/**
	 * Keys for the installed listener and the scene it was added to, because the stage may later
	 * hold another scene.
	 */
	private static final String HANDLER_KEY = "app.utils.ResizeHelper.handler";
	private static final String SCENE_KEY = "app.utils.ResizeHelper.scene";

	/** Width of the edge area, in pixels, where a drag resizes. */
	private static final int BORDER = 5;

	private ResizeHelper() {
	}

	/**
	 * Adds the resize handling to the stage's scene. Calling it again replaces the earlier
	 * handling, so handlers do not pile up.
	 */
	public static void addResizeListener(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
		Scene scene = stage.getScene();
		// Without a scene there is nothing to attach to, so this must be called after setScene.
		if (scene == null) {
			return;
		}
		removeResizeListener(stage);

		ResizeListener listener = new ResizeListener(stage, minWidth, minHeight, maxWidth, maxHeight);
		// Filters run before the scene's nodes see the events, so a press or drag on an edge can
		// be consumed before it reaches a control under it.
		scene.addEventFilter(MouseEvent.MOUSE_MOVED, listener);
		scene.addEventFilter(MouseEvent.MOUSE_PRESSED, listener);
		scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, listener);
		scene.addEventFilter(MouseEvent.MOUSE_RELEASED, listener);
		stage.getProperties().put(HANDLER_KEY, listener);
		stage.getProperties().put(SCENE_KEY, scene);
	}

	@SuppressWarnings("unchecked")
	private static void removeResizeListener(Stage stage) {
		Object handler = stage.getProperties().remove(HANDLER_KEY);
		Object scene = stage.getProperties().remove(SCENE_KEY);
		if (handler instanceof EventHandler && scene instanceof Scene) {
			EventHandler<MouseEvent> listener = (EventHandler<MouseEvent>)handler;
			Scene oldScene = (Scene)scene;
			oldScene.removeEventFilter(MouseEvent.MOUSE_MOVED, listener);
			oldScene.removeEventFilter(MouseEvent.MOUSE_PRESSED, listener);
			oldScene.removeEventFilter(MouseEvent.MOUSE_DRAGGED, listener);
			oldScene.removeEventFilter(MouseEvent.MOUSE_RELEASED, listener);
		}
	}

	/**
	 * Sets the stage's public isStagedResized flag, when it has one.
	 */
	private static void setResizing(Stage stage, boolean resizing) {
		try {
			// getField finds only public fields, inherited ones included. A stage without the
			// field ends in the NoSuchFieldException branch and is left alone.
			Field field = stage.getClass().getField("isStagedResized");
			Object flag = field.get(stage);
			if (flag instanceof AtomicBoolean) {
				((AtomicBoolean)flag).set(resizing);
			}
		} catch (NoSuchFieldException e) {
			// the stage has no flag
		} catch (Exception e) {
			Logger.get().logError("Resize", "Could not set the resize flag: " + e.getMessage());
		}
	}

	private static class ResizeListener implements EventHandler<MouseEvent> {

		private final Stage stage;
		private final double minWidth;
		private final double minHeight;
		private final double maxWidth;
		private final double maxHeight;

		private Cursor cursor = Cursor.DEFAULT;
		private boolean resizing = false;
		private double startX;
		private double startY;
		private double startWidth;
		private double startHeight;
		private double startStageX;
		private double startStageY;

		ResizeListener(Stage stage, double minWidth, double minHeight, double maxWidth, double maxHeight) {
			this.stage = stage;
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
		}

		@Override
		public void handle(MouseEvent event) {
			Scene scene = stage.getScene();
			if (scene == null) {
				return;
			}

			if (MouseEvent.MOUSE_MOVED.equals(event.getEventType())) {
				// A maximized stage always shows the default cursor, and the press branch also
				// refuses it, so it cannot be resized.
				Cursor newCursor = stage.isMaximized() ? Cursor.DEFAULT : cursorAt(event.getSceneX(), event.getSceneY(), scene.getWidth(), scene.getHeight());
				// Only touched on entering or leaving an edge, so other cursors (e.g. WAIT) stay.
				if (newCursor != cursor) {
					cursor = newCursor;
					scene.setCursor(cursor);
				}
			} else if (MouseEvent.MOUSE_PRESSED.equals(event.getEventType())) {
				// The cursor set by the last move tells which edge was pressed. A default cursor
				// means the press is off the edges and passes on.
				if (cursor != Cursor.DEFAULT && !stage.isMaximized()) {
					resizing = true;
					startX = event.getScreenX();
					startY = event.getScreenY();
					startWidth = stage.getWidth();
					startHeight = stage.getHeight();
					startStageX = stage.getX();
					startStageY = stage.getY();
					event.consume();
				}
			} else if (MouseEvent.MOUSE_DRAGGED.equals(event.getEventType())) {
				if (resizing) {
					setResizing(stage, true);
					// Screen coordinates are used because moving the stage, as the left and top
					// edges do, would shift scene coordinates under the pointer.
					resize(event.getScreenX() - startX, event.getScreenY() - startY);
					event.consume();
				}
			} else if (MouseEvent.MOUSE_RELEASED.equals(event.getEventType())) {
				if (resizing) {
					// The release is not consumed and still reaches the controls under the
					// pointer.
					resizing = false;
					scene.setCursor(Cursor.DEFAULT);
					cursor = Cursor.DEFAULT;
					// Lowered after the release has reached the buttons.
					Platform.runLater(() -> setResizing(stage, false));
				}
			}
		}

		private void resize(double deltaX, double deltaY) {
			// A corner cursor matches two of the four branches. For example, NE sets the width
			// here and the height in the north branch.
			if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
				stage.setWidth(clamp(startWidth + deltaX, minWidth, maxWidth));
			}
			if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE || cursor == Cursor.SW_RESIZE) {
				stage.setHeight(clamp(startHeight + deltaY, minHeight, maxHeight));
			}
			if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
				double width = clamp(startWidth - deltaX, minWidth, maxWidth);
				// For the left edge, the right edge stays put. With start x 100, width 800 and a
				// drag of -50, the width is 850 and x is 50. A drag of +300 with a minimum of 600
				// clamps the width to 600 and sets x to 300, so the stage still ends at 900.
				stage.setX(startStageX + startWidth - width);
				stage.setWidth(width);
			}
			if (cursor == Cursor.N_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.NE_RESIZE) {
				double height = clamp(startHeight - deltaY, minHeight, maxHeight);
				stage.setY(startStageY + startHeight - height);
				stage.setHeight(height);
			}
		}

		private static double clamp(double value, double min, double max) {
			return Math.max(min, Math.min(max, value));
		}

		private static Cursor cursorAt(double x, double y, double width, double height) {
			boolean left = x < BORDER;
			boolean right = x > width - BORDER;
			boolean top = y < BORDER;
			boolean bottom = y > height - BORDER;
			// Corners are tested before single edges. In an 800-wide scene, x 797 lies on the
			// right edge, and with y 2 it is the top-right corner.
			if (top && left) return Cursor.NW_RESIZE;
			if (top && right) return Cursor.NE_RESIZE;
			if (bottom && left) return Cursor.SW_RESIZE;
			if (bottom && right) return Cursor.SE_RESIZE;
			if (left) return Cursor.W_RESIZE;
			if (right) return Cursor.E_RESIZE;
			if (top) return Cursor.N_RESIZE;
			if (bottom) return Cursor.S_RESIZE;
			return Cursor.DEFAULT;
		}
	}
}
