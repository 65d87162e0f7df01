/*
 * Plays an audio file on a chosen output device at a volume that is stored as text. The
 * constructor seeds three data entries: the path, the device and the volume. The layout controls
 * update these entries and doAction reads them back. Both the path and the volume go through
 * StateStore replacement on each run, so they can hold placeholders resolved from LocalStates.
 * doAction checks, in order, for a non-empty path, an existing file, a non-empty volume and then a
 * parsable volume; each failure logs an error and returns without playing, and the layout is built
 * once and then reused.
 */
package app.categories.media.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.audio.AudioManager;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.utils.StateStore;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class PlayAudioFileAdvancedAction extends BaseAction {
	private static final long serialVersionUID = -2324572936283495312L;

	public static final String TYPE = "PLAY_AUDIO_ADVANCED_ACTION";
	public static final String AUDIO_SOURCE_OPTION = "Default";

	private static final String KEY_PATH_AUDIO = "kPA";
	private static final String KEY_AUDIO_SOURCE = "kAS";
	private static final String KEY_VOLUME_PERCENTAGE = "kVP";

	public static final HashSet<Integer> IS_ALLOWED_IN;
	static {
		IS_ALLOWED_IN = new HashSet<>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public PlayAudioFileAdvancedAction() {
		super();

		// Meta
		setInfo("kActionType", TYPE);
		setInfo("kName", "Play Audio (Advanced)");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_play_advanced_audio"));
		setInfo("kCI", 4);
		setInfo("kColorIndex", 7);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Data
		addData(KEY_PATH_AUDIO, "");
		addData(KEY_AUDIO_SOURCE, "");
		// The volume is kept as a String rather than an Integer so it can hold placeholders, which
		// doAction resolves before parsing; the default is "100".
		addData(KEY_VOLUME_PERCENTAGE, "100");
	}

	@Override
	public void doAction(LocalStates localStates) {
		String audioPath = (String) getData(KEY_PATH_AUDIO);
		if (audioPath == null || audioPath.isEmpty()) {
			Logger.get().logError("Media Playback", "Cannot play an audio file path that is empty , skipping action");
			return;
		}

		// Replace variables with states
		audioPath = StateStore.formatWithStateReplacement(audioPath, localStates);

		// The existence check runs on the path after replacement, so a path built from states is
		// checked in its resolved form.
		File audioFile = new File(audioPath);
		if (!audioFile.exists()) {
			Logger.get().logError("Media Playback", "Cannot play audio file that does not exist, skipping action");
			return;
		}

		// Load audio source
		String audioSource = (String) getData(KEY_AUDIO_SOURCE);

		// Check volume
		String volume = (String) getData(KEY_VOLUME_PERCENTAGE);
		if (volume == null || volume.isEmpty()) {
			Logger.get().logError("Media Playback", "Cannot play an audio file when the volume is not set, skipping action");
			return;
		}

		// Replace variables with states
		volume = StateStore.formatWithStateReplacement(volume, localStates).trim();

		try {
			// setScale(2) with no rounding mode throws when more than two decimals would be lost,
			// so "50.125" fails and lands in the catch while "75" becomes 75.00 and then 75.0.
			// Non-numeric text fails in the BigDecimal constructor. The catch also takes any
			// exception thrown by play, under the same message.
			BigDecimal val = new BigDecimal(volume).setScale(2);
			AudioManager.get().play(audioFile.getAbsolutePath(), audioSource, val.doubleValue());

		} catch (Exception e) {
			Logger.get().logError("Media Playback", "Cannot play audio file. Volume value is not a correct value, skipping action");
		}
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The first built container is returned on every later call, so the controls and their
		// update callbacks are created once per action.
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);

		// Extensions
		ArrayList<String> extension = new ArrayList<>();
		extension.add("*.wav");
		extension.add("*.mp3");

		// UI
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("PlayAudioFileAdvancedAction.prefix_play_file"));
		// The file picker offers only the .wav and .mp3 patterns and writes the chosen path
		// straight into the data.
		container.addFileValueEnabled(InlineActionContainer.SECTION_MIDDLE, (String) getData(KEY_PATH_AUDIO), extension, newvalue -> updateData(KEY_PATH_AUDIO, newvalue), 1);

		// List of available audio interfaces
		ArrayList<String> options = new ArrayList<>();
		// "Default" is listed first, before the device names from AudioManager. The picked string
		// is stored as-is and later handed to play; the stored default is "", not "Default".
		options.add(PlayAudioFileAdvancedAction.AUDIO_SOURCE_OPTION);
		options.addAll(AudioManager.get().getOutputDevices());

		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_on_audio_device"));
		container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, (String) getData(KEY_AUDIO_SOURCE), options,
				(newValue) -> {
					updateData(KEY_AUDIO_SOURCE, newValue);
				});

		// Volume setting
		container.addLabel(InlineActionContainer.SECTION_MIDDLE, Messages.getString("PlayAudioFileAdvancedAction.prefix_with_volume"));
		// A free text field rather than a numeric picker, so the value is only checked when
		// doAction parses it.
		container.addText(InlineActionContainer.SECTION_END, (String) getData(KEY_VOLUME_PERCENTAGE),
				newvalue -> updateData(KEY_VOLUME_PERCENTAGE, newvalue));

		return container;
	}
}
