package app.core.audio.msg;

/**
 * Asks to set the volume of one Windows audio device. Posted on the event bus (PubSub).
 */
public class SetVolumeWindowsAudioSourceMsg {

	private final String sourceId;
	/**
	 * Only 0 and 1 are given meaning; nothing here checks the type or that the volume lies within
	 * 0 to 100.
	 */
	private final int sourceType;
	private final int volume;

	/**
	 * @param sourceId   the device id
	 * @param sourceType 0 output, 1 input
	 * @param volume     0 to 100
	 */
	public SetVolumeWindowsAudioSourceMsg(String sourceId, int sourceType, int volume) {
		this.sourceId = sourceId;
		this.sourceType = sourceType;
		this.volume = volume;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getVolume() {
		return volume;
	}
}
