package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;
import app.utils.StateStore;

import javafx.scene.layout.Pane;

/**
 * Event: shows the OBS CPU usage as the text of its button.
 */
public class OnObsCPUToTextEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "OBS_CPU_TO_TEXT_EVENT";

	/** Text written on the button. */
	private static final String KEY_TEXT = "kT";

	public OnObsCPUToTextEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Show OBS CPU usage on button");
		setInfo("kMN", Messages.getString("OnObsCPUToTextEvent.menu_name"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_TEXT, "");
	}

	/** The text to write on the button, with the states in it filled in. */
	public String getText() {
		// A missing value is read as empty before the states are filled in. A null result from the
		// replacement also comes back as empty, so callers never get null.
		Object value = getData(KEY_TEXT);
		String text = StateStore.formatWithStateReplacement(value == null ? "" : value.toString(), null);
		return text == null ? "" : text;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built on the first call and returned as is afterwards.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnObsCPUToTextEvent.prefix");
		IntegrationLayouts.field(container, this, KEY_TEXT, true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
