package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: a filter of an OBS source is shown or hidden.
 */
public class OnObsSourceFilterVisibilityEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "OBS_ON_SOURCE_FILTER_VISIBILITY_EVENT";

	/** Name of the source. */
	private static final String KEY_SOURCE = "kS";
	/** Name of the filter. */
	private static final String KEY_FILTER = "kF";
	/** 1 when the filter must be visible, 0 when hidden. */
	private static final String KEY_VISIBLE = "kV";

	/**
	 * Visibility state ids of source filters start with this. It differs from the scene filter
	 * prefix, so a source filter id never equals a scene filter id.
	 */
	private static final String STATE_ID_PREFIX = "STATE_ID_OBS_SOURCE_FILTER_";

	public OnObsSourceFilterVisibilityEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When OBS source filter visibility changes");
		setInfo("kMN", Messages.getString("OnObsSourceFilterVisibilityEvent.menu_name"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SOURCE, "");
		addData(KEY_FILTER, "");
		// New events wait for the filter to become visible; the layout choice stores 1 for visible
		// and 0 for hidden.
		addData(KEY_VISIBLE, 1);
	}

	/** Name of the source. */
	public String getSourceName() {
		Object value = getData(KEY_SOURCE);
		return value == null ? "" : value.toString();
	}

	/** Name of the filter. */
	public String getFilterName() {
		Object value = getData(KEY_FILTER);
		return value == null ? "" : value.toString();
	}

	/** True when the event waits for the filter to become visible. */
	public boolean isVisible() {
		// Only an Integer equal to 1 counts as visible; any other stored value, including null or
		// the text "1", means hidden.
		return Integer.valueOf(1).equals(getData(KEY_VISIBLE));
	}

	/**
	 * True when the state id is the visibility state of this filter (the prefix, the name of its
	 * owner, "|" and the filter name, ignoring case) and the value is the awaited one ("visible" or
	 * "invisible", ignoring case).
	 */
	public boolean isSameAsState(String stateId, String value) {
		// Example: source "Mic" and filter "Noise" give "STATE_ID_OBS_SOURCE_FILTER_Mic|Noise".
		// With both names empty the id is the prefix followed by "|".
		String ownId = STATE_ID_PREFIX + getSourceName() + "|" + getFilterName();
		// A null id or value never matches.
		if (stateId == null || value == null || !stateId.equalsIgnoreCase(ownId)) {
			return false;
		}
		return value.equalsIgnoreCase(isVisible() ? "visible" : "invisible");
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built on the first call and returned as is afterwards.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "Integration.when_filter");
		IntegrationLayouts.field(container, this, KEY_FILTER, false);
		IntegrationLayouts.text(container, "Integration.of_source", false);
		IntegrationLayouts.field(container, this, KEY_SOURCE, false);
		IntegrationLayouts.text(container, "Integration.becomes", false);
		IntegrationLayouts.choice(container, this, KEY_VISIBLE, true, 1, "Integration.visible", 0, "Integration.hidden");
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
