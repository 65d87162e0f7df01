package app.section.values;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import app.categories.states.actions.LogicSetCustomStateAction;
import app.core.objects.IntStringPair;
import app.core.states.StateAwarenessManager;
import app.frames.Messages;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.section.values.model.Value;
import app.section.values.model.ValueStructureModel;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.stage.Window;

class ValuesScreenTest {

	@Test
	void aValueAFlowUsesIsNotDeleted() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// the program keeps the toolkit when its last window closes
		Platform.setImplicitExit(false);
		ValueManager.get().removeStateById("i6used");
		ValueManager.get().addAndSave("i6used", "i6 used", "", new IntStringPair(Value.TYPE_TEXT, "Text"), "");
		FlowTemplate flow = new FlowTemplate(-6006, "i6 flow");
		LogicSetCustomStateAction set = new LogicSetCustomStateAction();
		set.setId("i6used");
		flow.getFlow().add(set);
		TemplateManager.get().add(flow, "");
		try {
			assertEquals(Messages.getString("ValuesScreen.value_in_use"), deleteAndAnswer(ButtonType.OK));
			assertNotNull(ValueManager.get().getValueById("i6used"));
		} finally {
			TemplateManager.get().getRoot().removeFlowById(flow.getId());
		}
		assertEquals(Messages.getString("ValuesScreen.delete_value_confirm"), deleteAndAnswer(ButtonType.YES));
		for (int i = 0; i < 50 && (ValueManager.get().getValueById("i6used") != null
				|| StateAwarenessManager.getInstance().getStateById("i6used") != null); i++) {
			Thread.sleep(100);
		}
		assertNull(ValueManager.get().getValueById("i6used"));
		assertNull(StateAwarenessManager.getInstance().getStateById("i6used"));
	}

	/**
	 * Selects the value in a new Values tab, presses Delete and answers the dialog that opens.
	 *
	 * @return the text of the dialog
	 */
	@SuppressWarnings("unchecked")
	private static String deleteAndAnswer(ButtonType answer) throws Exception {
		ValuesScreen screen = onFx(() -> {
			ValuesScreen view = new ValuesScreen();
			ListView<ValueStructureModel> list = (ListView<ValueStructureModel>) view.lookup(".list-view");
			list.getItems().stream().filter(m -> m.getStateObject() != null && m.getStateObject().getId().equals("i6used"))
					.forEach(m -> list.getSelectionModel().select(m));
			return view;
		});
		Platform.runLater(screen::handleKeyDelete);
		DialogPane dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = onFx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(DialogPane.class::isInstance).map(DialogPane.class::cast)
					.filter(d -> d.getContentText().startsWith(Messages.getString("ValuesScreen.value_in_use"))
							|| d.getContentText().startsWith(Messages.getString("ValuesScreen.delete_value_confirm")))
					.findFirst().orElse(null));
		}
		DialogPane shown = dialog;
		return onFx(() -> {
			((Button) shown.lookupButton(answer)).fire();
			return shown.getContentText();
		});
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
