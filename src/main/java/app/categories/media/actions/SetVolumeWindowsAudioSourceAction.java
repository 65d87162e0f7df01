/*
 * Sets the volume of one named Windows audio device, input or output, by posting a
 * SetVolumeWindowsAudioSourceMsg on PubSub. The action stores the chosen device's name and id
 * along with the type and the volume. The id is looked up from winAudioSources, which holds the
 * list loadSource last fetched for the current type. Each layout builds a type list and a device
 * combo box; a type change stores the new type, reloads the devices and blanks the combo box.
 * loadSource fetches devices on the calling thread, then fills the combo box through
 * Platform.runLater and reselects the stored name.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.audio.msg.SetVolumeWindowsAudioSourceMsg;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetVolumeWindowsAudioSourceAction extends BaseAction {
	private static final long serialVersionUID = 1497792276372233450L;

	public static final String TYPE = "SET_WINDOWS_SOURCE_VOLUME_ACTION";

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
	 * These codes are stored under KEY_SOURCE_TYPE. The helpers and loadSource treat any code
	 * other than AUDIO_TYPE_INPUT as output.
	 */
	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;

	private static final String KEY_SOURCE = "kS";
	/**
	 * The id is stored next to the name, so doAction and the connector need no device list. It
	 * changes only when a name is picked in a layout.
	 */
	private static final String KEY_SOURCE_ID = "kSi";
	private static final String KEY_VOLUME = "kV";
	private static final String KEY_SOURCE_TYPE = "kSrcT";

	/**
	 * This field is reassigned by whichever layout was built last, and loadSource and the
	 * type-change callbacks act on that combo box.
	 */
	private ComboBox<Object> winAudioSourcesComboBox = new ComboBox<>();
	/**
	 * getIdFromName searches only this list, so a name resolves to an id only after loadSource has
	 * fetched devices of the current type.
	 */
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();

	public SetVolumeWindowsAudioSourceAction() {
		super();

		// Meta
		setInfo("kActionType", TYPE);
		setInfo("kName", "Set Windows Audio Source Volume");
		setInfo("kMN", Messages.getString("Action.media_set_volume_windows_audio_source"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kISC", true);

		// Data
		addData(KEY_SOURCE, "");
		addData(KEY_SOURCE_ID, "");
		addData(KEY_VOLUME, 30);
		addData(KEY_SOURCE_TYPE, AUDIO_TYPE_OUTPUT);
	}

	@Override
	public void doAction(LocalStates localStates) {
		String sourceId = (String) getData(KEY_SOURCE_ID);
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
		int volume = (Integer) getData(KEY_VOLUME);
		
		// The stored id is sent unchecked; if no device was ever picked, it is the constructor's
		// "".
		PubSub.get().post(new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, volume));
	}

	@Override
	public void processConnectorValue(int value) {
		String sourceId = (String) getData(KEY_SOURCE_ID);
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);

		// The connector value replaces the stored volume for this message only.
		PubSub.get().post(new SetVolumeWindowsAudioSourceMsg(sourceId, sourceType, value));
	}

	@Override
	public String getConnectorId() {
		String source = (String) getData(KEY_SOURCE);
		// The device name becomes part of the id, so two actions on the same name share an id; an
		// unset name gives "connectorWinSourceVolume".
		return "connectorWinSourceVolume" + source;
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
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.source_prefix"), true);
		// The new type is stored first so that loadSource fetches the matching list, and then the
		// visible selection is blanked.
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList, (newValue) -> {
			updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
			loadSource();
			winAudioSourcesComboBox.setValue("");
		});
		System.out.println("Source name (load): " + getData(KEY_SOURCE));
		// A null selection is ignored, leaving the stored name and id as they were.
		winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_SOURCE), new ArrayList<>(), (newValue) -> {
			if (newValue != null) {
				updateData(KEY_SOURCE, newValue);
				// This is "" when the name is not in the list fetched for the current type.
				updateData(KEY_SOURCE_ID, getIdFromName((String) newValue));
			}
		});
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("SetVolumeWindowsAudioSourceAction.source_postfix"), true);
		container.addIntegerPicker(InlineActionContainer.SECTION_MIDDLE, (Integer) getData(KEY_VOLUME), 0, 100, 1, (newValue) -> updateData(KEY_VOLUME, newValue));
		container.addLabel(InlineActionContainer.SECTION_END, "%", true);

		// This runs after the combo box field is assigned, because loadSource fills whatever that
		// field points to.
		loadSource();

		return container;
	}

	@Override
	public Pane getConnectorLayout() {
		ArrayList<Object> sourceTypesList = new ArrayList<>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));

		InlineActionContainer container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("SetVolumeWindowsAudioSourceAction.slider_control_prefix"), true);
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, getAudioOutputTypeString((Integer) getData(KEY_SOURCE_TYPE)), sourceTypesList, (newValue) -> {
			updateData(KEY_SOURCE_TYPE, getSourceTypeByString((String) newValue));
			loadSource();
			winAudioSourcesComboBox.setValue("");
		});
		winAudioSourcesComboBox = container.addList(InlineActionContainer.SECTION_END, String.class, (String) getData(KEY_SOURCE), new ArrayList<>(), (newValue) -> {
			if (newValue != null) {
				updateData(KEY_SOURCE, newValue);
				updateData(KEY_SOURCE_ID, getIdFromName((String) newValue));
			}
		});

		loadSource();

		return container;
	}

	// ****************************************************************
	// Private
	// ****************************************************************

	protected String getIdFromName(String name) {
		for (WindowsAudioSource source : winAudioSources) {
			// Names match ignoring case, and the first match wins when two devices share a name.
			if (source.getName().equalsIgnoreCase(name)) {
				return source.getId();
			}
		}
		return "";
	}

	private String getAudioOutputTypeString(int audioType) {
		if (audioType == AUDIO_TYPE_INPUT) {
			return Messages.getString("WindowsAudio.source_type_input");
		}
		return Messages.getString("WindowsAudio.source_type_output");
	}

	private int getSourceTypeByString(String value) {
		// The value is compared with the localized input label, so any other text, including the
		// output label, maps to output. A null value would throw here.
		if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			return AUDIO_TYPE_INPUT;
		}
		return AUDIO_TYPE_OUTPUT;
	}

	private void loadSource() {
		int sourceType = (Integer) getData(KEY_SOURCE_TYPE);
		if (sourceType == AUDIO_TYPE_INPUT) {
			winAudioSources = WindowsAudioApi.get().getSourcesIn();
		} else {
			// Any type other than input fetches the output devices.
			winAudioSources = WindowsAudioApi.get().getSourcesOut();
		}
		// The device list is fetched before this runs; the Runnable then reads the field on the FX
		// thread to rebuild the items.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				winAudioSourcesComboBox.getItems().clear();
				for (WindowsAudioSource source : winAudioSources) {
					winAudioSourcesComboBox.getItems().add(source.getName());
				}	
				String sourceName = (String) getData(SetVolumeWindowsAudioSourceAction.KEY_SOURCE);
				// The stored name is reselected even when it is not in the freshly loaded list.
				if (sourceName != null) {
					winAudioSourcesComboBox.setValue(sourceName);
				}
			}
		});		
	}
}
