package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: an OBS source is shown or hidden. Matches the state "STATE_ID_OBS_PREFIX" + source name
 * with the value "visible" or "invisible".
 */
public class OnObsSourceVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "OBS_ON_SOURCE_VISIBILITY_EVENT";

	/** Name of the source. */
	private static final String KEY_SOURCE = "kS";
	/** 1 when the source must be visible, 0 when hidden. */
	private static final String KEY_VISIBLE = "kV";

	public OnObsSourceVisibilityEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When OBS source visibility changes");
		setInfo("kMN", Messages.getString("OnObsSourceVisibilityEvent.menu_name"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
		// New events wait for the source to become visible; the layout choice stores 1 for visible
		// and 0 for hidden.
		addData(KEY_VISIBLE, 1);
	}

	/** Name of the source. */
	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		// A missing name is read as empty.
		return value == null ? "" : value.toString();
	}

	/** True when the event waits for the source to become visible. */
	public boolean isVisible() {
		// Only an Integer equal to 1 counts as visible; any other stored value, including null,
		// means hidden.
		return Integer.valueOf(1).equals(getData(KEY_VISIBLE));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built on the first call and returned as is afterwards.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "Integration.when_source");
		IntegrationLayouts.field(container, this, KEY_SOURCE, false);
		IntegrationLayouts.text(container, "Integration.becomes", false);
		// The stored values 1 and 0 must stay in step with isVisible.
		IntegrationLayouts.choice(container, this, KEY_VISIBLE, true, 1, "Integration.visible", 0, "Integration.hidden");
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
