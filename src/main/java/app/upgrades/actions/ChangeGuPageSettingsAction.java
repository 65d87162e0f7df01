package app.upgrades.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;

/**
 * Changes the page graphics upgrade settings of the page the flow runs on.
 */
public class ChangeGuPageSettingsAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "CHANGE_GU_PAGE_SETTINGS_ACTION";

	private static final String KEY_UPGRADE_ID = "kUI";
	private static final String KEY_SETTINGS = "kGS";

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

		addData(KEY_UPGRADE_ID, -1);
		addData(KEY_SETTINGS, "");
	}

	/** The page the flow runs on. */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// TODO(upgrades): store kGS as the page graphics upgrade data of pageName and send the
		// page to the device again.
		Logger.get().log("Graphics Upgrade", "Changing page graphics upgrade settings is not available yet (" + pageName + ")");
	}
}
