package app.core.api.actions;

import app.utils.ImagePool;

import javafx.scene.image.ImageView;

/**
 * One entry of the action tree in the button editor: either a category node or an action that can
 * be added. For an action, the class is either the action itself or a window that creates it.
 */
public class ActionInfo {

	private final String name;
	private final int cat;
	private ImageView catIcon;
	/**
	 * Category nodes have no class, args or event flag. Action entries have no icon.
	 */
	private final boolean isCatNode;
	private boolean isEvent = false;
	private Class<?> actionWindowClass;
	private Object[] args;

	/**
	 * A category node showing the given icon.
	 */
	public ActionInfo(String name, int cat, ImageView catIcon) {
		this.name = name;
		this.cat = cat;
		this.catIcon = catIcon;
		this.isCatNode = true;
	}

	/**
	 * A category node whose icon is loaded from the image pool by name; an empty name gives no
	 * icon.
	 */
	public ActionInfo(String name, int cat, String iconName) {
		this.name = name;
		this.cat = cat;
		// A null or empty name leaves the icon null, so getCatIcon can return null for a category
		// node too.
		if (iconName != null && !iconName.isEmpty()) {
			this.catIcon = new ImageView(ImagePool.get().getImage(iconName));
		}
		this.isCatNode = true;
	}

	/**
	 * An action entry. The args are handed to the action or window when it is created.
	 */
	public ActionInfo(String name, int cat, Class<?> actionWindowClass, Object[] args, boolean isEvent) {
		this.name = name;
		this.cat = cat;
		this.actionWindowClass = actionWindowClass;
		// Stored as given and may be null; the array is shared, not copied.
		this.args = args;
		this.isEvent = isEvent;
		this.isCatNode = false;
	}

	public String getName() {
		return name;
	}

	public int getCat() {
		return cat;
	}

	public ImageView getCatIcon() {
		return catIcon;
	}

	public boolean isCatNode() {
		return isCatNode;
	}

	public boolean isEvent() {
		return isEvent;
	}

	/**
	 * The action class, or the window class that creates the action; null for category nodes.
	 */
	public Class<?> getActionWindowClass() {
		return actionWindowClass;
	}

	/**
	 * The same array that was passed in, so changes to it reach every holder.
	 */
	public Object[] getArgs() {
		return args;
	}
}
