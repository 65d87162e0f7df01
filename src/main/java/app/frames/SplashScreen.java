package app.frames;

import app.categories.fileio.FileChangeWatcher;
import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.connection.ConnectedDeviceInfo;
import app.core.connection.UsbConnectionHandler;
import app.core.connection.WifiConnectionHandler;
import app.core.logging.Logger;
import app.core.notifications.NotificationManager;
import app.core.pages.PageManager;
import app.core.states.HandleStateChangesService;
import app.core.states.StateAwarenessManager;
import app.core.states.StateInfo;
import app.core.utilities.Pref;
import app.mainscreen.MainStage;
import app.section.flows.TemplateManager;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import app.utils.ImagePool;
import app.utils.StateStore;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The small window shown while the program starts. Off the JavaFX thread it loads what the main
 * window needs (device info, values, flow templates, pages, notifications), starts the server,
 * the state change service, the file watcher and the last used connection, then opens the main
 * window, shown unless the program starts minimized.
 */
public class SplashScreen extends Stage {

	private static final String TAG = "Starting";

	private final MainJavaFXApp app;
	private final boolean minimized;

	/**
	 * @param app the application, whose communication thread is started here
	 * @param minimized true to start with the main window hidden (in the tray)
	 */
	public SplashScreen(MainJavaFXApp app, boolean minimized) {
		super();
		this.app = app;
		this.minimized = minimized;
		// This time is kept in the application's timings.
		MainJavaFXApp.timingStartSplash = System.currentTimeMillis();

		initStyle(StageStyle.UNDECORATED);
		setTitle(Messages.getString("SplashScreen.loading"));
		getIcons().add(ImagePool.get().getImage("androidicon.png"));

		Label title = new Label(MainJavaFXApp.app_version);
		title.setStyle("-fx-text-fill: white; -fx-font-size: 24px; -fx-font-weight: bold;");
		Label status = new Label(Messages.getString("SplashScreen.loading"));
		status.setStyle("-fx-text-fill: #bbbbbb;");
		ProgressBar progress = new ProgressBar();
		progress.setPrefWidth(240);

		VBox root = new VBox(16, title, progress, status);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(24));
		root.setStyle("-fx-background-color: #1e1e1e;");

		Scene scene = new Scene(root, 360, 180);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Loading waits until the splash is shown, so it is on screen before any work starts.
		setOnShown(event -> startLoading());
	}

	private void startLoading() {
		// A thread of its own keeps the JavaFX thread free to draw the progress bar.
		Thread loader = new Thread(this::load, "StartupLoader");
		loader.start();
	}

	/**
	 * Runs the start-up steps in order; a failing step is logged and the next one still runs.
	 */
	private void load() {
		step("Device info", () -> {
			// An existing device info is kept.
			if (Api.deviceConnected == null) {
				Api.deviceConnected = new ConnectedDeviceInfo();
			}
		});
		step("Values", () -> {
			ValueManager values = ValueManager.get();
			// Each stored value becomes a state, as adding or importing a value does.
			for (Value value : values.getValuesFlatlist()) {
				StateInfo info = new StateInfo(value.getId(), value.getPrettyName());
				info.type = StateInfo.STATE_TYPE_TEXT;
				StateAwarenessManager.getInstance().registerState(info, value.getDefaultValue());
			}
			// Dynamic values are loaded after all stored values are registered as states.
			values.loadDynamicVars();
		});
		// The steps run in this order. A later step still runs when an earlier one failed, and may
		// find that step's work undone.
		step("Flow templates", () -> TemplateManager.get());
		step("Pages", () -> PageManager.get());
		step("Notifications", () -> NotificationManager.get());
		step("Communication thread", () -> app.initCommunicationThread());
		step("State changes service", () -> new HandleStateChangesService().start());
		step("File watcher", () -> new FileChangeWatcher().start());
		step("Connection", () -> {
			String type = Pref.get().getLastUsedConnectionType();
			Logger.get().log(TAG, "Last used connection: " + type);
			if ("USB".equalsIgnoreCase(type)) {
				StateStore.getInstance().setConnectionHandler(new UsbConnectionHandler());
			} else {
				StateStore.getInstance().setConnectionHandler(new WifiConnectionHandler());
			}
		});

		// The main window must be built on the JavaFX thread. This happens only after every step
		// has run.
		Platform.runLater(this::openMainStage);
	}

	private void openMainStage() {
		Logger.get().log(TAG, "Main window...");
		MainStage mainStage;
		try {
			mainStage = new MainStage();
		} catch (Throwable t) {
			logFailure("Main window", t);
			close();
			MessageUtil.showErrorMessage(Messages.getString("SplashScreen.msg_start_failed"));
			Platform.exit();
			// Exits with code 1 and stops the threads started in load(). The return keeps
			// mainStage definitely assigned.
			System.exit(1);
			return;
		}
		close();
		// When minimized, the main window is built but not shown.
		if (!minimized) {
			mainStage.show();
		}
		// Counted from the application's start, not from the splash.
		Logger.get().log(TAG, "Started in " + (System.currentTimeMillis() - MainJavaFXApp.timingStartApp) + " ms"
				+ (minimized ? " (minimized)" : ""));
	}

	private void step(String name, Runnable runnable) {
		Logger.get().log(TAG, name + "...");
		try {
			runnable.run();
		} catch (Throwable t) {
			logFailure(name, t);
		}
	}

	private void logFailure(String name, Throwable t) {
		// Every stack frame goes on its own line, all in one log entry.
		StringBuilder trace = new StringBuilder(name + " failed: " + t);
		for (StackTraceElement element : t.getStackTrace()) {
			trace.append(System.lineSeparator()).append(" - ").append(element);
		}
		Logger.get().logError(TAG, trace.toString());
	}
}
