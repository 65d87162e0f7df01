package app.sdk;

import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.frames.Messages;

/**
 * Lets the running plugins change the visuals of the button the flow runs for.
 */
public class PluginVisualsChangeAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "PLUGIN_VISUALS_CHANGE_ACTION";

	/**
	 * These are transient and are not kept when the action is serialized, so they must be set
	 * before each run.
	 */
	private transient GridLocation buttonIndex;
	private transient String pageName = "";

	public PluginVisualsChangeAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Plugin visuals change");
		setInfo("kMN", Messages.getString("PluginVisualsChangeAction.menu_name"));
		setInfo("kCI", 13);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
	}

	/** The button the flow runs for. */
	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	/** The page the flow runs on. */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * Asks the running plugins for new visuals of the button at buttonIndex on pageName; a plugin
	 * answers with the new title (see Sdk).
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// A null buttonIndex sends the request with no x and y.
		Sdk.get().requestVisuals(pageName, buttonIndex);
	}
}
