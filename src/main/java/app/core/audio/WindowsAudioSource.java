package app.core.audio;

/**
 * An audio device of Windows, as the companion services program reports it.
 */
public class WindowsAudioSource {

	private final String id;
	private final String name;

	/**
	 * @param id   the device id
	 * @param name the device name shown to the user
	 */
	public WindowsAudioSource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Lists that render this object show the device name.
		return name;
	}
}
