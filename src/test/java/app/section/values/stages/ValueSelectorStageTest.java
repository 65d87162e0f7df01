package app.section.values.stages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import app.core.objects.IntStringPair;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class ValueSelectorStageTest {

	@Test
	@SuppressWarnings("unchecked")
	void theSearchNarrowsTheTreeAndPickingAValueCallsBack() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// the program keeps the toolkit when its last window closes
		Platform.setImplicitExit(false);
		for (String id : new String[] { "i6pick", "i6other" }) {
			ValueManager.get().removeStateById(id);
			ValueManager.get().addAndSave(id, id + " name", "", new IntStringPair(Value.TYPE_TEXT, "Text"), "");
		}
		AtomicReference<ValueStructureModel> picked = new AtomicReference<>();
		ValueSelectorStage stage = onFx(() -> {
			ValueSelectorStage selector = new ValueSelectorStage(300, 300, "#ffffff", "#000000", false, picked::set);
			selector.show();
			((TextField) selector.getScene().getRoot().lookup(".text-field")).setText("I6PICK");
			return selector;
		});
		TreeView<ValueStructureModel> tree = (TreeView<ValueStructureModel>) stage.getScene().getRoot().lookup(".tree-view");
		List<TreeItem<ValueStructureModel>> items = tree.getRoot().getChildren();
		assertEquals(List.of("i6pick"), items.stream().map(i -> i.getValue().getStateObject().getId()).collect(Collectors.toList()));

		onFx(() -> {
			tree.getSelectionModel().select(items.get(0));
			tree.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		assertEquals("i6pick", picked.get().getStateObject().getId());
		assertFalse(onFx(stage::isShowing));
	}

	private static <T> T onFx(Supplier<T> supplier) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(supplier.get());
			} catch (RuntimeException e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}
}
