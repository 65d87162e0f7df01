package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

import app.core.api.Api;

class ImageUtilsTest {

	@Test
	void anIconGivenAsBase64IsWrittenAsAReadableImageOfItsType() throws Exception {
		new File(Api.getIconsDir()).mkdirs();
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 2, 0xFF8800);
		for (String type : new String[] { "png", "gif", "jpeg" }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(image, type, bytes);
			String extension = type.equals("jpeg") ? ".jpg" : "." + type;

			String name = ImageUtils.createUniqueIconFromBase64(Base64.getEncoder().encodeToString(bytes.toByteArray()), extension);

			File icon = new File(Api.getIconsDir(), name);
			try (ImageInputStream in = ImageIO.createImageInputStream(icon)) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				assertEquals(type, readers.hasNext() ? readers.next().getFormatName().toLowerCase() : "unreadable", name);
			}
			assertEquals(8, ImageIO.read(icon).getWidth(), name);
		}
	}
}
