package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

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
		return Integer.valueOf(1).equals(getData(KEY_VISIBLE));
	}

	/**
	 * True when the state id is the visibility state of this filter and the value is the awaited
	 * one ("visible" or "invisible", ignoring case).
	 */
	public boolean isSameAsState(String stateId, String value) {
		// TODO(integrations): the id must match the filter visibility ids the OBS connection posts.
		String ownId = STATE_ID_PREFIX + getSourceName() + "|" + getFilterName();
		if (stateId == null || value == null || !stateId.equalsIgnoreCase(ownId)) {
			return false;
		}
		return value.equalsIgnoreCase(isVisible() ? "visible" : "invisible");
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
