/*
 * Builds a zip in target that holds one PNG under icons/ and one text file, then imports it as an
 * icon pack after the default packs have been created. It checks that only the image lands in the
 * pack folder, stored under its bare file name. It then builds the picker stage on the FX thread
 * and reads the pack names from the ListView on the left of its BorderPane. Both the imported
 * pack, named after the zip without .zip, and the default pack must be listed.
 */
package app.frames;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import app.core.api.Api;
import app.utils.Tools;
import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;

class SelectIconFromIconPackStageTest {

	@Test
	void theDefaultPackAndAnImportedPackAreListedInThePicker() throws Exception {
		File packFile = new File("target", "My Pack.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packFile))) {
			zip.putNextEntry(new ZipEntry("icons/star.png"));
			// The entry's bytes are copied from an icon bundled in the default pack, so the entry
			// holds a real image.
			zip.write(Tools.class.getResourceAsStream("/iconpacks/default/blank_red.png").readAllBytes());
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("not an icon".getBytes());
		}
		Api.createDefaultIconPacks();

		File pack = Tools.importIconPack(packFile);

		assertNotNull(pack);
		assertTrue(new File(pack, "star.png").isFile());
		assertTrue(!new File(pack, "readme.txt").exists());
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		CompletableFuture<List<String>> listed = new CompletableFuture<>();
		// The stage is created on the FX thread, and the future carries its list back to the test
		// thread; get fails after 10 seconds.
		Platform.runLater(() -> {
			SelectIconFromIconPackStage picker = new SelectIconFromIconPackStage(path -> {
			});
			@SuppressWarnings("unchecked")
			ListView<String> packs = (ListView<String>) ((BorderPane) picker.getScene().getRoot()).getLeft();
			listed.complete(List.copyOf(packs.getItems()));
		});
		List<String> packs = listed.get(10, TimeUnit.SECONDS);
		assertTrue(packs.contains("My Pack") && packs.contains("default"), packs.toString());
		// After creation, the default pack folder must not be empty.
		assertTrue(new File(Api.getIconPacksDir(), "default").list().length > 0);
	}
}
