/*
 * Sets the macOS output volume by queuing a command with MacOs. The command text starts with "set
 * volume without output muted output volume", then the level, then a fixed "--100%" suffix. When
 * run as an action, the level is the stored integer, which defaults to 30 and is edited with a
 * 0–100 picker. When driven through the connector, the level is the value received, and both paths
 * build the same text. Button down and up do nothing.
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

public class SetVolumeMacAudioAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;

	public static final String TYPE = "SET_MAC_DEFAULT_VOLUME_ACTION";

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
	
	public SetVolumeMacAudioAction() {
		super();

		// Meta
		setInfo("kActionType", TYPE);
		setInfo("kName", "Set Current MacOS Audio Volume");
		setInfo("kMN", Messages.getString("Action.media_set_volume_macos_default_audio"));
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
		int volume = (Integer) getData(KEY_VOLUME);
		// With the default of 30 this queues "set volume without output muted output volume 30
		// --100%".
		MacOs.get().addVolumeCommand("set volume without output muted output volume " + volume + " --100%");
	}
	
	@Override
	public void processConnectorValue(int value) {
		// The connector value is used unbounded in place of the stored volume, which stays
		// unchanged.
		MacOs.get().addVolumeCommand("set volume without output muted output volume " + value + " --100%");
	}

	@Override
	public String getConnectorId() {
		// This id is the same for every instance of this action.
		return "MAC_OS_VOLUME_CONNECTOR_ID";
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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeMacAudioAction.prefix_set_macos_volume"), true);
		// The picker keeps the stored volume within 0 to 100 in steps of 1.
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> updateData(KEY_VOLUME, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);

		return container;
	}

	@Override
	public Pane getConnectorLayout() {
		InlineActionContainer container = new InlineActionContainer(this);
		// The connector layout shows only a label, because the level comes from
		// processConnectorValue.
		container.addLabel(InlineActionContainer.SECTION_FULL_ROUNDED, Messages.getString("SetVolumeMacAudioAction.prefix_control_macos_volume"), true);
		return container;
	}
}
