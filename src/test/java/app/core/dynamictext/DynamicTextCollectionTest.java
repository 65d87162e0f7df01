/*
 * Builds the JavaFX context menu of values and local values and checks what each item hands to the
 * callback. Each fired item passes a DynamicVar with its code. That DynamicVar resolves its state
 * from StateAwarenessManager for values and from the given LocalStates for local values.
 */
package app.core.dynamictext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import app.core.dynamicvar.DynamicVar;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

class DynamicTextCollectionTest {

	@Test
	void theMenuOffersValuesAndLocalValuesWithTheirCodeAndCurrentState() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running
			// from another test, so that case is caught and ignored.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Removing the id first lets addAndSave start fresh. The stored value "1" is then
		// overridden by state "2", so the assertion shows the current state is read rather than
		// the stored one.
		ValueManager.get().removeStateById("i6menu");
		ValueManager.get().addAndSave("i6menu", "i6 menu value", "1", new IntStringPair(Value.TYPE_NUMBER, "Number"), "");
		StateAwarenessManager.getInstance().updateState("i6menu", "2");
		LocalStates localStates = new LocalStates();
		localStates.set("$local{4}", "four");

		AtomicReference<DynamicVar> chosen = new AtomicReference<>();
		CompletableFuture<ContextMenu> menu = new CompletableFuture<>();
		// The menu is built on the JavaFX thread; the future carries it back, and get waits up to
		// 30 seconds.
		Platform.runLater(() -> menu.complete(DynamicTextCollection.createStateContextMenu(chosen::set, true)));
		List<MenuItem> items = menu.get(30, TimeUnit.SECONDS).getItems();

		find(items, "i6 menu value").fire();
		assertEquals("$val{i6menu}", chosen.get().getCode());
		assertEquals("2", chosen.get().getCurrentState(null, null, false, localStates));
		find(items, "Local value 4").fire();
		assertEquals("$local{4}", chosen.get().getCode());
		assertEquals("four", chosen.get().getCurrentState(null, null, false, localStates));
	}

	private static MenuItem find(List<MenuItem> items, String text) {
		for (MenuItem item : items) {
			// Searches submenus depth-first and returns the first item whose text matches exactly.
			// If none matches it returns null, and the fire() call in the test then throws.
			MenuItem found = item instanceof Menu ? find(((Menu) item).getItems(), text) : text.equals(item.getText()) ? item : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
