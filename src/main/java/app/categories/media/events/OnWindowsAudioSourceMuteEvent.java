package app.categories.media.events;

import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.objects.LocalStates;
import app.core.states.StateAwareChangeEvent;
import app.core.states.States;
import app.frames.Messages;

/**
 * Event that fires when a chosen Windows output or input device becomes muted or unmuted.
 */
public class OnWindowsAudioSourceMuteEvent extends BaseAction {
	private static final long serialVersionUID = -3170625948150427375L;

	public static final String TYPE = "ON_WINDOWS_AUDIO_SOURCE_MUTE_EVENT";

	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;

	private static final String KEY_SOURCE = "kS";
	private static final String KEY_SOURCE_TYPE = "kSrcT";
	private static final String KEY_MUTE_STATE = "kMS";

	public OnWindowsAudioSourceMuteEvent() {
		super();

		// Meta
		setInfo("kActionType", TYPE);
		setInfo("kName", "When a Windows audio source mute state changes");
		setInfo("kMN", Messages.getString("Event.media_windows_audio_source_mute"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);

		// Data
		addData(KEY_SOURCE, "");
		addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
		addData(KEY_MUTE_STATE, States.VALUE_MUTED);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event runs no action itself.
	}

	/**
	 * @return true when the change is this event's device taking this event's mute state
	 */
	public boolean evaluate(StateAwareChangeEvent event) {
		String sourceName = (String) getData(KEY_SOURCE);
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
		String prefix = sourceType == AUDIO_TYPE_INPUT ? WindowsAudioApi.STATE_ID_AUDIO_IN_MUTE_STATE
				: WindowsAudioApi.STATE_ID_AUDIO_OUT_MUTE_STATE;
		String muteState = (String) getData(KEY_MUTE_STATE);
		return sourceName != null && event.getId().equals(prefix + sourceName)
				&& muteState != null && muteState.equalsIgnoreCase(event.getStringValue());
	}

	// TODO(media): editor layout to choose the device and the mute state.
}
