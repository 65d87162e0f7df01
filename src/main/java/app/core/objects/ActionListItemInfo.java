package app.core.objects;

import java.util.ArrayList;

/**
 * Layout information for one line of an action list in the button editor: its nesting level, the
 * types of the blocks that enclose it, whether it is a plain action, and an error code.
 */
public class ActionListItemInfo {

	private int level = 0;
	/**
	 * Replaced, not changed, by copyLevelTypes.
	 */
	private ArrayList<Integer> levelTypes = new ArrayList<>();
	private boolean stickToTop = false;
	private int errorCode = 0;

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * The types of the enclosing blocks, outermost first.
	 */
	public ArrayList<Integer> getLevelTypes() {
		// The stored list itself; changes to it change this item.
		return levelTypes;
	}

	/**
	 * Stores a copy of the given list, so later changes to it do not reach this item.
	 */
	public void copyLevelTypes(ArrayList<Integer> types) {
		// A list passed here and appended to later leaves this item's types as they were at the
		// call.
		levelTypes = new ArrayList<>(types);
	}

	public boolean isStickToTop() {
		return stickToTop;
	}

	public void setStickToTop(boolean stickToTop) {
		this.stickToTop = stickToTop;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
