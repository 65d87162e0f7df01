package app.core.utilities;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.SelectedAction;
import app.core.objects.TouchObject;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Keeps the actions selected in one action list of the button editor and the actions copied for
 * pasting. Tab numbers are those of the editor: 0 the press list, 1 the event list, 2 the hold
 * slots. Copies are kept as JSON, so pasting makes new, independent actions.
 */
public class MultiActionSelectManager {

	private static MultiActionSelectManager instance;

	/** A selected action and its index in its list. */
	private static class Selection {
		int index;
		final BaseAction action;

		Selection(int index, BaseAction action) {
			this.index = index;
			this.action = action;
		}
	}

	private final ArrayList<Selection> selected = new ArrayList<>();
	private int selectedTab = -1;
	private final ArrayList<String> copied = new ArrayList<>();

	private MultiActionSelectManager() {
	}

	public static synchronized MultiActionSelectManager getInstance() {
		if (instance == null) {
			instance = new MultiActionSelectManager();
		}
		return instance;
	}

	public void clearSelected() {
		selected.clear();
		selectedTab = -1;
	}

	/**
	 * Follows a move of the action at index from to index to, shifting the indexes in between.
	 */
	public void changeSelected(int from, int to) {
		// Moving 1 to 3: the entry at 1 becomes 3, and those at 2 and 3 shift down to 1 and 2.
		// Indexes outside 1..3 stay.
		for (Selection selection : selected) {
			if (selection.index == from) {
				selection.index = to;
			} else if (from < to && selection.index > from && selection.index <= to) {
				selection.index--;
			} else if (from > to && selection.index >= to && selection.index < from) {
				selection.index++;
			}
		}
	}

	public int getSelectedCount() {
		return selected.size();
	}

	public int getCopiedCount() {
		return copied.size();
	}

	/**
	 * Replaces the copied actions by this one.
	 */
	public void copy(SelectedAction action) {
		copied.clear();
		copied.add(action.getJson());
	}

	/**
	 * Replaces the copied actions by the selected ones, in list order.
	 */
	public void copyAllSelected() {
		// An empty selection keeps the earlier copies instead of clearing them.
		if (selected.isEmpty()) {
			return;
		}
		copied.clear();
		copied.addAll(selectedJsonInOrder());
	}

	/**
	 * Adds new actions made from the copied ones at the given index, or at the end when the index
	 * is negative.
	 */
	public void pasteInto(TouchObject touchObject, int tab, int index) {
		// Pasting makes fresh actions from the stored JSON, so the same copies can be pasted any
		// number of times.
		insert(touchObject, tab, index, new ArrayList<>(copied));
	}

	/**
	 * Adds copies of the selected actions at the given index.
	 */
	public void duplicateSelected(TouchObject touchObject, int tab, int index) {
		insert(touchObject, tab, index, selectedJsonInOrder());
	}

	/**
	 * Adds a copy of the given action at the given index.
	 */
	public void duplicateInto(SelectedAction action, TouchObject touchObject, int tab, int index) {
		ArrayList<String> json = new ArrayList<>();
		json.add(action.getJson());
		insert(touchObject, tab, index, json);
	}

	/**
	 * Removes the selected actions from the list of the given tab and clears the selection.
	 */
	public void deleteAllSelected(TouchObject touchObject, int tab) {
		ArrayList<BaseAction> list = listOf(touchObject, tab);
		// Only removes when the selection belongs to this tab; the selection is cleared either
		// way. Removal goes by action, not index, so each removal leaves the other targets valid.
		if (list != null && tab == selectedTab) {
			for (Selection selection : selected) {
				list.remove(selection.action);
			}
		}
		clearSelected();
	}

	/**
	 * Adds the action to the selection or removes it, following its selected flag. Selecting in
	 * another tab starts a new selection.
	 */
	public void updateSelected(int index, BaseAction action, int tab) {
		if (tab != selectedTab) {
			clearSelected();
			selectedTab = tab;
		}
		// Any entry at this index goes first, so an index is never held twice and a deselected
		// action just stays out.
		selected.removeIf(selection -> selection.index == index);
		if (action.isSelected()) {
			selected.add(new Selection(index, action));
		}
	}

	/**
	 * Selects every action of the list.
	 */
	public void selectAll(int tab, ArrayList<BaseAction> actions) {
		clearSelected();
		selectedTab = tab;
		for (int i = 0; i < actions.size(); i++) {
			selected.add(new Selection(i, actions.get(i)));
		}
	}

	private ArrayList<String> selectedJsonInOrder() {
		ArrayList<Selection> ordered = new ArrayList<>(selected);
		// Sorting by index keeps list order whatever order the actions were clicked in.
		ordered.sort(Comparator.comparingInt(selection -> selection.index));
		ArrayList<String> json = new ArrayList<>();
		for (Selection selection : ordered) {
			json.add(selection.action.toJsonString());
		}
		return json;
	}

	private static ArrayList<BaseAction> listOf(TouchObject touchObject, int tab) {
		if (touchObject == null) {
			return null;
		}
		switch (tab) {
			case 0:
				return touchObject.getActions();
			case 1:
				return touchObject.getEvents();
			default:
				return null;
		}
	}

	/**
	 * Makes actions from the JSON and puts them at the index (the end when it is negative). In the
	 * hold tab the first action fills the matching hold slot.
	 */
	private static void insert(TouchObject touchObject, int tab, int index, ArrayList<String> jsonList) {
		if (touchObject == null) {
			return;
		}
		ArrayList<BaseAction> list = listOf(touchObject, tab);
		// Tabs without a list are the hold slots. Only the first action that can be made fills a
		// slot; the rest are ignored.
		if (list == null) {
			for (String json : jsonList) {
				BaseAction action = ActionFactory.getActionFromJsonString(json);
				if (action != null) {
					if (action instanceof ChangeButtonVisualsAction) {
						touchObject.setHoldChangeVisualAction(action);
					} else {
						touchObject.setHoldAction(action);
					}
					return;
				}
			}
			return;
		}
		// Clamped to the end: index 7 in a list of 3 inserts at 3.
		int position = index < 0 ? list.size() : Math.min(index, list.size());
		for (String json : jsonList) {
			BaseAction action = ActionFactory.getActionFromJsonString(json);
			if (action == null) {
				continue;
			}
			// Actions pasted into the event list are marked as used in an event.
			if (tab == 1) {
				action.setIsUsedInEvent(true);
			}
			// Advancing the position keeps the new actions in their original order; JSON that made
			// no action takes no place.
			list.add(position++, action);
		}
	}
}
