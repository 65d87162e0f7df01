package app.integrations.photoshop.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: the brush hardness becomes (kC 0) or stops being (kC 1) the hardness under "kT".
 */
public class PhotoshopOnCurrentToolHardnessChangeEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "PS_ON_TOOL_HARDNESS_CHANGED_EVENT";

	/** 0 equal, 1 not equal. */
	private static final String KEY_COMPARE = "kC";
	/** Brush hardness in percent. */
	private static final String KEY_HARDNESS = "kT";

	public PhotoshopOnCurrentToolHardnessChangeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Photoshop brush hardness changes");
		setInfo("kMN", Messages.getString("PhotoshopOnCurrentToolHardnessChangeEvent.menu_name"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// 0 compares for equality, 1 for inequality.
		addData(KEY_COMPARE, 0);
		// The default of 100 lies inside the 0 to 100 range the layout allows.
		addData(KEY_HARDNESS, 100);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			// The pane is built on the first call and returned as is afterwards.
			return container;
		}
		container = IntegrationLayouts.start(this, "PhotoshopOnCurrentToolHardnessChangeEvent.prefix");
		IntegrationLayouts.choice(container, this, KEY_COMPARE, false, 0, "Integration.is", 1, "Integration.is_not");
		// Hardness runs from 0 to 100 percent, both ends included.
		IntegrationLayouts.number(container, this, KEY_HARDNESS, 0, 100, false);
		IntegrationLayouts.text(container, "PhotoshopOnCurrentToolHardnessChangeEvent.suffix", true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
