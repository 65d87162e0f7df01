package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;
import app.utils.StateStore;

import javafx.scene.layout.Pane;

/**
 * Event: a whisper arrives from the configured sender (states in the name are filled in).
 */
public class OnNewTwitchWhisperEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Saved as the kActionType info in the constructor, so this text names the event type.
	 */
	public static String TYPE = "TWITCH_ON_WHISPER_EVENT";

	/** Name of the sender. */
	private static final String KEY_NAME = "kN";

	public OnNewTwitchWhisperEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When a Twitch whisper arrives");
		setInfo("kMN", Messages.getString("OnNewTwitchWhisperEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The sender starts empty until the user fills in the field.
		addData(KEY_NAME, "");
	}

	/** The sender name with its states filled in from the given local states. */
	public String getName(LocalStates localStates) {
		// A missing value reads as empty. A null result from the state replacement is also
		// returned as empty, so callers never get null.
		Object value = getData(KEY_NAME);
		String name = StateStore.formatWithStateReplacement(value == null ? "" : value.toString(), localStates);
		return name == null ? "" : name;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Built once and reused after that. The size and radius arguments are never read.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnNewTwitchWhisperEvent.prefix");
		IntegrationLayouts.field(container, this, KEY_NAME, true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
