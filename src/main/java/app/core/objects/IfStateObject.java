package app.core.objects;

/**
 * The state of one open if block: whether its condition held, whether the else has not yet been
 * passed, and whether the enclosing block is in its active branch.
 */
public class IfStateObject {

	/**
	 * The fields are public and mutable, so the state is changed in place rather than replaced.
	 */
	public boolean isTrue;
	public boolean isBeforeElse;
	public boolean parentState;

	public IfStateObject(boolean isTrue, boolean isBeforeElse, boolean parentState) {
		this.isTrue = isTrue;
		this.isBeforeElse = isBeforeElse;
		this.parentState = parentState;
	}
}
