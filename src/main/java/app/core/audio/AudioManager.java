/*
 * Plays audio files through Java Sound and lists the mixers that can receive them. A lazily
 * created singleton, on first access, opens a mono 8-bit 44.1 kHz source line and keeps it started
 * until close is called. Each call to play opens a new Clip on a mixer chosen by name, or on the
 * system default. It decodes .mp3 input to 16-bit PCM, sets the gain and closes the clip when it
 * stops. Failures are printed or logged rather than thrown.
 */
package app.core.audio;

import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioManager {

	/**
	 * Single shared instance, assigned only inside the class lock in get.
	 */
	private static AudioManager instance;
	/**
	 * Set by createAudioDeviceHack. It stays null if getting the line failed, which is why close
	 * checks it.
	 */
	private SourceDataLine outputPort = null;

	private AudioManager() {
	}

	/**
	 * Returns the one instance, creating and loading it on the first call. The second null check
	 * inside the lock stops two threads that both saw null from each creating an instance.
	 */
	public static AudioManager get() {
		if (instance == null) {
			synchronized (AudioManager.class) {
				if (instance == null) {
					instance = new AudioManager();
					// loaded inside the lock, so only the first caller opens an output line
					instance.load();
				}
			}
		}
		return instance;
	}

	private void load() {
		createAudioDeviceHack();
	}

	/** Opens and starts a mono 8-bit output line that is kept open */
	private void createAudioDeviceHack() {
		try {

			// 44,100 samples per second, 8 bits per sample, one channel, signed, big-endian.
			final AudioFormat format = new AudioFormat(44100.0f, 8, 1, true, true);
			final DataLine.Info outputPortInf = new DataLine.Info(SourceDataLine.class, format);

			this.outputPort = (SourceDataLine) AudioSystem.getLine(outputPortInf);

			outputPort.open();
			outputPort.start();
		}
		catch (final LineUnavailableException e) {
			e.printStackTrace();
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops and closes only the kept-open line. Clips started by play are not touched here, since
	 * they close themselves on STOP.
	 */
	public void close() {
		if (outputPort != null) {
			outputPort.stop();
			outputPort.close();
		}
	}

	public void play(String audioFile, String source, double volumePercentage) {
		// The file is read into the clip when it opens, so the stream is closed after this block.
		try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new File(audioFile))) {

			Clip clip = null;
			// A null or blank source, or the name "Default" in any case, skips the mixer search. A
			// name that matches no mixer also leaves clip null, so both cases fall back to the
			// default clip below.
			if (source != null && !source.isBlank() && !source.equalsIgnoreCase("Default")) {
				// Try finding audio mixer
				for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
					if (mi.getName().equalsIgnoreCase(source)) {
						clip = AudioSystem.getClip(mi);
						break;
					}
				}
			}

			if (clip == null) {
				clip = AudioSystem.getClip();
			}

			if (audioFile.endsWith(".mp3")) {

				AudioFormat baseFormat = audioInputStream.getFormat();
				// Keeps the source rate and channel count but uses 16 bits per sample, so the
				// frame size is 2 bytes per channel: stereo gives 16 * 2 / 8 = 4 bytes per frame.
				AudioFormat decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, baseFormat.getSampleRate(), 16, baseFormat.getChannels(), 16 * baseFormat.getChannels() / 8, baseFormat.getSampleRate(), baseFormat.isBigEndian());

				AudioInputStream decodedInput = AudioSystem.getAudioInputStream(decodedFormat, audioInputStream);
				clip.open(decodedInput);
			}
			else {
				clip.open(audioInputStream);
			}

			final FloatControl masterGain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
			// Turns a percentage into decibels: 100 gives 20 * log10(1) = 0 dB, 50 gives about
			// -6.02 dB, and 10 gives -20 dB.
			masterGain.setValue(20.0f * (float) Math.log10(volumePercentage * 0.01));

			// a clip that has played to its end is closed, which frees its line
			clip.addLineListener(event -> {
				if (event.getType() == LineEvent.Type.STOP) {
					event.getLine().close();
				}
			});
			// start returns at once, so playback goes on after play returns and the listener above
			// handles the cleanup.
			clip.start();
		}
		catch (final UnsupportedAudioFileException | IOException e) {
			Logger.get().logError("Media Playback", "Could not play audio file, info:\n" + "File: " + audioFile + "\n" + "Source: " + source + "\n" + "Exception type: (UnsupportedAudioFileException, IOException)" + "Error: " + e.getMessage());
			e.printStackTrace();
		}
		catch (final LineUnavailableException e) {
			Logger.get().logError("Media Playback", "Could not play audio file, info:\n" + "File: " + audioFile + "\n" + "Source: " + source + "\n" + "Exception type: (LineUnavailableException)" + "Error: " + e.getMessage());
			e.printStackTrace();
		}
		catch (final Exception e) {
			Logger.get().logError("Media Playback", "Could not play audio file, info:\n" + "File: " + audioFile + "\n" + "Source: " + source + "\n" + "Exception type: (Exception)" + "Error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Collects the name of every mixer whose trimmed description is not "Port Mixer", ignoring
	 * case. These names are what play matches its source argument against.
	 */
	public ArrayList<String> getOutputDevices() {
		final ArrayList<String> result = new ArrayList<>();
		for (final Mixer.Info mi : AudioSystem.getMixerInfo()) {
			if (!mi.getDescription().trim().equalsIgnoreCase("Port Mixer")) {
				result.add(mi.getName());
			}
		}

		return result;
	}

}
