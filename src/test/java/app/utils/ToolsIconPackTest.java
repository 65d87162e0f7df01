package app.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import app.core.api.Api;

class ToolsIconPackTest {

	@Test
	void aPackFileWithoutImagesOrNotAZipImportsNothing() throws Exception {
		File noImages = new File("target", "no-images.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noImages))) {
			zip.putNextEntry(new ZipEntry("notes.txt"));
			zip.write("text".getBytes());
		}
		File notAZip = new File("target", "broken.zip");
		try (FileOutputStream out = new FileOutputStream(notAZip)) {
			out.write("plain text".getBytes());
		}

		assertNull(Tools.importIconPack(noImages));
		assertNull(Tools.importIconPack(notAZip));
		assertFalse(new File(Api.getIconPacksDir(), "no-images").exists());
	}
}
