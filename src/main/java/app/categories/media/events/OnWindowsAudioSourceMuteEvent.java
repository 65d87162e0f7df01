/*
 * Defines an event that stores a device name, a device type (output or input) and a mute state in
 * the action's data map, with defaults set in the constructor. evaluate builds the expected state
 * id by joining the type's id prefix with the device name. It accepts a change only when the id
 * matches exactly and the reported value equals the stored mute state, ignoring case. The inline
 * layout picks type, device and state; changing the type clears the stored device and refills the
 * device list from the devices reported for that type.
 */
package app.categories.media.events;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.objects.LocalStates;
import app.core.states.StateAwareChangeEvent;
import app.core.states.States;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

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

	/**
	 * Transient, so it is not serialized. It is set only while the layout exists, and fillSources
	 * writes into it.
	 */
	private transient ComboBox<String> sourceList;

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
		// For example, with the input type and device name Mic, the change id must equal
		// STATE_ID_AUDIO_IN_MUTE_STATE followed by Mic.
		String prefix = sourceType == AUDIO_TYPE_INPUT ? WindowsAudioApi.STATE_ID_AUDIO_IN_MUTE_STATE
				: WindowsAudioApi.STATE_ID_AUDIO_OUT_MUTE_STATE;
		String muteState = (String) getData(KEY_MUTE_STATE);
		return sourceName != null && event.getId().equals(prefix + sourceName)
				&& muteState != null && muteState.equalsIgnoreCase(event.getStringValue());
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The container is built once and reused; later calls return it with its controls as they
		// were.
		if (container != null) {
			return container;
		}
		ArrayList<String> types = new ArrayList<>();
		types.add(Messages.getString("WindowsAudio.source_type_output"));
		types.add(Messages.getString("WindowsAudio.source_type_input"));
		ArrayList<String> muteStates = new ArrayList<>();
		muteStates.add(States.VALUE_MUTED);
		muteStates.add(States.VALUE_UNMUTED);

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("OnWindowsAudioSourceMuteEvent.prefix"));
		// List positions equal the type constants, output at 0 and input at 1. The stored type
		// therefore picks the shown item, and indexOf maps the choice back; anything other than
		// input counts as output.
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, types.get((Integer) getData(KEY_SOURCE_TYPE) == AUDIO_TYPE_INPUT ? AUDIO_TYPE_INPUT : AUDIO_TYPE_OUTPUT), types, newValue -> {
			updateData(KEY_SOURCE_TYPE, types.indexOf(newValue) == AUDIO_TYPE_INPUT ? AUDIO_TYPE_INPUT : AUDIO_TYPE_OUTPUT);
			// The stored device is cleared before the refill, so a name from the previous type
			// does not stay selected.
			updateData(KEY_SOURCE, "");
			fillSources();
		});
		sourceList = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_SOURCE), new ArrayList<String>(), newValue -> {
			// A null selection is ignored, so it does not overwrite the stored device name.
			if (newValue != null) {
				updateData(KEY_SOURCE, newValue);
			}
		});
		// Must run after sourceList is assigned, because fillSources writes into it.
		fillSources();
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("OnWindowsAudioSourceMuteEvent.state_prefix"));
		container.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_MUTE_STATE), muteStates, newValue -> updateData(KEY_MUTE_STATE, newValue));
		return container;
	}

	/**
	 * Fills the list with the names of the reported devices of the chosen type and shows the stored
	 * device.
	 */
	private void fillSources() {
		ArrayList<WindowsAudioSource> reported = (Integer) getData(KEY_SOURCE_TYPE) == AUDIO_TYPE_INPUT ? WindowsAudioApi.get().getSourcesIn()
				: WindowsAudioApi.get().getSourcesOut();
		// The stored name is read before the items are cleared. It is then shown again even when
		// it is not among the reported devices.
		String stored = (String) getData(KEY_SOURCE);
		sourceList.getItems().clear();
		for (WindowsAudioSource source : reported) {
			sourceList.getItems().add(source.getName());
		}
		sourceList.setValue(stored);
	}
}
