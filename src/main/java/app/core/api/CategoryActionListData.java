package app.core.api;

import app.core.api.actions.ActionInfo;

import java.util.ArrayList;

/**
 * The result of filtering the action catalogue: the ids of the categories that have something to
 * show and the matching actions.
 */
public class CategoryActionListData {

	private final ArrayList<Integer> categoriesToShow;
	private final ArrayList<ActionInfo> actions;

	public CategoryActionListData(ArrayList<Integer> categoriesToShow, ArrayList<ActionInfo> actions) {
		// The lists are kept as given, not copied; changes made through the getters show in this
		// object.
		this.categoriesToShow = categoriesToShow;
		this.actions = actions;
	}

	public ArrayList<Integer> getCategoriesToShow() {
		return categoriesToShow;
	}

	public ArrayList<ActionInfo> getActions() {
		return actions;
	}
}
