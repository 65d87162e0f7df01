/*
 * Rebuilds actions from their own JSON through ActionFactory and compares them with the originals.
 * Data values keep their types, and field-based actions and key lists survive the round trip.
 * Null, empty or unknown-type JSON gives null.
 */
package app.core.api.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import app.categories.fileio.actions.WriteToFileAction;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.states.actions.LogicCalculateStatesAction;
import app.core.objects.LocalStates;
import javafx.scene.input.KeyCode;

class ActionFactoryTest {

	@Test
	void anActionComesBackFromItsJsonWithTheTypesOfItsData() {
		LogicCalculateStatesAction calculate = new LogicCalculateStatesAction();
		String valueJson = new JSONObject().put("id", "v1").put("value", 5).toString();
		calculate.updateData("kS1", valueJson);
		calculate.updateData("kC", 3);

		BaseAction copy = ActionFactory.getActionFromJsonString(calculate.toJsonString());
		assertInstanceOf(LogicCalculateStatesAction.class, copy);
		assertEquals(valueJson, copy.getData("kS1"));
		// kC comes back as an Integer, not a string, and kV, which was never set, reads back as
		// "".
		assertEquals(Integer.valueOf(3), copy.getData("kC"));
		assertEquals("", copy.getData("kV"));
		// Equal JSON strings show the copy holds exactly what the original held.
		assertEquals(calculate.toJsonString(), copy.toJsonString());
	}

	@Test
	void fieldActionsRoundTripAndUnknownOrEmptyJsonGivesNull() {
		WriteToFileAction write = new WriteToFileAction();
		write.setFilePath("/tmp/x.txt");
		write.setTextValue("text");
		assertEquals(write.toJsonString(), ActionFactory.getActionFromJsonString(write.toJsonString()).toJsonString());

		HoldKeyPressEndAction release = new HoldKeyPressEndAction();
		release.addKeyValue(new RawKeyInfo(17, "Ctrl"));
		BaseAction releaseCopy = ActionFactory.getActionFromJsonString(release.toJsonString());
		// The key list survives the round trip with its names.
		assertEquals("Ctrl", ((HoldKeyPressEndAction) releaseCopy).getKeysToPress().get(0).getName());
		assertEquals(219, RawKeyInfo.fromKeyCode(KeyCode.OPEN_BRACKET).getKeyCode());
		// off Windows the keys are logged, the native library is not called
		releaseCopy.doAction(new LocalStates());

		// Null, an empty string and an unknown KEY_TYPE all give null instead of throwing.
		assertNull(ActionFactory.getActionFromJsonString(null));
		assertNull(ActionFactory.getActionFromJsonString(""));
		assertNull(ActionFactory.getActionFromJsonString("{\"KEY_TYPE\":\"NO_SUCH_ACTION\"}"));
	}
}
