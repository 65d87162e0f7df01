package app.upgrades.actions;

import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.frames.Messages;

import org.json.JSONObject;

/**
 * Changes the graphics upgrade settings of the button the flow runs for on the device, like the
 * button visuals changes: one "updateButtonGraphicsUpgrade" package with the upgrade id (kUI) and
 * its settings (kGS). The stored button is not changed.
 */
public class ChangeGraphicsUpgradeSettingsAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as kActionType in the constructor.
	 */
	public static String TYPE = "CHANGE_GRAPHICS_UPGRADE_SETTINGS_ACTION";

	private static final String KEY_UPGRADE_ID = "kUI";
	private static final String KEY_SETTINGS = "kGS";

	/**
	 * Transient fields are not serialized. After deserialization buttonIndex and pageName are
	 * null, because field initializers do not run again, so both must be set before each run.
	 */
	private transient GridLocation buttonIndex;
	private transient String pageName = "";

	public ChangeGraphicsUpgradeSettingsAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change graphics upgrade settings");
		setInfo("kMN", Messages.getString("ChangeGraphicsUpgradeSettingsAction.menu_name"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The upgrade id stays -1 and the settings stay empty until the user picks them.
		addData(KEY_UPGRADE_ID, -1);
		addData(KEY_SETTINGS, "");
	}

	/** The button the flow runs for. */
	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	/** The page the flow runs on. */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// setButtonIndex must be called before doAction. Without a button nothing is sent and the
		// error is logged.
		if (buttonIndex == null) {
			Logger.get().logError("Graphics Upgrade", "The graphics upgrade settings can only be changed from a button.");
			return;
		}
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "updateButtonGraphicsUpgrade");
		changeObject.put("btnX", buttonIndex.x);
		changeObject.put("btnY", buttonIndex.y);
		// The stored id and settings are sent as they are, without checking them.
		changeObject.put("guId", getData(KEY_UPGRADE_ID));
		changeObject.put("guData", getData(KEY_SETTINGS));
		changeObject.put("pageTitle", pageName);

		// Every run starts its own thread, and doAction returns without waiting for the send.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.addPackage(changeObject);
		updateThread.start();
	}
}
