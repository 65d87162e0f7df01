/*
 * Tests how ValueManager stores values and folders in values.tp: an encoded save and a reload,
 * moving a value only into a folder that exists, and leaving an unreadable file untouched. restart
 * clears the singleton by reflection, so the next get() reads the file as at startup. Each test
 * removes its folders before and after, because the file is shared across tests and runs.
 */
package app.section.values;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.core.api.Api;
import app.core.objects.IntStringPair;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import javafx.application.Platform;

class ValueManagerTest {

	private static final IntStringPair NUMBER = new IntStringPair(Value.TYPE_NUMBER, "Number");

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
	}

	@Test
	void valuesAreSavedEncryptedAndReadBackAtTheNextStart() throws Exception {
		ValueManager values = ValueManager.get();
		// Removing first clears anything left by an aborted earlier run.
		values.removeFolder("i6 saved");
		values.addFolder("", "i6 saved");
		values.addAndSave("i6saved", "Saved", "3", ValueManager.colorValues[2], NUMBER, "i6 saved");

		String onDisk = Files.readString(Paths.get(Api.getBaseDataDir(), "values.tp"));
		// The id is absent from the file and the file does not parse as JSON, so the values are
		// not stored as plain JSON.
		assertFalse(onDisk.contains("i6saved"));
		assertThrows(JSONException.class, () -> new JSONObject(onDisk));

		restart();
		// The folder is looked up in upper case, expecting the lookup to ignore case; the value is
		// expected at index 1.
		ValueStructureModel leaf = ValueManager.get().getFolderedStateList("I6 SAVED").get(1);
		assertEquals("i6saved", leaf.getStateObject().getId());
		assertEquals("3", leaf.getStateObject().getDefaultValue());
		assertEquals(ValueManager.colorValues[2], leaf.getStateObject().getColor());
		assertTrue(leaf.getStateObject().isNumber());
		ValueManager.get().removeFolder("i6 saved");
		ValueManager.get().save();
	}

	@Test
	void moveToFolderMovesTheValueOnlyIntoAnExistingFolder() throws Exception {
		ValueManager values = ValueManager.get();
		values.removeStateById("i6moved");
		values.removeFolder("i6 target");
		values.addFolder("", "i6 target");
		values.addAndSave("i6moved", "Moved", "", NUMBER, "");
		ValueStructureModel model = values.getFolderedStateList("").stream()
				.filter(m -> m.getStateObject() != null && m.getStateObject().getId().equals("i6moved")).findFirst().get();
		Path log = Paths.get(Api.getBaseDataDir(), "log.txt");
		// The log size is taken first, so only lines written by the failing move are searched.
		long logSize = Files.size(log);

		// The folder "i6 missing" does not exist: a message is logged and the value stays at the
		// root.
		values.moveToFolder(model, "", "i6 missing");
		assertTrue(Files.readString(log).substring((int) logSize).contains("destination folder is not existing"));
		values.moveToFolder(model, "", "i6 target");

		// The same model object must no longer appear among the root's entries.
		assertNull(values.getFolderedStateList("").stream().filter(m -> m == model).findFirst().orElse(null));
		restart();
		assertEquals("i6moved", ValueManager.get().getFolderedStateList("i6 target").get(1).getStateObject().getId());
		ValueManager.get().removeFolder("i6 target");
		ValueManager.get().save();
	}

	@Test
	void aValuesFileThatCannotBeReadIsNotOverwritten() throws Exception {
		Path file = Paths.get(Api.getBaseDataDir(), "values.tp");
		// Saving first leaves a valid file, which is kept to restore afterwards.
		ValueManager.get().save();
		byte[] kept = Files.readAllBytes(file);
		Files.writeString(file, "not a values file");
		try {
			// After restart the manager meets the bad file, and the save that follows must leave
			// it unchanged.
			restart();
			ValueManager.get().addFolder("", "i27 after");
			ValueManager.get().save();
			assertEquals("not a values file", Files.readString(file));
		} finally {
			// Restores the file and restarts again, so later tests load the valid values.
			Files.write(file, kept);
			restart();
		}
	}

	/**
	 * Drops the loaded values, so the next ValueManager.get() reads the values file as a start does.
	 */
	private static void restart() throws Exception {
		Field instance = ValueManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
