package app.integrations.streamelements.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: when StreamElements alerts are paused or resumed. The choice under "kO"
 * (1 or 2) is compared with the state reported by StreamElements OBS.Live.
 */
public class StreamElementsOnAlertPauseEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "SE_ON_ALERT_PAUSE_EVENT";

	/** Awaited state: 1 or 2. */
	private static final String KEY_OPTION = "kO";

	public StreamElementsOnAlertPauseEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When StreamElements alerts are paused or resumed");
		setInfo("kMN", Messages.getString("StreamElementsOnAlertPauseEvent.menu_name"));
		setInfo("kCI", 18);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The default is 1, the first of the two choices in the layout.
		addData(KEY_OPTION, 1);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The pane is built once and cached, so repeated calls do not add the choice twice.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "StreamElementsOnAlertPauseEvent.prefix");
		// The stored value is the number, not the label. Here 1 is paused and 2 is resumed, so
		// swapping the pairs would flip existing events.
		IntegrationLayouts.choice(container, this, KEY_OPTION, true, 1, "Integration.paused", 2, "Integration.resumed");
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
