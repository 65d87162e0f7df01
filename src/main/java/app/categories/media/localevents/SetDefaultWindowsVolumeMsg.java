package app.categories.media.localevents;

/**
 * Asks to set the volume of the default Windows output or input device. Posted on the event bus
 * (PubSub).
 */
public class SetDefaultWindowsVolumeMsg {

	private final int sourceType;
	private final int volume;

	/**
	 * @param sourceType 0 output, 1 input
	 * @param volume     0 to 100
	 */
	public SetDefaultWindowsVolumeMsg(int sourceType, int volume) {
		// Both values are stored as given, with no range check.
		this.sourceType = sourceType;
		this.volume = volume;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getVolume() {
		return volume;
	}
}
