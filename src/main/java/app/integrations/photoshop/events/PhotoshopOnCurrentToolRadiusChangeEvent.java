package app.integrations.photoshop.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: the brush size becomes (kC 0) or stops being (kC 1) the size under "kT".
 */
public class PhotoshopOnCurrentToolRadiusChangeEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "PS_ON_TOOL_RADIUS_CHANGED_EVENT";

	/** 0 equal, 1 not equal. */
	private static final String KEY_COMPARE = "kC";
	/** Brush size. */
	private static final String KEY_RADIUS = "kT";

	public PhotoshopOnCurrentToolRadiusChangeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Photoshop brush size changes");
		setInfo("kMN", Messages.getString("PhotoshopOnCurrentToolRadiusChangeEvent.menu_name"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// 0 compares for equality, 1 for inequality.
		addData(KEY_COMPARE, 0);
		// The default of 10 lies inside the 1 to 5000 range the layout allows.
		addData(KEY_RADIUS, 10);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			// The pane is built on the first call and returned as is afterwards.
			return container;
		}
		container = IntegrationLayouts.start(this, "PhotoshopOnCurrentToolRadiusChangeEvent.prefix");
		IntegrationLayouts.choice(container, this, KEY_COMPARE, false, 0, "Integration.is", 1, "Integration.is_not");
		// Size runs from 1 to 5000; unlike hardness, 0 cannot be entered.
		IntegrationLayouts.number(container, this, KEY_RADIUS, 1, 5000, true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
