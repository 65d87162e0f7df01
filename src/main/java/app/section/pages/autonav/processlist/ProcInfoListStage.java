package app.section.pages.autonav.processlist;

import app.frames.Messages;
import app.frames.TPStage;
import app.utils.JavaFXUtils;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stage that lists the current processes and their window titles.
 */
public class ProcInfoListStage extends TPStage {


	/**
	 * Can be used to check if the window is visible.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);

	/**
	 * This list holds the process/window title pairs
	 * of the current windows.
	 */
	private ListView<ProcInfoItem> listView;

	/**
	 * Constructor
	 */
	public ProcInfoListStage() {
		// The flag is raised before the window is built so callers checking it do not open a
		// second instance while this one is being constructed.
		isShown.set(true);
		// Registration must happen before the request below is posted, otherwise a synchronous
		// reply on the bus would find no subscriber.
		PubSub.get().register(this);

		initStyle(StageStyle.UNDECORATED);

		// Main view container.
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		// Border view container.
		BorderPane root = new BorderPane();
		// Title bar
		BorderPane titleBar = JavaFXUtils.addTitleBar(this,
				Messages.getString("AutoNavigation.window_title_list_of_current_processes_and_titles"),
				new EventHandler<Event>() {
					@Override
					public void handle(Event event) {
						// Routing through closeStage keeps the shown flag and the bus registration
						// in step with the window; calling close directly would leave both set.
						closeStage();
					}
				});
		setDraggable(titleBar);
		root.setTop(titleBar);
		// Main view
		root.setCenter(getMainView());
		stageContainer.getChildren().add(root);

		// Set the window title.
		setTitle(Messages.getString("AutoNavigation.window_title_list_of_current_processes_and_titles"));
		// Now we can set the scene on the stage
		Scene scene = new Scene(stageContainer, 700, 400);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Request the list of process info.
		PubSub.get().post(new RequestProcInfoListMsg());
	}

	/**
	 * Called when the user closes the stage.
	 */
	private void closeStage() {
		// Clearing the flag and unregistering before close means no further list messages reach a
		// closed stage.
		isShown.set(false);
		PubSub.get().unregister(this);
		close();
	}

	/**
	 * Creates the main view for this stage.
	 * 
	 * @return Node
	 */
	private Node getMainView() {
		VBox vbox = new VBox();

		// Create the list view.
		listView = new ListView<>();

		// Render each item as a process/title row.
		listView.setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(ProcInfoItem item, boolean empty) {
				super.updateItem(item, empty);

				// Cells are reused by the list view, so an empty or null item must reset graphic,
				// text and style in the else branch or stale rows would show.
				if (empty == false && item != null) {
					setStyle("-fx-background-color: #3e3e3e;");
					HBox view = new HBox();
					view.setStyle("-fx-background-color: #3e3e3e;");

					// Titles container
					VBox descs = new VBox();
					descs.setPadding(new Insets(5, 20, 5, 10));
					Label titleDesc = new Label("Process:");
					titleDesc.setStyle("-fx-text-fill: #dddddd;");
					Label subtitleDesc = new Label("Title:");
					subtitleDesc.setStyle("-fx-text-fill: #dddddd;");
					descs.getChildren().addAll(titleDesc, subtitleDesc);

					// Values container
					VBox values = new VBox();
					values.setPadding(new Insets(5, 0, 5, 0));
					Label title = new Label(item.getProcess());
					title.setStyle("-fx-text-fill: #ffffff;");
					Label subtitle = new Label(item.getTitle());
					subtitle.setStyle("-fx-text-fill: #ffffff;");
					values.getChildren().addAll(title, subtitle);

					// Add the two containers to the row.
					view.getChildren().addAll(descs, values);

					// Set the graphic
					setGraphic(view);
				} else {
					setText(null);
					setGraphic(null);
					setStyle(null);
				}
			}
		});
		// A large preferred height makes the list grow to whatever space the stage gives the box.
		listView.setPrefHeight(5000); // Ensures it will fill the stage.
		vbox.getChildren().add(listView);

		return vbox;
	}

	/***************************************************************************
	 * Message Subscribers
	 **************************************************************************/

	/**
	 * Fills the list out with the received process info items.
	 * @param msg
	 */
	@Subscribe
	public void onListOfProcInfoAvailableMsg(ListOfProcInfoAvailableMsg msg) {
		ArrayList<ProcInfoItem> items = new ArrayList<>();
		JSONArray list = msg.getProcinfoList();
		// A null array leaves items empty, which still clears the list below.
		if(list != null) {
			for(int i = 0; i < list.length(); i++) {
				JSONObject procInfoJson = list.getJSONObject(i);
				if(procInfoJson != null) {
					ProcInfoItem item = new ProcInfoItem(
							procInfoJson.optString("process"),
							procInfoJson.optString("title")
					);
					// Items failing validation are dropped silently, so the list may show fewer
					// rows than the message carried.
					if(item.isValid()) {
						items.add(item);
					}
				}
			}
		}

		// Fill the list
		Platform.runLater(() -> {
			// Replace the items in the list view.
			if(listView != null) {
				// Bus events may arrive off the JavaFX thread, so the list is only touched inside
				// runLater; the collected items are built beforehand so the lambda captures a
				// finished list.
				listView.getItems().clear();
				listView.getItems().addAll(items);
			}
		});
	}
}
