package app.utils;

import app.core.logging.Logger;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

/**
 * Loads the images that ship with the program, from /images/ on the classpath, and keeps each
 * once. A missing image gives a blank (transparent) image, so callers never get null.
 */
public class ImagePool {

	private static final String IMAGE_FOLDER = "/images/";

	private static ImagePool instance;

	private final Map<String, Image> images = new ConcurrentHashMap<>();

	private ImagePool() {
	}

	public static synchronized ImagePool get() {
		if (instance == null) {
			instance = new ImagePool();
		}
		return instance;
	}

	/**
	 * @param name the file name, e.g. "ic_message.png"
	 * @return the image in its own size
	 */
	public Image getImage(String name) {
		// Width and height 0 keep the image's own size.
		return images.computeIfAbsent(name, key -> load(name, 0, 0));
	}

	/**
	 * @param name the file name, e.g. "ic_message.png"
	 * @return the image scaled to fit the width and height, keeping its proportions
	 */
	public Image getImage(String name, int width, int height) {
		// Each size is cached under its own key, e.g. "ic_message.png|32x32".
		return images.computeIfAbsent(name + "|" + width + "x" + height, key -> load(name, width, height));
	}

	private Image load(String name, int width, int height) {
		// A name starting with "/" is taken as a full classpath path.
		String path = name.startsWith("/") ? name : IMAGE_FOLDER + name;
		try (InputStream in = ImagePool.class.getResourceAsStream(path)) {
			if (in != null) {
				Image image = new Image(in, width, height, true, true);
				if (!image.isError()) {
					return image;
				}
			}
		} catch (Exception e) {
			// falls through to the blank image
		}
		// The blank result is cached too, so a missing image is logged once per key.
		Logger.get().logError("Images", "Image not found: " + path);
		// At least 1x1, as a WritableImage needs a positive size; getImage(name) gives 1x1.
		return new WritableImage(Math.max(1, width), Math.max(1, height));
	}
}
