package app.upgrades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.core.api.Api;
import app.core.connection.ConnectedDeviceInfo;
import app.core.objects.Message;
import app.core.utilities.Pref;
import app.upgrades.model.ProUpgradeModel;
import javafx.application.Platform;

class UpgradePopupTest {

	@BeforeAll
	static void startToolkitAndDevice() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		if (Api.deviceConnected == null) {
			Api.deviceConnected = new ConnectedDeviceInfo();
		}
		forgetPro();
	}

	@AfterEach
	void forgetProAfterTest() {
		forgetPro();
	}

	@Test
	void nothingBoughtShowsTheWarningWhateverTheSettingsFileSays() {
		Pref.get().setString("hasBeenUsingUpgrade1", "true");
		Api.deviceConnected.updateByMessage(phoneMessage(false));

		assertFalse(Api.deviceConnected.getUpgradeState(1).hasBeenUsed());
		assertNotEquals(UpgradePopup.RESULT_CONTINUE, UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), true, true));
	}

	@Test
	void proBoughtOnThePhoneContinuesAndStaysUsedAfterward() {
		Api.deviceConnected.updateByMessage(phoneMessage(true));

		assertEquals(UpgradePopup.RESULT_CONTINUE, UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), true, true));

		// a phone without Pro connects later: the features once used stay open
		Api.deviceConnected.updateByMessage(phoneMessage(false));
		assertTrue(Api.deviceConnected.getUpgradeState(1).hasBeenUsed());
		assertEquals(UpgradePopup.RESULT_CONTINUE, UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), true, true));
		assertFalse(Api.deviceConnected.getUpgradeState(601).hasBeenUsed());
	}

	private static Message phoneMessage(boolean pro) {
		JSONObject upgrades = new JSONObject().put("1", pro).put("101", false).put("201", false).put("501", false).put("601", false);
		return Message.fromJsonString(new JSONObject().put("type", "PING").put("os", "android").put("appcode", "163")
				.put("pro", pro).put("upgrades", upgrades).toString());
	}

	private static void forgetPro() {
		Api.deviceConnected.getUpgradeState(1).setPurchaseState(false);
		Pref.get().setHasBeenUsingUpgradeWithId(1, false);
	}
}
