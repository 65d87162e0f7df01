/*
 * Walks every action in the list returned with an empty filter whose category is in
 * INTEGRATION_CATEGORIES, and builds each action's editing row on the FX thread. It fills every
 * text field, picks the last choice in every combo box, then serializes the action. A row that has
 * editors but leaves the JSON unchanged is reported as a problem. So is JSON that does not read
 * back through ActionFactory as the same class with the same JSON. Problems are collected instead
 * of thrown, so one run reports them all.
 */
package app.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.core.api.actions.ActionFactory;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;
import app.core.views.TextFieldWithTag;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

class IntegrationEntriesTest {

	/**
	 * Category ids treated as integrations; entries of every other category are skipped.
	 */
	private static final Set<Integer> INTEGRATION_CATEGORIES = Set.of(6, 7, 8, 10, 11, 15, 18, 19);

	@Test
	void everyIntegrationEntryIsEditedInItsRowAndSavedWithTheChoices() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		Platform.setImplicitExit(false);
		List<String> problems = new ArrayList<>();
		int checked = 0;
		for (ActionInfo info : ActionManager.getFilteredCategoryActionsList(1, "").getActions()) {
			if (!INTEGRATION_CATEGORIES.contains(info.getCat())) {
				continue;
			}
			checked++;
			// A fresh instance made through the public no-argument constructor of the entry's
			// class.
			BaseAction action = (BaseAction) info.getActionWindowClass().getConstructor().newInstance();
			String[] saved = new String[1];
			CountDownLatch done = new CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					// JSON before editing, used to tell whether the row wrote anything back.
					String fresh = action.toJsonString();
					Pane row = action.getActionLayout(10, 0, 0, 10, 10);
					Stage editor = new Stage();
					editor.setScene(new Scene(row));
					editor.show();
					// the user types into every field and picks the last entry of every list
					for (Node node : row.lookupAll(".text-field")) {
						((TextField) node).setText("typed");
					}
					for (Node node : row.lookupAll(".combo-box")) {
						((ComboBox<?>) node).getSelectionModel().selectLast();
					}
					editor.close();
					saved[0] = action.toJsonString();
					// Only rows with a combo box or a TextFieldWithTag count as having an editor;
					// other rows are not required to change the JSON.
					boolean hasEditor = row.lookupAll(".combo-box").size() > 0
							|| row.lookupAll("*").stream().anyMatch(node -> node instanceof TextFieldWithTag);
					if (hasEditor && saved[0].equals(fresh)) {
						problems.add(info.getName() + ": the row changed nothing");
					}
					BaseAction back = ActionFactory.getActionFromJsonString(saved[0]);
					// The read-back action's layout is built before the comparison, so JSON that
					// changes when the row is built also counts as a mismatch.
					back.getActionLayout(10, 0, 0, 10, 10);
					if (back.getClass() != action.getClass() || !back.toJsonString().equals(saved[0])) {
						problems.add(saved[0] + " read back as " + back.toJsonString());
					}
				} catch (RuntimeException e) {
					// Only RuntimeException is recorded, but the latch counts down in finally for
					// any outcome.
					problems.add(info.getName() + ": " + e);
				} finally {
					done.countDown();
				}
			});
			// Entries are checked one at a time, with up to 10 seconds for each.
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
		// At least 20 entries must be checked, so an empty or wrong category set cannot pass.
		assertTrue(checked >= 20, "integration entries: " + checked);
		assertEquals(List.of(), problems);
	}
}
