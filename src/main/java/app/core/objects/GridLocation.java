package app.core.objects;

import java.io.Serializable;

/**
 * A cell of a page grid: column x and row y, both starting at 0. (-1, -1) means no location.
 */
public class GridLocation implements Serializable {

	private static final long serialVersionUID = -6237706123415263385L;

	/** The location used when there is none. */
	public static final GridLocation EMPTY = new GridLocation(-1, -1);

	public int x;
	public int y;

	public GridLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public GridLocation copy() {
		return new GridLocation(x, y);
	}

	/**
	 * @return true when the other location points at the same cell
	 */
	public boolean isSame(GridLocation other) {
		return other != null && other.x == x && other.y == y;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GridLocation && isSame((GridLocation) obj);
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only x and y; (1, 2) hashes to 33. Changing x or y of a
		// location used as a hash key makes it unfindable.
		return 31 * x + y;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
