package app.core.objects;

/**
 * An integer key with a display text, used for choice lists (compare types, value types,
 * state options). The text is what a list shows.
 */
public class IntStringPair {

	private final int key;
	private final String value;

	public IntStringPair(int key, String value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Lists show this text, so two pairs with the same text look alike there.
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntStringPair)) {
			return false;
		}
		IntStringPair other = (IntStringPair) obj;
		// Key and text must both match, so the same key with another text is a different pair.
		return key == other.key && (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public int hashCode() {
		return key * 31 + (value == null ? 0 : value.hashCode());
	}
}
