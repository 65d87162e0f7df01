/*
 * Sets the volume of the Windows default input or output device by posting a
 * SetDefaultWindowsVolumeMsg that carries only the type code and the volume. The stored data is a
 * type code, which defaults to output, and a volume, which defaults to 30. The action layout edits
 * both the type and the volume. The connector layout edits only the type, and
 * processConnectorValue supplies the volume. A pair of helpers converts between type codes and
 * localized labels, so the stored data is the same in every language while the list shows
 * translated text.
 */
package app.categories.media.actions;

import app.categories.media.localevents.SetDefaultWindowsVolumeMsg;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetVolumeWindowsDefaultAudioAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;

	public static final String TYPE = "SET_WINDOWS_DEFAULT_VOLUME_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN;
	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}
	/**
	 * Only AUDIO_TYPE_INPUT is checked explicitly, and every other stored code is treated as
	 * output.
	 */
	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;

	private static final String KEY_VOLUME = "kV";
	private static final String KEY_SOURCE_TYPE = "kSrcT";

	public SetVolumeWindowsDefaultAudioAction() {
		super();

		// Meta
		setInfo("kActionType", TYPE);
		setInfo("kName", "Set Current Windows Audio Volume");
		setInfo("kMN", Messages.getString("Action.media_set_volume_windows_default_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);

		// Data
		addData(KEY_VOLUME, 30);
		addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
	}

	@Override
	public void doAction(LocalStates localStates) {
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
		int volume = (Integer) getData(KEY_VOLUME);
		
		// Unlike the per-device action, no device id is sent, only the type code and the stored
		// volume.
		PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, volume));
	}

	@Override
	public void processConnectorValue(int value) {
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
		// The connector value is used in place of the stored volume, which stays unchanged.
		PubSub.get().post(new SetDefaultWindowsVolumeMsg(sourceType, value));
	}

	@Override
	public String getConnectorId() {
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
		// The id ends with the type code, for example "connectorWinDefaultVolume0" for output and
		// "connectorWinDefaultVolume1" for input, so changing the type changes the id.
		return "connectorWinDefaultVolume" + sourceType;
	}

	@Override
	public void doButtonDown() {
		// Nothing to do
	}

	@Override
	public void doButtonUp() {
		// Nothing to do
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		ArrayList<Object> sourceTypesList = new ArrayList<>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

		InlineActionContainer container = new InlineActionContainer(this);
		// These labels reuse the message keys of the per-device action.
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.source_prefix"), true);
		// The picked label is turned back into a code, so the data holds 0 or 1 and never the
		// display text.
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList, (newValue) -> {
			updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("SetVolumeWindowsAudioSourceAction.source_postfix"), true);
		// The picker bounds the stored volume to 0 to 100 in steps of 1.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> updateData(KEY_VOLUME, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);

		return container;
	}

	@Override
	public Pane getConnectorLayout() {
		ArrayList<Object> sourceTypesList = new ArrayList<>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"), true);
		// Only the type is chosen here; the volume comes from processConnectorValue.
		container.addList(InlineActionContainer.SECTION_END, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList, (newValue) -> {
			updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
		});

		return container;
	}

	// ****************************************************************
	// Private
	// ****************************************************************

	private String getAudioOutputTypeString(int audioType) {
		if (audioType == AUDIO_TYPE_INPUT) {
			return Messages.getString("WindowsAudio.source_type_input");
		}
		return Messages.getString("WindowsAudio.source_type_output");
	}

	private int getSourceTypeByString(String value) {
		// The value is matched against the localized input label, ignoring case; any other text,
		// including the output label, maps to output.
		if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			return AUDIO_TYPE_INPUT;
		}
		return AUDIO_TYPE_OUTPUT;
	}
}
