/*
 * Static helpers for icon images kept in the API's icons directory, where an edited copy of an
 * icon lives beside it under the same name prefixed with "ia_". Base64 data becomes a new icon
 * file named after the current time, and an icon and its edited copy can be copied together under
 * a fresh shared name. The export and send helpers prefer the edited copy, and an edited copy can
 * be rebuilt by applying adjustment models to a pixel copy of the base image. A context menu lets
 * the user pick an image from disk or an icon pack and hands the result to a listener.
 */
package app.utils;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.mainscreen.MainStage;
import app.upgrades.model.adjustments.ImageAdjustmentModel;

import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ImageUtils {

    /**
     * Matching is a case-insensitive substring test, with ".jpg" checked before ".gif":
     * "Photo.JPG" gives ".jpg", while "a.jpeg" or "a.bmp" fall back to ".png".
     */
    public static String getExtensionFromFileName(String filename) {
        // Default to png
        String extension = ".png";
        if (filename.toLowerCase().contains(".jpg")) extension = ".jpg";
        else if (filename.toLowerCase().contains(".gif")) extension = ".gif";

        return extension;
    }

    /**
     * Writes the decoded data to a new file and returns its name, even when writing failed or the
     * extension matched none of the branches, in which case no file is written.
     */
    public static String createUniqueIconFromBase64(String base64Data, String extension) {
        // short pause so the timestamp based file name stays unique
        Tools.sleep(10);

        // The name is the current millisecond count plus the extension, so a count of 1234 with
        // ".gif" gives "1234.gif"; the pause above keeps back-to-back calls on one thread from
        // landing on the same millisecond.
        String filename_new = String.valueOf(new Date().getTime()) + extension;
        File newImageFile = new File(Api.getIconsDir() + File.separator + filename_new);

        try {
            byte[] imageBytes = Base64.getDecoder().decode(base64Data.getBytes());

            InputStream in = new ByteArrayInputStream(imageBytes);

            // GIF bytes are streamed unchanged, and PNG and JPEG bytes are written directly, so no
            // branch re-encodes the image.
            if (extension.equalsIgnoreCase(".gif")) {
                FileUtils.copyInputStreamToFile(in, newImageFile);
                System.out.println("Create image (gif) from base64 data: " + filename_new);
            } else if (extension.equalsIgnoreCase(".png")) {
                byte[] png = Base64.getDecoder().decode(base64Data.getBytes());
                FileUtils.writeByteArrayToFile(newImageFile, png);
                png = new byte[0];
                System.out.println("Create image (png) from base64 data: " + filename_new);
            } else if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg")) {
                FileUtils.writeByteArrayToFile(newImageFile, imageBytes);
                System.out.println("Create image (jpg) from base64 data: " + filename_new);
            }

            imageBytes = new byte[0];

        } catch (IOException e) {
            System.err.println("Could not create image...");
        }

        return filename_new;
    }

    /**
     * Copies pixel by pixel through the readers and writers, with width and height truncated to
     * whole pixels, so the result is independent of the source image.
     */
    public static Image copyImage(WritableImage img) {
        int w = (int) img.getWidth();
        int h = (int) img.getHeight();
        WritableImage out = new WritableImage(w, h);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                out.getPixelWriter().setColor(x, y, img.getPixelReader().getColor(x, y));
            }
        }

        return out;
    }

    /**
     * Same pixel copy as above but from any readable Image, returning a WritableImage that
     * adjustments can draw into.
     */
    public static WritableImage imageCopyToWritableImage(Image image) {
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        WritableImage out = new WritableImage(w, h);

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                out.getPixelWriter().setColor(x, y, image.getPixelReader().getColor(x, y));
            }
        }

        return out;
    }

    public static String recreateEditableImage(String iconname) {
        // Copies the icon and its edited version (if present) to a new unique name
        String alteredImageName = "ia_" + iconname;

        // required for thumbnailator
        String currentImagePath = Api.getIconsDir() + File.separator + iconname;
        String currentImagePathAltered = Api.getIconsDir() + File.separator + alteredImageName;

        // base for copying and resizing
        boolean resizeIcon = true;

        String extension = ".png";
        // Unlike getExtensionFromFileName, both tests run here, so ".gif" wins: "a.jpg.gif"
        // becomes ".gif" here but ".jpg" there.
        if (currentImagePath.toLowerCase().contains(".jpg")) extension = ".jpg";
        if (currentImagePath.toLowerCase().contains(".gif")) {
            extension = ".gif";
            // gif images are copied as they are, not resized
            resizeIcon = false;
        }
        // Both copies share this base name, so the new edited copy is again found as "ia_" plus
        // the returned name.
        String newIconBaseName = String.valueOf(new Date().getTime()) + extension;

        File normalIcon = new File(currentImagePath);
        File alteredIcon = new File(currentImagePathAltered);

        boolean success = true;
        // If neither source file exists, nothing is written, yet the new name is still returned;
        // a failed resize or copy returns an empty string.
        if (normalIcon.exists()) {
            String destinationPath = Api.getIconsDir() + File.separator + newIconBaseName;

            try {
                // Thumbnailator scales the image to fit within 128 by 128, keeping its aspect
                // ratio, and writes it with an alpha channel.
                if (resizeIcon) Thumbnails.of(currentImagePath)
                        .size(128, 128)
                        .imageType(BufferedImage.TYPE_INT_ARGB)
                        .toFile(destinationPath);
                else Files.copy(normalIcon, new File(destinationPath));
            } catch (IOException error) {
                success = false;
            }
        }

        // The edited copy is attempted even if the plain copy failed; any failure yields an empty
        // result, though a file that was written stays on disk.
        if (alteredIcon.exists()) {
            String destinationPath = Api.getIconsDir() + File.separator + "ia_" + newIconBaseName;

            try {
                if (resizeIcon) Thumbnails.of(currentImagePathAltered)
                        .size(128, 128)
                        .imageType(BufferedImage.TYPE_INT_ARGB)
                        .toFile(destinationPath);
                else Files.copy(alteredIcon, new File(destinationPath));
            } catch (IOException error) {
                success = false;
            }
        }

        return success ? newIconBaseName : "";
    }

    /**
     * Returns the edited copy's path if it exists, otherwise the plain icon's path, otherwise an
     * empty string.
     */
    public static String getEditableImagePathForExport(String imageName) {
        String pathAlteredImage = Api.getIconsDir() + File.separator + "ia_" + imageName;
        if (new File(pathAlteredImage).exists()) {
            return pathAlteredImage;
        }
        String pathNormalImage = Api.getIconsDir() + File.separator + imageName;
        if (new File(pathNormalImage).exists()) {
            return pathNormalImage;
        }
        return "";
    }

    /**
     * Nothing is sent when the icon has no edited copy; otherwise the file travels base64-encoded
     * in a JSON object with the given coordinates, prefixed by "uiv2=".
     */
    public static void sendAlteredImage(int x, int y, String imageName) {
        String alteredImageName = "ia_" + imageName;
        String path = Api.getIconsDir() + File.separator + alteredImageName;
        File imageFile = new File(path);
        if (imageFile.exists()) {
            String base64Image = FileUtil.fileToBase64String(imageFile);
            JSONObject resultObject = new JSONObject();
            resultObject.put("COMMUNICATION_RESULT_IMAGE_NAME", alteredImageName);
            resultObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
            resultObject.put("x", x);
            resultObject.put("y", y);
            StateStore.getInstance().getConnectionHandler().sendImage("uiv2=" + resultObject.toString());
        }
    }

    /**
     * The menu opens at the current mouse position in screen coordinates, and both entries report
     * their outcome only through the listener, which may be null.
     */
    public static void showImagePickerMenu(StringResultListener listener, Stage parentStage) {
        final ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

        // From File
        final MenuItem menuItemFromFile = new MenuItem();
        menuItemFromFile.setText(Messages.getString("TouchObjectFrame.MenuItem_from_file"));
        menuItemFromFile.setOnAction(event -> {
            // The remembered folder is used as the start directory only if it still exists, so a
            // deleted folder falls back to the chooser's default.
            String lastPath = Pref.get().getLastPathIcon();
            final FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png")
            );
            File lastpath = new File(lastPath);
            if (lastpath.exists()) fileChooser.setInitialDirectory(lastpath);

            // The dialog is owned by the main stage, not parentStage; a chosen file saves its
            // folder for next time and reports its absolute path, while cancelling reports an
            // empty string.
            File chosenFile = fileChooser.showOpenDialog(MainStage.ref);
            if (chosenFile != null) {
                Pref.get().setLastPathIcon(chosenFile.getParent());

                if (listener != null) {
                    listener.onResult(chosenFile.getAbsolutePath());
                }
            } else {
                if (listener != null) {
                    listener.onResult("");
                }
            }
        });
        menu.getItems().add(menuItemFromFile);

        // From Pack
        final MenuItem menuItemIconPack = new MenuItem();
        menuItemIconPack.setText(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack"));
        menuItemIconPack.setOnAction(event -> {
            // Whatever the icon pack stage returns is passed to the listener unchanged.
            SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(result -> {
                if (listener != null) {
                    listener.onResult(result);
                }
            });
            stage.showScreenAware();
        });
        menu.getItems().add(menuItemIconPack);
        menu.show(parentStage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
    }

    /**
     * Rebuilds the edited image from the untouched base file, so adjustments never stack on an
     * earlier result.
     */
    public static void reApplyIconAdjustmentsToUpdateImageFile(ProcessingListener listener, String baseImagePath, String alteredImagePath, ArrayList<ImageAdjustmentModel> iconAdjustments) {
        // Prepare Data
        Image image = new Image(new File(baseImagePath).toURI().toString());
        WritableImage out = ImageUtils.imageCopyToWritableImage(image);

        // Apply our changes to the image
        for (ImageAdjustmentModel adjustment : iconAdjustments) {
            // Adjustments run in list order, each drawing into the shared copy while also
            // receiving the original image.
            adjustment.apply(out, image);
        }

        // we need to do the snapshot on the FX Thread
        // The node snapshot must run on the FX thread, so saving and the finished callback happen
        // later on that thread. The listener is called even when saving fails.
        Platform.runLater(() -> {
            // Snapshot the result with a transparent background
            ImageView ivPreview = new ImageView();
            ivPreview.setImage(out);
            SnapshotParameters snapshotParams = new SnapshotParameters();
            // A transparent fill keeps the alpha channel, so areas left transparent by the
            // adjustments are not filled with a background colour.
            snapshotParams.setFill(Color.web("transparent"));
            Image imagePreview = ivPreview.snapshot(snapshotParams, null);

            // Save the snapshot as png
            try {
                // Always encoded as PNG, whatever extension alteredImagePath carries.
                ImageIO.write(SwingFXUtils.fromFXImage(imagePreview, null), "png", new File(alteredImagePath));
            } catch (IOException e) {
                Logger.get().logError("Icon Editor", "Could not save the edits on the image. Please restart Touch Portal fully and try again.");
            }

            if (listener != null) listener.onFinished();
        });
    }

    /**
     * Converts the FX image through AWT and writes it with ImageIO in the given format; an
     * IOException is only printed, so the caller gets no sign of failure.
     */
    public static void imageToFile(Image img, File file, String format) {
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(img, null), format, file);
        } catch (IOException e) {
            System.err.println("imageToFile failed: " + e.getMessage());
        }
    }

}
