package app.integrations.photoshop.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import java.util.List;

import javafx.scene.layout.Pane;

/**
 * Event: the lock state of the current layer becomes the one under "kC".
 */
public class PhotoshopOnCurrentLayerLockedChangeEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "PS_ON_LAYER_LOCKED_CHANGED_EVENT";

	/** Awaited lock state. */
	private static final String KEY_STATE = "kC";

	public PhotoshopOnCurrentLayerLockedChangeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Photoshop layer lock changes");
		setInfo("kMN", Messages.getString("PhotoshopOnCurrentLayerLockedChangeEvent.menu_name"));
		setInfo("kCI", 19);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Stored as text, not a number; it must be one of the two choice values.
		addData(KEY_STATE, "locked");
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built on the first call and returned as is afterwards.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "PhotoshopOnCurrentLayerLockedChangeEvent.prefix");
		// Changing these strings leaves saved events holding a value that is no longer among the
		// choices.
		IntegrationLayouts.choice(container, this, KEY_STATE, true, List.of("locked", "unlocked"));
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
