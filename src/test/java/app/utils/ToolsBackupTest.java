package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.api.Api;
import app.core.utilities.Pref;

class ToolsBackupTest {

	@Test
	void backupZipHoldsTheDataFiles(@TempDir Path dir) throws Exception {
		Pref.get().setString("backupTest", "kept");
		Path page = Path.of(Api.getPagesDir(), "backup_test.tml");
		Files.createDirectories(page.getParent());
		Files.writeString(page, "page content");
		File zip = dir.resolve("backup.zip").toFile();

		assertTrue(Tools.writeBackup(zip));

		try (ZipFile file = new ZipFile(zip)) {
			assertEquals("page content", new String(file.getInputStream(file.getEntry("TPData/pages/backup_test.tml")).readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(new String(file.getInputStream(file.getEntry("TPData/settings.properties")).readAllBytes(), StandardCharsets.UTF_8).contains("backupTest=kept"));
		}
	}

	@Test
	void backupInsideTheDataFolderLeavesItselfOutAndAnUnwritablePlaceFails(@TempDir Path dir) throws Exception {
		File inside = new File(Api.getBaseDataDir(), "backup_inside_test.zip");
		assertTrue(Tools.writeBackup(inside));
		try (ZipFile file = new ZipFile(inside)) {
			assertNull(file.getEntry("TPData/backup_inside_test.zip"));
		} finally {
			inside.delete();
		}

		assertFalse(Tools.writeBackup(dir.resolve("missing").resolve("backup.zip").toFile()));
	}
}
