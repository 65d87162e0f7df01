package app.integrations.slobs.v2;

/**
 * An item of Streamlabs OBS (a source, scene or scene collection) with its id and name.
 */
public class StreamlabsObsNode {

	private final String id;
	private final String name;

	/**
	 * Neither value is checked; null or empty id and name are kept as given.
	 */
	public StreamlabsObsNode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
