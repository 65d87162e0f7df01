package app.core.utilities;

import app.core.logging.Logger;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Builds one tall image of a button's setup: a header with the button preview, then titles and
 * images one under the other. Must be used on the JavaFX thread.
 */
public class SnapShotBuilder {

	private static final String BACKGROUND = "#313131";

	private final VBox content = new VBox();
	private Pane header;

	public SnapShotBuilder() {
		content.setStyle("-fx-background-color: " + BACKGROUND + ";");
		// 10 pixels of background are left below the last item.
		content.setPadding(new Insets(0, 0, 10, 0));
	}

	/**
	 * Starts the image with the header image.
	 */
	public SnapShotBuilder addHeader(Image image) {
		header = new Pane(new ImageView(image));
		content.getChildren().add(header);
		return this;
	}

	/**
	 * Draws the button preview on the header, centred on the given point of the header.
	 */
	public void addButtonPreview(Image image, int centerX, int centerY) {
		ImageView preview = new ImageView(image);
		// Centring: a 100 pixel wide preview at centre x 150 starts at x 100.
		preview.relocate(centerX - image.getWidth() / 2, centerY - image.getHeight() / 2);
		// Without a header, a header holding an empty 1 by 1 image is made so the preview has a
		// pane to sit on.
		if (header == null) {
			addHeader(new WritableImage(1, 1));
		}
		header.getChildren().add(preview);
	}

	/**
	 * Adds an image across the full width.
	 *
	 * @param withSpace true adds 10 pixels of space below it
	 */
	public void addImage(Image image, boolean withSpace) {
		ImageView view = new ImageView(image);
		content.getChildren().add(view);
		if (withSpace) {
			addSpace(10);
		}
	}

	/**
	 * Adds an image indented by the given margins.
	 */
	public void addImage(WritableImage image, int leftMargin, int topMargin) {
		ImageView view = new ImageView(image);
		VBox.setMargin(view, new Insets(topMargin, 0, 0, leftMargin));
		content.getChildren().add(view);
	}

	public void addTitle(String title) {
		addText(title, 20, new Insets(16, 10, 8, 10));
	}

	public void addSubTitle(String subTitle) {
		addText(subTitle, 15, new Insets(8, 10, 4, 20));
	}

	public void addSpace(int height) {
		Region space = new Region();
		space.setMinHeight(height);
		space.setPrefHeight(height);
		content.getChildren().add(space);
	}

	private void addText(String text, int size, Insets margin) {
		Label label = new Label(text);
		label.setStyle("-fx-text-fill: #ffffff;-fx-font-size: " + size + "px;-fx-font-family: 'Oswald';");
		VBox.setMargin(label, margin);
		content.getChildren().add(label);
	}

	/**
	 * @return the finished image, or null when it could not be made (for example when it is too
	 *         large for memory)
	 */
	public WritableImage getSnapShotImage() {
		try {
			return renderPaneInMemory(content);
		} catch (Throwable e) {
			Logger.get().logError("Snapshot", "Could not create the snapshot image: " + e);
			return null;
		}
	}

	/**
	 * Lays out and draws a pane that is not shown in a window. A pane that already belongs to a
	 * scene is drawn where it is.
	 */
	public static WritableImage renderPaneInMemory(Pane pane) {
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.web(BACKGROUND));
		// A pane already in a scene or under a parent is drawn in place, so it is not pulled out
		// of its own layout.
		if (pane.getScene() != null || pane.getParent() != null) {
			pane.applyCss();
			pane.layout();
			return pane.snapshot(parameters, null);
		}
		Group root = new Group(pane);
		// The throwaway scene is needed for applyCss to style the pane; nothing keeps it
		// afterwards.
		new Scene(root);
		pane.applyCss();
		// autosize gives the pane its preferred size, since no window lays it out.
		pane.autosize();
		pane.layout();
		WritableImage image = pane.snapshot(parameters, null);
		// Detaches the pane from the temporary group so it can be added somewhere else later.
		root.getChildren().remove(pane);
		return image;
	}
}
