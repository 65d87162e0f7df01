/*
 * Loads the unedited icon from disk once, then keeps an ordered list of edits as the state shared
 * by every handler. Adding a type, releasing a slider, picking a colour or removing a row changes
 * that list and re-renders the preview from a fresh copy of the original, with each edit applied
 * in list order. Structural changes (add, remove, load) also rebuild the rows, whose handlers hold
 * the very model objects in the list. Apply passes the list and preview background to an owning
 * visuals editor and, for a button with a loaded icon, rewrites its altered icon file.
 */
package app.upgrades.stages;

import app.categories.visuals.AddChangeButtonVisualsStage;
import app.core.api.Api;
import app.core.logging.Logger;
import app.core.objects.TouchObject;
import app.frames.Messages;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.ImageUtils;
import app.utils.ProcessingListener;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The icon editor: a preview of an icon and a list of edits (brightness, contrast, saturation,
 * hue, colour) applied in order. Applying hands the edits to the visuals editor that opened it,
 * or, for a button, writes the edited icon as its ia_ image.
 */
public class IconEditStage extends Stage {

	private static final String TAG = "Icon Editor";
	/**
	 * The preview fits inside 256 by 256 with its ratio kept; the pane is 20 larger, leaving about
	 * 10 pixels around it.
	 */
	private static final int PREVIEW_SIZE = 256;

	private final String imagePath;
	private final Stage owner;
	private final TouchObject touchObject;
	private final ProcessingListener listener;

	/**
	 * Order matters: colorize followed by brightness gives a lighter flat colour, while brightness
	 * followed by colorize loses the brightening entirely.
	 */
	private final ArrayList<ImageAdjustmentModel> adjustments = new ArrayList<ImageAdjustmentModel>();
	private Image original;
	private final ImageView preview = new ImageView();
	private final StackPane previewPane = new StackPane();
	private final VBox adjustmentRows = new VBox(8);
	/**
	 * Only the backdrop behind the preview; it is never drawn into the edited pixels, but it is
	 * handed to the visuals editor on apply.
	 */
	private final ColorPicker backgroundPicker = new ColorPicker(Color.web("#333333"));

	/**
	 * @param imagePath   the unedited icon file
	 * @param owner       the window that opened the editor; a visuals editor gets the result
	 * @param touchObject the button whose ia_ image is written, or null
	 * @param listener    told when the ia_ image has been written, may be null
	 */
	public IconEditStage(String imagePath, Stage owner, TouchObject touchObject, ProcessingListener listener) {
		this.imagePath = imagePath;
		this.owner = owner;
		this.touchObject = touchObject;
		this.listener = listener;

		setTitle(Messages.getString("IconEditStage.title"));
		initModality(Modality.WINDOW_MODAL);

		try {
			original = new Image(new File(imagePath).toURI().toString());
			// JavaFX reports an undecodable file through isError rather than by throwing, so both
			// paths end with a null original.
			if (original.isError()) {
				original = null;
			}
		} catch (Exception e) {
			original = null;
		}
		// A null original is tolerated: the preview stays empty and applyAndClose skips writing
		// the file.
		if (original == null) {
			Logger.get().logError(TAG, "Could not open the icon " + imagePath);
		}

		setScene(new Scene(createContent(), 640, 420));
		// The list is still empty here, so the first preview is the plain icon until
		// setIconAdjustments is called.
		refreshPreview();
	}

	/**
	 * Starts the editor with copies of the given edits.
	 */
	public void setIconAdjustments(ArrayList<ImageAdjustmentModel> iconAdjustments) {
		adjustments.clear();
		if (iconAdjustments != null) {
			for (ImageAdjustmentModel adjustment : iconAdjustments) {
				// A JSON round trip gives independent copies, so slider moves do not touch the
				// caller's models; colours are rounded to 8 bits per channel, and entries fromJson
				// rejects are dropped.
				ImageAdjustmentModel copy = ImageAdjustmentModel.fromJson(adjustment.toJson());
				if (copy != null) {
					adjustments.add(copy);
				}
			}
		}
		rebuildRows();
		refreshPreview();
	}

	private BorderPane createContent() {
		BorderPane root = new BorderPane();
		root.setPadding(new Insets(10));

		preview.setPreserveRatio(true);
		preview.setFitWidth(PREVIEW_SIZE);
		preview.setFitHeight(PREVIEW_SIZE);
		previewPane.getChildren().add(preview);
		previewPane.setPrefSize(PREVIEW_SIZE + 20, PREVIEW_SIZE + 20);
		updatePreviewBackground();
		root.setLeft(previewPane);

		ComboBox<String> addChooser = new ComboBox<String>();
		addChooser.setPromptText(Messages.getString("IconEditStage.add_adjustment"));
		// Items are added for types 1 to 5 in order, so list index i maps to type 1 + i; for
		// example index 2 is saturation (3).
		for (int type = ImageAdjustmentModel.TYPE_BRIGHTNESS; type <= ImageAdjustmentModel.TYPE_COLORIZE; type++) {
			addChooser.getItems().add(getTypeName(type));
		}
		addChooser.setOnAction(event -> {
			int index = addChooser.getSelectionModel().getSelectedIndex();
			if (index >= 0) {
				adjustments.add(new ImageAdjustmentModel(ImageAdjustmentModel.TYPE_BRIGHTNESS + index));
				rebuildRows();
				refreshPreview();
				// Clearing the selection afterwards lets the same type be picked again to add a
				// second edit of that type.
				javafx.application.Platform.runLater(() -> addChooser.getSelectionModel().clearSelection());
			}
		});

		ScrollPane rowsScroll = new ScrollPane(adjustmentRows);
		rowsScroll.setFitToWidth(true);
		VBox right = new VBox(10, addChooser, rowsScroll);
		right.setPadding(new Insets(0, 0, 0, 10));
		root.setCenter(right);

		backgroundPicker.setOnAction(event -> updatePreviewBackground());
		Label backgroundLabel = new Label(Messages.getString("IconEditStage.preview_background"));
		Button cancel = new Button(Messages.getString("IconEditStage.cancel"));
		cancel.setOnAction(event -> close());
		Button apply = new Button(Messages.getString("IconEditStage.apply"));
		apply.setDefaultButton(true);
		apply.setOnAction(event -> applyAndClose());
		HBox bottom = new HBox(10, backgroundLabel, backgroundPicker, cancel, apply);
		bottom.setAlignment(Pos.CENTER_RIGHT);
		bottom.setPadding(new Insets(10, 0, 0, 0));
		root.setBottom(bottom);

		return root;
	}

	private void rebuildRows() {
		// Rows are rebuilt from scratch, so each handler captures the adjustment object of its own
		// row.
		adjustmentRows.getChildren().clear();
		for (ImageAdjustmentModel adjustment : adjustments) {
			Label name = new Label(getTypeName(adjustment.getType()));
			name.setMinWidth(90);
			HBox row = new HBox(8);
			row.setAlignment(Pos.CENTER_LEFT);
			row.getChildren().add(name);

			if (adjustment.getType() == ImageAdjustmentModel.TYPE_COLORIZE) {
				ColorPicker picker = new ColorPicker(adjustment.getColor());
				picker.setOnAction(event -> {
					adjustment.setColor(picker.getValue());
					refreshPreview();
				});
				row.getChildren().add(picker);
			} else {
				Slider slider = new Slider(-1, 1, adjustment.getValue());
				slider.setPrefWidth(160);
				// While the thumb is dragged, value changes are ignored by the next listener, and
				// the pixels are recomputed once on release.
				slider.valueChangingProperty().addListener((observable, wasChanging, isChanging) -> {
					if (!isChanging) {
						adjustment.setValue(slider.getValue());
						refreshPreview();
					}
				});
				// Covers clicks and keys, which change the value without a drag in progress.
				slider.valueProperty().addListener((observable, oldValue, newValue) -> {
					if (!slider.isValueChanging()) {
						adjustment.setValue(newValue.doubleValue());
						refreshPreview();
					}
				});
				row.getChildren().add(slider);
			}

			Button remove = new Button(Messages.getString("Button.Remove"));
			remove.setOnAction(event -> {
				// ImageAdjustmentModel does not override equals, so this removes exactly this
				// row's object even when another edit has the same values.
				adjustments.remove(adjustment);
				rebuildRows();
				refreshPreview();
			});
			row.getChildren().add(remove);
			adjustmentRows.getChildren().add(row);
		}
	}

	private void refreshPreview() {
		if (original == null) {
			preview.setImage(null);
			return;
		}
		// Each render restarts from the original; applying to the previous preview would stack
		// every edit again.
		WritableImage out = ImageUtils.imageCopyToWritableImage(original);
		for (ImageAdjustmentModel adjustment : adjustments) {
			adjustment.apply(out, original);
		}
		preview.setImage(out);
	}

	private void updatePreviewBackground() {
		previewPane.setBackground(new Background(new BackgroundFill(backgroundPicker.getValue(), null, null)));
	}

	private void applyAndClose() {
		// The visuals editor receives the live list itself, not a copy.
		if (owner instanceof AddChangeButtonVisualsStage) {
			((AddChangeButtonVisualsStage) owner).setImageAdjustmentInfo(backgroundPicker.getValue(), adjustments);
		}
		if (touchObject != null && original != null) {
			// The edits are re-applied to the file at imagePath and written to the altered icon
			// path derived from the button's image name.
			ImageUtils.reApplyIconAdjustmentsToUpdateImageFile(listener, imagePath, Api.getAlteredIconPath(touchObject.getImageName()), adjustments);
		}
		close();
	}

	private static String getTypeName(int type) {
		switch (type) {
		case ImageAdjustmentModel.TYPE_BRIGHTNESS:
			return Messages.getString("IconEditStage.brightness");
		case ImageAdjustmentModel.TYPE_CONTRAST:
			return Messages.getString("IconEditStage.contrast");
		case ImageAdjustmentModel.TYPE_SATURATION:
			return Messages.getString("IconEditStage.saturation");
		case ImageAdjustmentModel.TYPE_HUE:
			return Messages.getString("IconEditStage.hue");
		// Also reached by TYPE_COLORIZE (5) and by any unknown type.
		default:
			return Messages.getString("IconEditStage.color");
		}
	}
}
