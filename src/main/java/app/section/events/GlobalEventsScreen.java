/*
 * Shows the global events held by GlobalEventManager in a list and lets the user create, edit,
 * rename and delete them. Each change goes through the manager, which writes the data file, and
 * then reload copies the manager's entries into the list again. Creating an entry works as
 * follows: pick a supported event type, ask for a name, build the event by reflection, give it an
 * unused random id, save it and open the flow editor on it. The editor's callback saves and
 * reloads.
 */
package app.section.events;

import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.mainscreen.BaseMainScreenView;
import app.mainscreen.MainStage;
import app.section.flows.FlowTemplate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Global events tab: a list of global events to add, edit, rename and delete. A new entry
 * starts with the event chosen from those global events react to; its actions are added in the
 * flow editor. Double-click edits an entry; the context menu has the other commands.
 */
public class GlobalEventsScreen extends BaseMainScreenView {

	/**
	 * Holds the manager's own entry objects rather than copies, so a rename or edit made through a
	 * row changes the stored entry before it is saved.
	 */
	private final ListView<FlowTemplate> listView = new ListView<>();

	public GlobalEventsScreen() {
		setPadding(new Insets(16));
		setSpacing(10);
		getStyleClass().add("generalTabBackground");

		Label title = new Label(Messages.getString("GlobalEventsScreen.title"));
		title.getStyleClass().add("panelSubTitle");

		Button addButton = new Button(Messages.getString("GlobalEventsScreen.add"));
		addButton.setOnAction(event -> add());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox header = new HBox(10, title, spacer, addButton);
		header.setAlignment(Pos.CENTER_LEFT);

		listView.setCellFactory(view -> new EventCell());
		// A double-click with nothing selected passes null, which edit ignores.
		listView.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				edit(listView.getSelectionModel().getSelectedItem());
			}
		});
		VBox.setVgrow(listView, Priority.ALWAYS);

		getChildren().addAll(header, listView);
		// Filled at the end of the constructor, once the cell factory is set.
		reload();
	}

	private void reload() {
		// setAll replaces the whole list, so entries removed in the manager disappear from the
		// view.
		listView.getItems().setAll(GlobalEventManager.get().getEvents());
	}

	/**
	 * Returns null for a cancelled dialog or blank text, otherwise the text without surrounding
	 * spaces: "  Lamp  " gives "Lamp".
	 */
	private String askName(String title, String initial) {
		TextInputDialog dialog = new TextInputDialog(initial);
		dialog.setTitle(title);
		dialog.setHeaderText(Messages.getString("GlobalEventsScreen.name"));
		Optional<String> result = dialog.showAndWait();
		if (result.isEmpty() || result.get().isBlank()) {
			return null;
		}
		return result.get().trim();
	}

	private void add() {
		Map<String, ActionInfo> choices = new LinkedHashMap<>();
		// Takes catalogue category 1 with an empty filter and keeps only events whose class the
		// manager reacts to; putIfAbsent keeps the first entry of each display name, so duplicate
		// names appear once.
		for (ActionInfo info : ActionManager.getFilteredCategoryActionsList(1, "").getActions()) {
			if (info.isEvent() && GlobalEventManager.isSupportedEvent(info.getActionWindowClass())) {
				choices.putIfAbsent(info.getName(), info);
			}
		}
		// LinkedHashMap keeps catalogue order, so the first supported event is preselected.
		ChoiceDialog<String> dialog = new ChoiceDialog<>(choices.keySet().iterator().next(), choices.keySet());
		dialog.setTitle(Messages.getString("GlobalEventsScreen.add"));
		dialog.setHeaderText(Messages.getString("GlobalEventsScreen.event"));
		Optional<String> choice = dialog.showAndWait();
		if (choice.isEmpty()) {
			return;
		}
		// The chosen event's name is offered as the default entry name.
		String name = askName(Messages.getString("GlobalEventsScreen.add"), choice.get());
		if (name == null) {
			return;
		}
		// Null means the reflection failed and createEvent has already logged it.
		BaseAction event = createEvent(choices.get(choice.get()));
		if (event == null) {
			return;
		}
		int id;
		// Draws ids from 1 to Integer.MAX_VALUE - 1, since the upper bound is exclusive, until one
		// no stored entry uses; 0 and negative ids never come out.
		do {
			id = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
		} while (GlobalEventManager.get().hasEventWithId(id));
		FlowTemplate entry = new FlowTemplate(id, name);
		entry.getFlow().add(event);
		// The entry is stored before the editor opens, so an entry holding only its event exists
		// even if no actions are added.
		GlobalEventManager.get().addAndSave(entry);
		reload();
		// The editor opens right away so actions can be added after the event.
		edit(entry);
	}

	/**
	 * @return the event of the catalogue entry, set up with the entry's state id or mode
	 */
	private static BaseAction createEvent(ActionInfo info) {
		try {
			// Needs a public no-argument constructor; a missing or failing constructor ends in the
			// catch below.
			BaseAction event = (BaseAction) info.getActionWindowClass().getConstructor().newInstance();
			if (event instanceof OnStateAwarenessChangedEvent && info.getArgs() != null && info.getArgs().length > 0) {
				OnStateAwarenessChangedEvent stateEvent = (OnStateAwarenessChangedEvent) event;
				// The first catalogue argument is either a state id or one of the markers "-1" for
				// custom state mode and "-2" for plug-in state mode.
				if ("-1".equals(info.getArgs()[0])) {
					stateEvent.setIsCustomStateMode();
				} else if ("-2".equals(info.getArgs()[0])) {
					stateEvent.setIsPluginStateMode();
				} else {
					stateEvent.setStateId((String) info.getArgs()[0]);
				}
			}
			return event;
		} catch (ReflectiveOperationException e) {
			Logger.get().logError("Global Events", "Could not add " + info.getName() + ": " + e.getMessage());
			return null;
		}
	}

	private void edit(FlowTemplate entry) {
		if (entry == null) {
			return;
		}
		// The editor works on the entry itself; the callback then writes every entry and reloads
		// so the action count in the row is current.
		FlowEditorStage editor = new FlowEditorStage(entry, false, () -> {
			GlobalEventManager.get().save();
			reload();
		});
		// Without a main stage the editor opens with no owner window.
		if (MainStage.ref != null) {
			editor.initOwner(MainStage.ref);
		}
		editor.show();
	}

	private void rename(FlowTemplate entry) {
		// The entry is renamed in place and all entries are saved; names are not checked for
		// duplicates here.
		String name = askName(Messages.getString("GlobalEventsScreen.rename"), entry.getName());
		if (name != null) {
			entry.setName(name);
			GlobalEventManager.get().save();
			reload();
		}
	}

	private void delete(FlowTemplate entry) {
		if (entry == null) {
			return;
		}
		// orElse treats closing the dialog without an answer as No.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION, Messages.getString("GlobalEventsScreen.delete_confirm"), ButtonType.YES, ButtonType.NO);
		alert.setHeaderText(null);
		if (alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
			GlobalEventManager.get().removeAndSave(entry);
			reload();
		}
	}

	@Override
	public void updateVisuals() {
		// Picks up changes made to the manager elsewhere.
		reload();
	}

	@Override
	public void handleKeyDelete() {
		// A null selection is ignored by delete.
		delete(listView.getSelectionModel().getSelectedItem());
	}

	/**
	 * An entry shows its name and number of actions, with edit, rename and delete in its context
	 * menu.
	 */
	private class EventCell extends ListCell<FlowTemplate> {
		@Override
		protected void updateItem(FlowTemplate item, boolean empty) {
			// Must run first so the cell's own state matches the new item.
			super.updateItem(item, empty);
			// Cells are reused, so an empty one has to drop the text and menu of the entry it
			// showed before.
			if (empty || item == null) {
				setText(null);
				setContextMenu(null);
				return;
			}
			// The count is the whole list, event included: a new entry shows (1) for its starting
			// event.
			setText(item.getName() + "  (" + item.getFlow().size() + ")");
			MenuItem edit = new MenuItem(Messages.getString("GlobalEventsScreen.edit"));
			edit.setOnAction(event -> edit(item));
			MenuItem rename = new MenuItem(Messages.getString("GlobalEventsScreen.rename"));
			rename.setOnAction(event -> rename(item));
			MenuItem delete = new MenuItem(Messages.getString("GlobalEventsScreen.delete"));
			delete.setOnAction(event -> delete(item));
			// A new menu is built on each update, so its items act on the current item, not one
			// the reused cell showed earlier.
			setContextMenu(new ContextMenu(edit, rename, delete));
		}
	}
}
