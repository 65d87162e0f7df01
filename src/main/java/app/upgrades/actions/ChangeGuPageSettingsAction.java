package app.upgrades.actions;

import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.objects.LocalStates;
import app.frames.Messages;

import org.json.JSONObject;

/**
 * Changes the page graphics upgrade settings of the page the flow runs on, on the device: one
 * "updatePageGraphicsUpgrade" package with the upgrade id (kUI) and its settings (kGS). The stored
 * page is not changed.
 */
public class ChangeGuPageSettingsAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "CHANGE_GU_PAGE_SETTINGS_ACTION";

	private static final String KEY_UPGRADE_ID = "kUI";
	private static final String KEY_SETTINGS = "kGS";

	/**
	 * Transient: not serialized, and null after deserialization.
	 */
	private transient String pageName = "";

	public ChangeGuPageSettingsAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Change page graphics upgrade settings");
		setInfo("kMN", Messages.getString("ChangeGuPageSettingsAction.menu_name"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The upgrade id stays -1 and the settings stay empty until the user picks them.
		addData(KEY_UPGRADE_ID, -1);
		addData(KEY_SETTINGS, "");
	}

	/** The page the flow runs on. */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Unlike the button action, this needs no button and always sends.
		JSONObject changeObject = new JSONObject();
		changeObject.put("type", "updatePageGraphicsUpgrade");
		changeObject.put("guId", getData(KEY_UPGRADE_ID));
		changeObject.put("guData", getData(KEY_SETTINGS));
		// org.json drops a key put with a null value, so with pageName null the package has no
		// pageTitle.
		changeObject.put("pageTitle", pageName);

		// Every run starts its own thread, and doAction returns without waiting for the send.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);
		updateThread.addPackage(changeObject);
		updateThread.start();
	}
}
