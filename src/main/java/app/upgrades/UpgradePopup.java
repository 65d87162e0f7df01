package app.upgrades;

import app.core.api.Api;
import app.core.logging.Logger;
import app.frames.Messages;
import app.utils.Tools;

import java.io.InputStream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Tells the user that a feature needs an upgrade bought in the mobile app.
 */
public class UpgradePopup {

	/** The upgrade is bought (or has been): the caller may go on. */
	public static final int RESULT_CONTINUE = 1;
	/** The upgrade is not available: the popup was shown instead. */
	private static final int RESULT_NOT_AVAILABLE = 0;

	/**
	 * Log tag used when the popup cannot be scheduled.
	 */
	private static final String TAG = "Upgrades";

	/**
	 * Returns RESULT_CONTINUE without showing anything when the upgrade of the info is active on the
	 * connected phone or has been used before. Otherwise shows the popup and returns another result.
	 * On the JavaFX thread with waitForClose set, this returns after the user closed the popup;
	 * from any other thread the popup is shown later on the JavaFX thread and this returns at once.
	 *
	 * @param style        popup style, 2 in every current use
	 * @param info         what to show
	 * @param waitForClose wait until the popup is closed (JavaFX thread only)
	 * @param modal        block the other windows while the popup is open
	 */
	public static int showWarning(int style, UpgradeWarningInfo info, boolean waitForClose, boolean modal) {
		// Null info shows nothing and reports the feature as not available.
		if (info == null) {
			return RESULT_NOT_AVAILABLE;
		}
		// Checked before anything is built, so an unlocked upgrade never shows a popup.
		if (isUnlocked(info.getUpgradeId())) {
			return RESULT_CONTINUE;
		}

		// An Alert must be created and shown on the JavaFX thread. From other threads it is built
		// inside runLater.
		if (Platform.isFxApplicationThread()) {
			Alert alert = createAlert(info, modal);
			if (waitForClose) {
				// showAndWait blocks until the popup is closed and is only allowed on the JavaFX
				// thread.
				alert.showAndWait();
			} else {
				alert.show();
			}
		} else {
			try {
				// The caller has already received its result by the time this runs.
				Platform.runLater(() -> createAlert(info, modal).show());
			} catch (IllegalStateException e) {
				Logger.get().logError(TAG, "Could not show the upgrade information: " + info.getTitle());
			}
		}
		// The result does not say whether the popup was actually shown.
		return RESULT_NOT_AVAILABLE;
	}

	private static boolean isUnlocked(int upgradeId) {
		// Without a connected device this always reports the upgrade as locked.
		if (Api.deviceConnected == null) {
			return false;
		}
		UpgradePurchaseInfo purchaseInfo = Api.deviceConnected.getUpgradeState(upgradeId);
		// hasBeenUsed is also true while the upgrade is active. Either one unlocks the feature.
		return purchaseInfo != null && (purchaseInfo.hasBeenUsed() || purchaseInfo.isActive());
	}

	private static Alert createAlert(UpgradeWarningInfo info, boolean modal) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		// Modality must be set before the alert is first shown, or JavaFX throws.
		alert.initModality(modal ? Modality.APPLICATION_MODAL : Modality.NONE);
		alert.setTitle(Messages.getString("UpgradePopup.window_title"));
		alert.setHeaderText(info.getTitle());

		VBox content = new VBox(10);
		content.setPadding(new Insets(10));
		// Caps the width so the labels below wrap instead of widening the dialog.
		content.setMaxWidth(420);

		Image image = loadImage(info.getImageResource());
		if (image != null) {
			ImageView imageView = new ImageView(image);
			imageView.setPreserveRatio(true);
			// 400 fits the 420 maximum minus 10 padding on each side.
			imageView.setFitWidth(400);
			content.getChildren().add(imageView);
		}

		Label text = new Label(info.getText());
		text.setWrapText(true);
		content.getChildren().add(text);

		// A null or empty detailed message adds no label.
		if (info.getDetailedMessage() != null && !info.getDetailedMessage().isEmpty()) {
			Label detailed = new Label(info.getDetailedMessage());
			detailed.setWrapText(true);
			content.getChildren().add(detailed);
		}

		if (info.getMoreInfoUrl() != null && !info.getMoreInfoUrl().isEmpty()) {
			Hyperlink moreInfo = new Hyperlink(Messages.getString("UpgradePopup.more_info"));
			// The URL is read when the link is clicked.
			moreInfo.setOnAction(event -> Tools.openWebsite(info.getMoreInfoUrl()));
			content.getChildren().add(moreInfo);
		}

		alert.getDialogPane().setContent(content);
		return alert;
	}

	private static Image loadImage(String resource) {
		if (resource == null || resource.isEmpty()) {
			return null;
		}
		// The stream is always closed. A missing resource gives a null stream, and any read
		// failure leaves the popup without an image.
		try (InputStream stream = UpgradePopup.class.getResourceAsStream(resource)) {
			return stream == null ? null : new Image(stream);
		} catch (Exception e) {
			return null;
		}
	}
}
