package app.core.views;

import app.core.objects.TouchObject;
import app.utils.ColorUtil;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Draws a button the way the device shows it: background, icon and title, taken from a
 * TouchObject.
 */
public class TouchButton extends StackPane {

	private final ImageView icon = new ImageView();
	private final Label title = new Label();

	public TouchButton() {
		icon.setPreserveRatio(true);
		icon.setSmooth(true);
		title.setWrapText(true);
		title.setMouseTransparent(true);
		icon.setMouseTransparent(true);
		getChildren().addAll(icon, title);
	}

	/**
	 * Shows the visuals of the button.
	 *
	 * @param touchObject  the button to show
	 * @param width        the width to draw at
	 * @param height       the height to draw at
	 * @param x            the column of the button, or -1; a cell makes "x,y" the node's id
	 * @param y            the row of the button, or -1
	 * @param isPressed    draws the button darker, as while pressed
	 * @param scale        the size of the real button divided by the drawn size; text sizes are
	 *                     divided by it
	 * @param cellWidth    the width of one grid cell of the real button
	 * @param extraPadding room kept free inside the edge, in pixels
	 */
	public void setVisualsFrom(TouchObject touchObject, int width, int height, int x, int y, boolean isPressed,
			double scale, int cellWidth, int extraPadding) {
		// A null object leaves the view as it was.
		if (touchObject == null) {
			return;
		}
		// A zero or negative scale counts as 1, so the divisions below never divide by zero or
		// flip sign.
		if (scale <= 0) {
			scale = 1;
		}
		// The id is set only when both coordinates are given. Otherwise any earlier id stays.
		if (x >= 0 && y >= 0) {
			setId(x + "," + y);
		}

		// Min, pref and max are all pinned, so a long title or a large icon cannot resize the
		// button.
		setMinSize(width, height);
		setPrefSize(width, height);
		setMaxSize(width, height);
		// 4 pixels are always kept inside the edge, on top of the extra padding.
		setPadding(new Insets(extraPadding + 4));

		// At least 1, so icon and font sizes stay positive when a side is zero or negative.
		int smallestSide = Math.max(1, Math.min(width, height));
		// The corner radius follows the size of one cell, so wide buttons keep the same corners.
		int radius = touchObject.hasRoundedCorners() ? Math.max(4, (int) (cellWidth / 10.0 / scale)) : 0;

		// Background
		if (touchObject.isBackgroundTransparent()) {
			setStyle("-fx-background-color: transparent;");
		} else {
			String start = ColorUtil.getHexStringFromColor(touchObject.getBackgroundColor());
			String background = start;
			if (touchObject.getBackgroundEndColor() != null) {
				String end = ColorUtil.getHexStringFromColor(touchObject.getBackgroundEndColor());
				String direction;
				switch (touchObject.getBackgroundDirection()) {
					case 2:
						direction = "to right";
						break;
					case 3:
						direction = "to bottom right";
						break;
					default:
						direction = "to bottom";
						break;
				}
				background = "linear-gradient(" + direction + ", " + start + ", " + end + ")";
			}
			setStyle("-fx-background-color: " + background + ";-fx-background-radius: " + radius + ";");
		}
		// The view is reused, so the effect is cleared when not pressed. A brightness of -0.2
		// darkens the button.
		setEffect(isPressed ? new ColorAdjust(0, 0, -0.2, 0) : null);

		// Icon
		Image image = null;
		String imageName = touchObject.getImageName();
		if (imageName != null && !imageName.isEmpty()) {
			File file = new File(touchObject.getImagePath());
			// A missing file shows no icon. Setting a null image also clears the icon from an
			// earlier call.
			if (file.exists()) {
				image = new Image(file.toURI().toString());
			}
		}
		icon.setImage(image);
		if (touchObject.isIconStretched()) {
			icon.setFitWidth(width);
			icon.setFitHeight(height);
		} else {
			// An unstretched icon fits a square of 60% of the smaller side. For 100x80 that is
			// 48x48.
			icon.setFitWidth(smallestSide * 0.6);
			icon.setFitHeight(smallestSide * 0.6);
		}

		// Title
		title.setText(touchObject.getTitle());
		title.setTextFill(ColorUtil.convertAwtColorToJavaFXColor(touchObject.getTextColor()));
		// A text size of -1 means automatic, at 16% of the smaller side: 80 gives 12.8. Any other
		// size is divided by scale. The font is never below 1.
		double fontSize = touchObject.getTextSize() == -1 ? smallestSide * 0.16 : touchObject.getTextSize() / scale;
		String family = touchObject.getFontFamily();
		if (family == null || family.isEmpty() || family.equalsIgnoreCase("Default")) {
			title.setFont(Font.font(Math.max(1, fontSize)));
		} else {
			title.setFont(Font.font(family, Math.max(1, fontSize)));
		}
		title.setMaxWidth(width - 8);
		title.setEffect(touchObject.useTextShadow() ? new DropShadow(3, javafx.scene.paint.Color.BLACK) : null);

		Pos position;
		// A vertical position of 1 is top and 2 is centre; any other value puts the title at the
		// bottom. Alignment 4 is left, 6 is right, and anything else is centred.
		int vertical = touchObject.getTextPosition();
		switch (touchObject.getTextAlignment()) {
			case 4:
				title.setTextAlignment(TextAlignment.LEFT);
				position = vertical == 1 ? Pos.TOP_LEFT : vertical == 2 ? Pos.CENTER_LEFT : Pos.BOTTOM_LEFT;
				break;
			case 6:
				title.setTextAlignment(TextAlignment.RIGHT);
				position = vertical == 1 ? Pos.TOP_RIGHT : vertical == 2 ? Pos.CENTER_RIGHT : Pos.BOTTOM_RIGHT;
				break;
			default:
				title.setTextAlignment(TextAlignment.CENTER);
				position = vertical == 1 ? Pos.TOP_CENTER : vertical == 2 ? Pos.CENTER : Pos.BOTTOM_CENTER;
				break;
		}
		StackPane.setAlignment(title, position);
		// A vertical offset moves the title away from the edge it is placed at.
		double verticalOffset = touchObject.getTextOffset() / scale;
		// Only position 3 negates the offset, so a positive offset lifts the title off the bottom
		// edge.
		title.setTranslateY(vertical == 3 ? -verticalOffset : verticalOffset);
		title.setTranslateX(touchObject.getTextHorizontalOffset() / scale);

		// A graphics upgrade is drawn by the device only; the editor tells the user so.
	}
}
