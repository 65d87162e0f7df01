/*
 * Tests copy, paste, duplicate and delete in MultiActionSelectManager, using a button whose
 * actions are CreateFileAction entries told apart by their file paths. The helper select marks an
 * action as selected and reports its index, the action and its tab to the manager. The helper
 * paths reads back the file paths in order so that results can be compared as lists. Both tests
 * use the manager from getInstance, so the selection is cleared before it is built up.
 */
package app.core.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.actions.BaseAction;
import app.core.objects.SelectedAction;
import app.core.objects.TouchObject;

class MultiActionSelectManagerTest {

	/**
	 * Selection and copied actions live in this manager across calls, so each step depends on the
	 * calls before it.
	 */
	private final MultiActionSelectManager manager = MultiActionSelectManager.getInstance();

	@Test
	void copiedActionsArePastedAsNewActionsWithTheirData() {
		TouchObject button = buttonWith("/a", "/b");
		manager.clearSelected();
		// Index 1 is selected before index 0, yet the paste below gives /a then /b, so the copy
		// follows list order and not the order of selection.
		select(button, 1, 0);
		select(button, 0, 0);
		manager.copyAllSelected();
		// Tab 0 with index -1 appends at the end of the action list, so [/a,/b] becomes
		// [/a,/b,/a,/b].
		manager.pasteInto(button, 0, -1);

		assertEquals(List.of("/a", "/b", "/a", "/b"), paths(button.getActions()));
		// The pasted action is a different object, and changing its path leaves the original at
		// /a, so paste builds new actions from the copied data.
		assertNotSame(button.getActions().get(0), button.getActions().get(2));
		((CreateFileAction) button.getActions().get(2)).setFilePath("/c");
		assertEquals("/a", ((CreateFileAction) button.getActions().get(0)).getFilePath());
	}

	@Test
	void pasteDuplicateAndDeleteFollowTheTabAndIndex() {
		TouchObject button = buttonWith("/a", "/b");
		// copy takes a SelectedAction made of an index and the action's JSON, here the JSON of /b.
		manager.copy(new SelectedAction(1, button.getActions().get(1).toJsonString()));
		// Index 0 inserts at the front, so the list becomes [/b,/a,/b].
		manager.pasteInto(button, 0, 0);
		// Index 99 lies past the end, and the result shows the duplicate appended: [/b,/a,/b,/b].
		manager.duplicateInto(new SelectedAction(2, button.getActions().get(2).toJsonString()), button, 0, 99);
		assertEquals(List.of("/b", "/a", "/b", "/b"), paths(button.getActions()));

		// Tab 1 pastes into the button's events list instead of its actions, and -1 appends there.
		manager.pasteInto(button, 1, -1);
		assertEquals(List.of("/b"), paths(button.getEvents()));

		// the hold tab has one slot for an action and one for visuals
		manager.pasteInto(button, 2, 0);
		manager.copy(new SelectedAction(0, new ChangeButtonVisualsAction().toJsonString()));
		// The visuals action fills the visuals slot and leaves in place the /b hold action from
		// the previous paste.
		manager.pasteInto(button, 2, 0);
		assertEquals("/b", ((CreateFileAction) button.getHoldAction()).getFilePath());
		assertTrue(button.getHoldChangeVisualAction() instanceof ChangeButtonVisualsAction);

		// a selection belongs to one tab: deleting in another removes nothing
		manager.clearSelected();
		select(button, 0, 0);
		manager.deleteAllSelected(button, 1);
		assertEquals(4, button.getActions().size());
		select(button, 0, 0);
		select(button, 3, 0);
		BaseAction kept = button.getActions().get(1);
		// Deleting indices 0 and 3 from [/b,/a,/b,/b] leaves [/a,/b]: the action that was at index
		// 1 is now first and is the same object, and no selection remains.
		manager.deleteAllSelected(button, 0);
		assertEquals(2, button.getActions().size());
		assertSame(kept, button.getActions().get(0));
		assertEquals(0, manager.getSelectedCount());
	}

	/**
	 * Both calls are made: setSelected flags the action itself, and updateSelected passes its
	 * index, the action and its tab to the manager.
	 */
	private void select(TouchObject button, int index, int tab) {
		BaseAction action = button.getActions().get(index);
		action.setSelected(true);
		manager.updateSelected(index, action, tab);
	}

	private static TouchObject buttonWith(String... paths) {
		TouchObject button = new TouchObject();
		for (String path : paths) {
			CreateFileAction action = new CreateFileAction();
			action.setFilePath(path);
			button.getActions().add(action);
		}
		return button;
	}

	private static List<String> paths(List<BaseAction> actions) {
		// Each entry is cast, so this helper only accepts lists of CreateFileAction.
		return actions.stream().map(action -> ((CreateFileAction) action).getFilePath()).collect(Collectors.toList());
	}
}
