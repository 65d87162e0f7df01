/*
 * Sets the macOS input volume by queuing a "set volume input volume N" command with MacOs. When
 * run as an action, N is the stored integer, which defaults to 30 and is edited with a 0–100
 * picker. When driven through the connector, N is the incoming value, and the command text is the
 * same in both cases. Button down and up do nothing.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.os.macos.MacOs;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetMicVolumeMacAudioAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;

	public static final String TYPE = "SET_MAC_DEFAULT_MIC_VOLUME_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN;
	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}

	private static final String KEY_VOLUME = "kV";
	
	public SetMicVolumeMacAudioAction() {
		super();

		// Meta
		setInfo("kActionType", TYPE);
		setInfo("kName", "Set Current MacOS Mic Volume");
		setInfo("kMN", Messages.getString("Action.media_set_mic_volume_macos_default_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);

		// Data
		addData(KEY_VOLUME, 30);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// The stored value is an Integer, either the constructor default or the picker's value, so
		// it unboxes directly; for example 45 yields "set volume input volume 45".
		int volume = (Integer) getData(KEY_VOLUME);
		MacOs.get().addVolumeCommand("set volume input volume " + volume);
	}
	
	@Override
	public void processConnectorValue(int value) {
		// The connector value goes into the command as received, with no 0–100 bound applied here,
		// unlike the picker.
		MacOs.get().addVolumeCommand("set volume input volume " + value);
	}

	@Override
	public String getConnectorId() {
		// This constant id is the same for every instance of this action.
		return "MAC_OS_MIC_VOLUME_CONNECTOR_ID";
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
		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeMacAudioAction.prefix_set_macos_mic_volume"), true);
		// The picker limits the stored volume to 0 to 100 in steps of 1, starting from the stored
		// value.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> updateData(KEY_VOLUME, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);

		return container;
	}

	@Override
	public Pane getConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		// The connector layout has only a label and no controls, because the volume arrives
		// through processConnectorValue.
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("SetVolumeMacAudioAction.prefix_control_macos_mic_volume"), true);
		return container;
	}
}
