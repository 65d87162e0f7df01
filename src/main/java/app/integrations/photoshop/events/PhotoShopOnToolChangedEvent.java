package app.integrations.photoshop.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;
import app.integrations.photoshop.PhotoshopTool;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

/**
 * Event: the current Photoshop tool becomes (kC 0) or stops being (kC 1) the tool named under "kT".
 */
public class PhotoShopOnToolChangedEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "PS_ON_TOOL_CHANGED_EVENT";

	/** 0 equal, 1 not equal. */
	private static final String KEY_COMPARE = "kC";
	/** Name of the tool. */
	private static final String KEY_TOOL = "kT";

	public PhotoShopOnToolChangedEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Photoshop tool changes");
		setInfo("kMN", Messages.getString("PhotoShopOnToolChangedEvent.menu_name"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// 0 compares for equality, 1 for inequality.
		addData(KEY_COMPARE, 0);
		// The default tool is stored by display name, the form getToolByName looks up.
		addData(KEY_TOOL, PhotoshopTool.toolsList.get(0).toString());
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			// The pane is built on the first call and returned as is afterwards.
			return container;
		}
		container = IntegrationLayouts.start(this, "PhotoShopOnToolChangedEvent.prefix");
		// Stores 0 for "is" and 1 for "is not", the kC rule in the class comment.
		IntegrationLayouts.choice(container, this, KEY_COMPARE, false, 0, "Integration.is", 1, "Integration.is_not");
		ArrayList<String> tools = new ArrayList<>();
		// The choices are the tool names in list order, the same text the default holds.
		for (PhotoshopTool tool : PhotoshopTool.toolsList) {
			tools.add(tool.getName());
		}
		IntegrationLayouts.choice(container, this, KEY_TOOL, true, tools);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
