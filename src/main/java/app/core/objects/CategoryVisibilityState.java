package app.core.objects;

/**
 * Whether one action category is shown in the action tree of the button editor. The name is the
 * category's displayed name.
 */
public class CategoryVisibilityState {

	/**
	 * The name is fixed at construction; only the visibility can change.
	 */
	private final String name;
	private boolean visible;

	public CategoryVisibilityState(String name, boolean visible) {
		this.name = name;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
