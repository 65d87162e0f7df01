package app.integrations.obs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: shows the picture of an OBS source as the icon of its button.
 */
public class OnSourceOutputToIconEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "OBS_SOURCE_OUTPUT_TO_ICON_EVENT";

	/** Name of the source. */
	private static final String KEY_SOURCE = "kS";

	/**
	 * Uses the same kCI value, 6, as the other OBS events.
	 */
	public OnSourceOutputToIconEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Show OBS source output as icon");
		setInfo("kMN", Messages.getString("OnSourceOutputToIconEvent.menu_name"));
		setInfo("kCI", 6);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Starts with no source name; the field in the layout edits this value.
		addData(KEY_SOURCE, "");
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built on the first call and returned as is afterwards.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnSourceOutputToIconEvent.prefix");
		IntegrationLayouts.field(container, this, KEY_SOURCE, false);
		IntegrationLayouts.text(container, "OnSourceOutputToIconEvent.suffix", true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it. The picture of the source would come from
		// the OBS connection, which is not part of this program.
	}
}
