package app.core.objects;

/**
 * A request, posted on the event bus, to open a page (type 1001) or a button on a page in the
 * button editor (type 1002).
 */
public class DeepLink {

	/**
	 * All fields are final, so every subscriber that receives the link sees the same values.
	 */
	private final int type;
	private final String id;
	private final GridLocation location;

	/**
	 * @param type 1001 to open the page, 1002 to open the button at the location
	 * @param id the path of the page
	 * @param location the grid location of the button, may be null for type 1001
	 */
	public DeepLink(int type, String id, GridLocation location) {
		this.type = type;
		this.id = id;
		// Null for type 1001; runAction passes a location only for 1002.
		this.location = location;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return the path of the page
	 */
	public String getId() {
		return id;
	}

	public GridLocation getLocation() {
		return location;
	}
}
