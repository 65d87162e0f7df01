/*
 * Builds and runs the application's main window: an undecorated JavaFX stage with a custom title
 * bar, a tab pane of seven sections, and a bottom bar for choosing a network interface or USB
 * connection and showing the device's connection state. Only one tab holds live content at a time:
 * switchTabTo calls cleanup on the old tab's view and drops it, then builds fresh views for the
 * new tab; reloadTab and showTouchPortal rebuild the current tab the same way. initialAppSetup
 * registers the stage with PubSub, so the @Subscribe handlers receive close, restore, device-data,
 * unsecure-connection, version and deep-link events, and several of them hop to the FX thread with
 * Platform.runLater. The static ref points at the instance being built, and handlers inside this
 * class reach the stage through it. Window geometry is read from Pref under the key "main" through
 * WindowState and saved back there.
 */
package app.mainscreen;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.alert.TPAlertInfo;
import app.core.api.Api;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.connection.ConnectionHandler;
import app.core.connection.UsbConnectionHandler;
import app.core.connection.WifiConnectionHandler;
import app.core.connection.localevents.ConnectedDeviceDataHasChangedEvent;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.connection.localevents.UpdateVersionMessageEvent;
import app.core.connection.localevents.UseNewServerIpEvent;
import app.core.localevents.AppIsClosingMessage;
import app.core.localevents.CloseAppGracefullyEvent;
import app.core.localevents.RestoreFailedEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.localevents.ShowMessageNeedMobileUpdateEvent;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationAction;
import app.core.notifications.NotificationManager;
import app.core.objects.DeepLink;
import app.core.objects.GridLocation;
import app.core.objects.NetworkObject;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.objects.WindowState;
import app.core.states.StateAwarenessManager;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.update.AppCheckNewVersionAvailable;
import app.core.update.AppUpdater;
import app.core.update.AppVersion;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.WhatsNewStage;
import app.os.macos.MacOs;
import app.sdk.Sdk;
import app.sdk.stages.ImportPluginProgressStage;
import app.section.assets.AssetsInfoView;
import app.section.assets.AssetsMarketView;
import app.section.events.GlobalEventManager;
import app.section.events.GlobalEventsInfoView;
import app.section.events.GlobalEventsScreen;
import app.section.flows.FlowsInfoView;
import app.section.flows.TemplatesScreen;
import app.section.guidesandhelp.GuideAndHelpScreen;
import app.section.guidesandhelp.GuidesAndHelpInfoView;
import app.section.logs.LogInfoView;
import app.section.logs.LogView;
import app.section.pages.PageInfoView;
import app.section.pages.PagesView;
import app.section.settings.SettingsStage;
import app.section.values.ValuesInfoView;
import app.section.values.ValuesScreen;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.FontUtils;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.PubSub;
import app.utils.ResizeHelper;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;

import java.awt.MouseInfo;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainStage extends Stage {
	/**
	 * Fallback size for WindowState when no saved geometry is usable; also passed to
	 * ResizeHelper.addResizeListener in the constructor and again in showTouchPortal.
	 */
	public static double					DEFAULT_WIDTH				= 1143;
	private static double					DEFAULT_HEIGHT				= 670;

	/**
	 * Set as the first step of the constructor and read by inner handlers, loadTab and
	 * showTouchPortal, so the code assumes a single main stage; it is null until construction
	 * starts.
	 */
	public static MainStage					ref							= null;

	/**
	 * Pointer position inside the scene when a title-bar drag starts; the drag handler subtracts
	 * these from the screen coordinates so the window moves with the pointer instead of jumping
	 * its corner to it.
	 */
	private double							xOffset						= 0;
	private double							yOffset						= 0;

	private ComboBox<String>				ipChooser;
	private Button							reconnectButton;
	private Label							portLbl;
	private BorderPane						titleBar;

	private StackPane						connectionIndicator			= new StackPane();
	private Label							connectionStatus;
	private BorderPane						root						= new BorderPane();

	/**
	 * Read once from Pref.getPortOne during construction and shown as "Port 1" in Wi-Fi mode;
	 * later changes to the preference are not picked up here.
	 */
	private int								port;
	private TemplatePage					currentPage;

	/**
	 * JSON text of the last copied action; getActionFromClipboard parses it through ActionFactory
	 * on every call rather than keeping a parsed object.
	 */
	private String							clipboardAction				= null;
	private WindowState						winState;

	/**
	 * Both 15x15 grids are filled in initialAppSetup: every cell of gridOccupation becomes false
	 * and every cell of base gets GridLocation(-1, -1).
	 */
	private boolean[][]						gridOccupation				= new boolean[15][15];
	private GridLocation[][]				base						= new GridLocation[15][15];

	/**
	 * Public so code outside this class can set it; the exit button ignores clicks while it is
	 * true.
	 */
	public AtomicBoolean					isStagedResized				= new AtomicBoolean(false);

	public String							currentSelectedPageToEdit	= "";

	private TabPane							mainMenuTabPane;
	/**
	 * Index of the only tab whose content is currently built; switchTabTo compares against it and
	 * unloadTab/loadTab are given it.
	 */
	private int								currentTabIndex				= 0;
	/**
	 * Width recorded by toggleMaximize just before it maximizes on non-Linux systems; setDraggable
	 * uses half of it to place a restored window under the pointer. Starts at 100 until the first
	 * maximize.
	 */
	private double							stageNonMaximizedWidth		= 100;

	/**
	 * The list object itself is never replaced; setClipboardIconEdits copies elements into it, so
	 * a list obtained from the getter stays current.
	 */
	private ArrayList<ImageAdjustmentModel>	clipboardIconEdits			= new ArrayList<ImageAdjustmentModel>();

	public MainStage() {
		super();

		// Must be set before getNewMenuBase runs, because loadTab(0) builds PagesView with
		// MainStage.ref and would otherwise pass null.
		ref = this;

		Logger.get().log("Starting GUI", "Main screen start");
		MainJavaFXApp.timingStartGui = System.currentTimeMillis();
		Logger.get().log("Starting GUI", "Main screen start .");
		// Without this, JavaFX ends the FX runtime once the last window is hidden; the exit button
		// hides the window on non-macOS systems and showTouchPortal must be able to show it again.
		Platform.setImplicitExit(false);
		Logger.get().log("Starting GUI", "Main screen start ..");

		// Registers states before any tab is loaded; loadTab then calls reloadStatesLists on the
		// same manager.
		initStateSystem();

		Logger.get().log("Starting GUI", "Main screen start ...");
		port = Pref.get().getPortOne();
		Logger.get().log("Starting GUI", "Main screen start ....");

		// The style has to be set before the stage is first shown. With no system decorations,
		// getMainTitleBar supplies the window buttons and setDraggable supplies moving.
		initStyle(StageStyle.UNDECORATED);

		Logger.get().log("Starting GUI", "Initializing general app settings...");
		// Runs before any view is built so the event-bus registration, data directories and theme
		// exist when the tabs and bottom bar are created.
		initialAppSetup();

		Logger.get().log("Starting GUI", "Creating main window...");
		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		Logger.get().log("Starting GUI", "Initializing fonts...");
		FontUtils.setup(this);

		Logger.get().log("Starting GUI", "Initializing controls...");
		titleBar = getMainTitleBar();
		setDraggable(titleBar);

		root.setTop(titleBar);
		// Builds all seven tabs and loads tab 0; getBottomControls on the next line creates
		// portLbl, connectionStatus and the indicator.
		root.setCenter(getNewMenuBase());
		root.setBottom(getBottomControls());
		root.setStyle("-fx-background-color: #1e1e1e;");

		// Add MacOS native menubar-stuff if MacOS
		if (OSUtils.isMacOs()) {
			// setUseSystemMenuBar(true) moves this bar into the macOS system menu bar, so adding
			// it to stageContainer takes no room in the window. The Close item posts
			// AppIsClosingMessage first and then CloseAppGracefullyEvent, which
			// onRequestGracefullyExit turns into a full process exit.
			MenuBar menuBar = new MenuBar();
			Menu fileMenu = new Menu("Touch Portal");

			MenuItem openItem = new MenuItem("Open");
			openItem.setOnAction(event -> showTouchPortal());
			fileMenu.getItems().add(openItem);

			MenuItem closeItem = new MenuItem("Close");
			closeItem.setOnAction(event -> {
				PubSub.get().post(new AppIsClosingMessage());
				PubSub.get().post(new CloseAppGracefullyEvent());
			});
			fileMenu.getItems().add(closeItem);

			menuBar.getMenus().add(fileMenu);
			menuBar.setUseSystemMenuBar(true);
			stageContainer.getChildren().addAll(menuBar, root);
		} else {
			stageContainer.getChildren().add(root);
		}

		Logger.get().log("Starting GUI", "Initializing main scene...");
		// The saved "main" string is parsed with the defaults as fallback; the scene takes its
		// size and the stage its position from the result.
		winState = new WindowState(Pref.get().getWindowState("main"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		Scene scene = new Scene(stageContainer, winState.getWidth(), winState.getHeight());
		scene.setFill(Color.valueOf("#1e1e1e"));
		setX(winState.getLeft());
		setY(winState.getTop());

		setScene(scene);

		// Shortcuts are routed to the screen shown in the selected tab, and each is skipped if no
		// screen is loaded, except Ctrl/Cmd+B, which creates a backup regardless. Delete and
		// Backspace both map to handleKeyDelete. Each test checks a different key, so at most one
		// action runs per press, and every key press is consumed whether it matched or not.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				BaseMainScreenView view = getCurrentScreen();

				// On MacOs the CMD key is used instead of CTRL
				boolean isCtrlDown = event.isControlDown();
				if (OSUtils.isMacOs()) {
					isCtrlDown = event.isMetaDown();
				}

				if (event.getCode() == KeyCode.A && isCtrlDown) {
					if (view != null) view.handleSelectAll();
				}
				if (event.getCode() == KeyCode.B && isCtrlDown) {
					Tools.createBackup(MainStage.ref);
				}
				if (event.getCode() == KeyCode.C && isCtrlDown) {
					if (view != null) view.handleCopy();
				}
				if (event.getCode() == KeyCode.V && isCtrlDown) {
					if (view != null) view.handlePaste();
				}
				if (event.getCode() == KeyCode.ESCAPE) {
					if (view != null) view.handleKeyEscape();
				}
				if (event.getCode() == KeyCode.DELETE || event.getCode() == KeyCode.BACK_SPACE) {
					if (view != null) view.handleKeyDelete();
				}

				event.consume();
			}
		});

		// Notification blinking is paused when the window loses focus and resumed when it gains
		// it; a change from false to true only triggers the resume branch.
		focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean wasFocused, Boolean isFocused) {
				if (wasFocused) {
					NotificationManager.get().pauseBlinking();
				}
				if (isFocused) {
					NotificationManager.get().resumeBlinking();
				}
			}
		});

		// Linux only: each scene width change schedules updateVisuals(true) on the FX thread,
		// which is how maximize changes there get redrawn, since toggleMaximize skips
		// updateVisuals on Linux. The close request also exits the whole process on Linux; on
		// other systems no close handler is set here.
		if (OSUtils.isLinuxOs()) {
			scene.widthProperty().addListener((ov, oldValue, newValue) -> {
				Platform.runLater(() -> {
					updateVisuals(true);
				});
			});

			setOnCloseRequest(event -> closeGracefully());
		}

		// Called again in showTouchPortal each time the window is restored.
		ResizeHelper.addResizeListener(this, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);

		Logger.get().log("Starting GUI", "Starting Global events system...");
		// Called only to obtain the GlobalEventManager instance at this point in startup; the
		// return value is not kept.
		GlobalEventManager.get();

		AppUpdater.get().checkForUpdates();
	}

	/**
	 * Tab indices come from the order of these addTab calls, and loadTab's switch and
	 * handleFullVersionPopup's switch rely on that order: 0 pages, 1 global states, 2 global
	 * events, 3 flow templates, 4 asset gallery, 5 guides and help, 6 logs. Each handler runs
	 * whenever its tab's selected state changes, and switchTabTo only acts when the index differs
	 * from currentTabIndex.
	 */
	private Node getNewMenuBase() { // Tab nodes
		mainMenuTabPane = new TabPane();

		addTab(mainMenuTabPane, Messages.getString("MainStage.title_pages"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(0);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_global_states"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(1);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_global_events"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(2);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_flow_templates"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(3);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_asset_gallery"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(4);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_guides_and_help"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(5);
			}
		});
		addTab(mainMenuTabPane, Messages.getString("MainStage.title_logs"), new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				switchTabTo(6);
			}
		});

		// Load the pages tab by default
		loadTab(0);

		// A large preferred height makes the pane ask for all vertical room between the title bar
		// and the bottom controls.
		mainMenuTabPane.setPrefHeight(8000);
		mainMenuTabPane.getStyleClass().add("MainMenuTabPane");
		mainMenuTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
		return mainMenuTabPane;
	}

	/**
	 * Unload happens before currentTabIndex changes because unloadTab works on the index it is
	 * given. Example: on tab 0, selecting tab 3 runs unloadTab(0), which cleans up the PagesView,
	 * then sets the index to 3 and loadTab(3) builds a new FlowsInfoView and TemplatesScreen.
	 */
	private void switchTabTo(int tabIndex) {
		if (currentTabIndex != tabIndex) {
			unloadTab(currentTabIndex);
			currentTabIndex = tabIndex;
			loadTab(currentTabIndex);
		}
	}

	/**
	 * Tears down and rebuilds the current tab's views from scratch; showTouchPortal uses it after
	 * hiding has released the content.
	 */
	public void reloadTab() {
		unloadTab(currentTabIndex);
		loadTab(currentTabIndex);
	}

	/**
	 * State lists are refreshed first; a failure is only logged, so the tab is still built.
	 * tabIndex must be 0 to 6, because getTabs().get throws for an index outside the list. Tab
	 * content is null after unloadTab, so a new BorderPane is created in that case.
	 */
	private void loadTab(int tabIndex) {
		try {
			StateAwarenessManager.getInstance().reloadStatesLists();
		} catch (Exception e) {
			Logger.get().log("System", "Loading tabs has issues - reloading states partly unsuccesfull", true);
		}

		Tab tab = mainMenuTabPane.getTabs().get(tabIndex);
		if (tab != null) {
			BorderPane bp = (BorderPane)tab.getContent();
			if (bp == null) {
				bp = new BorderPane();
				tab.setContent(bp);
			}

			// Each case builds a new info view on the right and a new screen in the centre; only
			// the pages case links the two, through connectInfoView.
			switch (tabIndex) {
				case 0: {
					PagesView pv = new PagesView(MainStage.ref);
					PageInfoView piv = new PageInfoView();
					pv.connectInfoView(piv);

					bp.setRight(piv);
					bp.setCenter(pv);
					break;
				}
				case 1: {
					ValuesInfoView view = new ValuesInfoView();

					bp.setRight(view);
					bp.setCenter(new ValuesScreen());
					break;
				}
				case 2: {
					bp.setRight(new GlobalEventsInfoView());
					bp.setCenter(new GlobalEventsScreen());
					break;
				}
				case 3: {
					bp.setRight(new FlowsInfoView());
					bp.setCenter(new TemplatesScreen());
					break;
				}
				case 4: {
					bp.setRight(new AssetsInfoView());
					bp.setCenter(new AssetsMarketView());
					break;
				}
				case 5: {
					bp.setRight(new GuidesAndHelpInfoView());
					bp.setCenter(new GuideAndHelpScreen());
					break;
				}
				case 6: {
					bp.setRight(new LogInfoView());
					bp.setCenter(new LogView());
					break;
				}
			}

		}

		// Redraws the newly built screen; if the selected tab has no centre view, updateVisuals
		// selects tab 0 instead.
		updateVisuals(false);
	}

	/**
	 * Calls cleanup on the centre view, then sets the tab content to null so the views can be
	 * released before Tools.doHardUnsafeMemoryCleanup runs. The cast assumes every centre node is
	 * a BaseMainScreenView. If the content is already null, cleanup is skipped but the memory
	 * cleanup still runs, which is why a reload after hiding does not clean the same view twice.
	 */
	private void unloadTab(int tabIndex) {
		Tab selectedTab = mainMenuTabPane.getTabs().get(tabIndex);
		if (selectedTab != null) {
			BorderPane bp = (BorderPane)selectedTab.getContent();
			if (bp != null) {
				BaseMainScreenView pv = (BaseMainScreenView)bp.getCenter();
				if (pv != null) {
					pv.cleanup();
				}

				selectedTab.setContent(null);
			}
		}

		Tools.doHardUnsafeMemoryCleanup();
	}

	/**
	 * The tab cannot be closed, and its selection handler is the switchTabTo callback passed in.
	 * The initial content is a themed BorderPane that loadTab fills; after an unload, loadTab
	 * replaces it with a plain BorderPane.
	 */
	private BorderPane addTab(TabPane tabPane, String title, EventHandler<Event> handler) {
		Tab tab = new Tab(title);
		tab.setClosable(false);
		tab.setOnSelectionChanged(handler);

		tabPane.getTabs().add(tab);

		BorderPane sectionContainer = new BorderPane();
		sectionContainer.getStyleClass().add("MainMenuTabPaneContent");
		sectionContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

		tab.setContent(sectionContainer);
		return sectionContainer;
	}

	public boolean isFreeMessageShowing() {
		return false;
	}

	private void initStateSystem() {
		StateAwarenessManager.getInstance().registerStates();
	}

	/**
	 * On press, the pointer offset inside the scene is stored. On non-macOS systems, pressing a
	 * maximized window first restores it and re-centres it under the pointer. Example: if the
	 * width before maximizing was 800 and the pointer is at screen x 1500, the offset becomes 400
	 * and the window x becomes 1100, so later drags keep the pointer mid-window. macOS takes the
	 * offsets without un-maximizing. The parameter shadows the root field.
	 */
	public void setDraggable(BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (OSUtils.isMacOs()) {
					xOffset = event.getSceneX();
					yOffset = event.getSceneY();
				} else if (isMaximized()) {
					// Uses the AWT pointer location for the screen x, since the window is about to
					// move and resize under the event.
					double mouse = MouseInfo.getPointerInfo().getLocation().x;
					toggleMaximize();
					xOffset = stageNonMaximizedWidth * 0.5;
					yOffset = event.getSceneY();
					ref.setX(mouse - xOffset);
				} else {
					xOffset = event.getSceneX();
					yOffset = event.getSceneY();
				}
			}
		});
		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				ref.setX(event.getScreenX() - xOffset);
				ref.setY(event.getScreenY() - yOffset);
			}
		});
	}

	/**
	 * The old handler is killed before a UsbConnectionHandler replaces it in StateStore, so two
	 * handlers never share the store slot. The reconnect button calls this too, so reconnecting
	 * means kill and recreate. The port label is updated on the FX thread, and "USB" is saved as
	 * the last connection type.
	 */
	private void connectUsb() {
		reconnectButton.setVisible(true);
		reconnectButton.setManaged(true);
		ConnectionHandler currentConnectionHandler = StateStore.getInstance().getConnectionHandler();
		if (currentConnectionHandler != null) {
			currentConnectionHandler.kill();
		}

		StateStore.getInstance().setConnectionHandler(new UsbConnectionHandler());
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				int usbPort = Pref.get().getPortUsb();
				portLbl.setText(Messages.getString("MainStage.connection_label_port") + ": " + usbPort);
			}
		});
		Pref.get().setLastUsedConnectionType("USB");
	}

	/**
	 * Mirrors connectUsb for Wi-Fi: it hides the reconnect button, swaps in a
	 * WifiConnectionHandler, shows the constructor's port one next to a freshly read port two,
	 * saves "WIFI", and posts UseNewServerIpEvent with the chosen combo text, which is a
	 * NetworkObject's toString.
	 */
	private void connectWifi(String newVal) {
		reconnectButton.setVisible(false);
		reconnectButton.setManaged(false);
		ConnectionHandler currentConnectionHandler = StateStore.getInstance().getConnectionHandler();
		if (currentConnectionHandler != null) {
			currentConnectionHandler.kill();
		}

		StateStore.getInstance().setConnectionHandler(new WifiConnectionHandler());
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				int portTwo = Pref.get().getPortTwo();
				portLbl.setText(Messages.getString("MainStage.connection_label_port") + " 1: " + port + "    " + Messages.getString("MainStage.connection_label_port") + " 2: " + portTwo);
			}
		});
		Pref.get().setLastUsedConnectionType("WIFI");

		PubSub.get().post(new UseNewServerIpEvent(newVal));
	}

	/**
	 * The saved connection type is applied to ipChooser before the selection listener is added, so
	 * restoring the initial value does not trigger connectUsb or connectWifi. portLbl is created
	 * in both restore branches, which the styling further down relies on. The USB item is offered
	 * only on Windows.
	 */
	private HBox getBottomControls() {
		HBox ipContainer = new HBox();
		ipContainer.getStyleClass().add("ipContainer");
		ipContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());
		ArrayList<NetworkObject> possibleIps = new ArrayList<NetworkObject>();

		Logger.get().log("Starting GUI", "Get local ips...");
		possibleIps = Tools.getLocalIpAddresses();

		ipChooser = new ComboBox<String>();
		ipContainer.getChildren().add(ipChooser);
		ipChooser.getStyleClass().add("StandardComboBox");
		JavaFXUtils.setNodeExactWidth(ipChooser, 250);

		for (NetworkObject networkObject : possibleIps) {
			ipChooser.getItems().add(networkObject.toString());
		}

		Logger.get().log("Starting GUI", "Add USB connection item...");
		if (OSUtils.isWindowsOs()) {
			// for the other OS do not add usb connection
			ipChooser.getItems().add(Messages.getString("MainStage.connection_type_usb"));
		}

		reconnectButton = new Button(Messages.getString("MainStage.btn_reconnect_usb"));
		reconnectButton.setOnAction(event -> connectUsb());
		ipContainer.getChildren().add(reconnectButton);
		reconnectButton.getStyleClass().add("UsbReconnectButton");
		HBox.setMargin(reconnectButton, new Insets(5, 0, 0, 10));

		Logger.get().log("Starting GUI", "Loading last connection value...");
		// Restore the last used connection type
		if (Pref.get().getLastUsedConnectionType().equalsIgnoreCase("USB")) {
			ipChooser.setValue("USB Connection");
			int usbPort = Pref.get().getPortUsb();
			portLbl = new Label("Port: " + usbPort);
			reconnectButton.setManaged(true);
			reconnectButton.setVisible(true);
		} else {
			// If this point is reached it means WIFI needs to be used / is not USB
			NetworkObject no = Tools.getCurrentNetworkInterface();
			String currentNetworkInterface = "Something went wrong...";
			if (no != null) {
				currentNetworkInterface = no.toString();
			}
			ipChooser.setValue(currentNetworkInterface);
			int portTwo = Pref.get().getPortTwo();
			portLbl = new Label("Port 1: " + port + "    Port 2: " + portTwo);
			reconnectButton.setManaged(false);
			reconnectButton.setVisible(false);
		}

		Logger.get().log("Starting GUI", "Setup selection model...");
		// A re-selection of the same text, ignoring case, is ignored. Only the localized USB label
		// switches to USB; any other entry is treated as a network interface and passed to
		// connectWifi.
		ipChooser.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
			if (newValue.equalsIgnoreCase(oldValue)) {
				return;
			}

			if (newValue.equalsIgnoreCase(Messages.getString("MainStage.connection_type_usb"))) {
				connectUsb();
			} else {
				connectWifi(newValue);
			}
		});

		Logger.get().log("Starting GUI", "Creating simple controls...");
		HBox.setMargin(ipChooser, new Insets(5, 0, 0, 5));
		portLbl.setStyle("-fx-text-fill: #ffffff;\t-fx-pref-height: 28px;");
		HBox.setMargin(portLbl, new Insets(3, 0, 0, 10));

		ipContainer.getChildren().add(portLbl);

		HBox spanContainer = new HBox();
		HBox.setHgrow(spanContainer, Priority.ALWAYS);
		spanContainer.setAlignment(Pos.CENTER_RIGHT);

		HBox connectedStatesContainer = new HBox();
		connectedStatesContainer.setAlignment(Pos.CENTER);

		connectionStatus = new Label("");
		connectionStatus.getStyleClass().add("whiteLabel");
		connectedStatesContainer.getChildren().add(connectionStatus);

		// Replaces the StackPane from the field initializer. An exact 16x16 size with an 8px
		// radius draws it as a circle whose colour updateConnectionIndication sets.
		connectionIndicator = new StackPane();
		JavaFXUtils.setNodeExactHeight(connectionIndicator, 16);
		JavaFXUtils.setNodeExactWidth(connectionIndicator, 16);
		connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
		connectedStatesContainer.getChildren().add(connectionIndicator);
		HBox.setMargin(connectionIndicator, new Insets(0, 10, 0, 10));

		spanContainer.getChildren().add(connectedStatesContainer);
		ipContainer.getChildren().add(spanContainer);

		Logger.get().log("Starting GUI", "Update connection indicator...");
		updateConnectionIndication();

		Logger.get().log("Starting GUI", "Done...");
		return ipContainer;
	}

	/**
	 * Colour rule: green when both the incoming and outgoing links are up, red when neither is,
	 * and orange when only one is. An incoming-only link adds the mobile OS name; an outgoing-only
	 * link uses a separate message. Children are cleared on every call so the lock image for a
	 * secured link is never stacked twice. It touches controls, so callers off the FX thread go
	 * through Platform.runLater, as onConnectedDeviceDataHasChangedEvent does.
	 */
	public void updateConnectionIndication() {
		connectionIndicator.getChildren().clear();

		if (Api.deviceConnected.isConnectedIncoming() && Api.deviceConnected.isConnectedOutcoming()) {
			connectionIndicator.setStyle("-fx-background-color: green; -fx-background-radius: 8px;");

			String connectionData = Messages.getString("MainStage.connection_label_connected_to");
			connectionData += " " + Api.deviceConnected.getDeviceName();
			connectionData += " (" + Api.deviceConnected.getMobileOsName() + ")";

			connectionStatus.setText(connectionData);

			if (Communication.isSecured()) {
				connectionIndicator.getChildren().add(new ImageView(ImagePool.get().getImage("locked10px.png")));
			}
		} else if (!Api.deviceConnected.isConnectedIncoming() && !Api.deviceConnected.isConnectedOutcoming()) {
			connectionIndicator.setStyle("-fx-background-color: red; -fx-background-radius: 8px;");
			connectionStatus.setText(Messages.getString("MainStage.connection_label_device_not_connected"));
		} else {
			connectionIndicator.setStyle("-fx-background-color: orange; -fx-background-radius: 8px;");
			if (Api.deviceConnected.isConnectedIncoming()) {
				connectionStatus.setText(Messages.getString("MainStage.connection_label_partially_connected_incoming") + " " + Api.deviceConnected.getMobileOsName());
			} else {
				connectionStatus.setText(Messages.getString("MainStage.connection_label_partially_connected_outcoming"));
			}
		}
	}

	/**
	 * PagesView receives the keepButtons flag and every other screen gets its no-argument redraw.
	 * With no screen loaded in the selected tab, the first tab is selected, which fires that tab's
	 * selection handler.
	 */
	public void updateVisuals(boolean keepButtons) {
		BaseMainScreenView view = getCurrentScreen();
		if (view != null) {
			if (view instanceof PagesView) {
				((PagesView)view).updateVisuals(keepButtons);
			} else {
				view.updateVisuals();
			}
		} else {
			mainMenuTabPane.getSelectionModel().select(0);
		}

	}

	public void setActionToClipboard(String actionJson) {
		clipboardAction = actionJson;
	}

	public BaseAction getActionFromClipboard() {
		return ActionFactory.getActionFromJsonString(clipboardAction);
	}

	/**
	 * Delegates only when the selected tab currently shows a PagesView; on any other tab the call
	 * does nothing.
	 */
	public void setAndSaveTouchObject(int x, int y, TouchObject updatedTouchObject) {
		Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
		BorderPane bp = (BorderPane)selectedTab.getContent();
		if (bp != null && bp.getCenter() instanceof PagesView) {
			PagesView pv = (PagesView)bp.getCenter();
			pv.setAndSaveTouchObject(x, y, updatedTouchObject);
		}
	}

	public void setTouchObject(int x, int y, TouchObject updatedTouchObject) {
		currentPage.updateTouchObject(x, y, updatedTouchObject);
		updateVisuals(true);
	}

	private void initialAppSetup() {
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 15; j++) {
				gridOccupation[i][j] = false;
				base[i][j] = new GridLocation(-1, -1);
			}
		}

		// Register for Eventbus messages
		PubSub.get().register(this);

		// Create directories if needed
		File file = new File(Api.getIconsDir());
		file.mkdirs();

		file = new File(Api.getPagesDir());
		file.mkdirs();

		file = new File(Api.getExportDir());
		file.mkdirs();

		file = new File(Api.getIconPacksDir());
		file.mkdirs();

		// Create the default icon packs
		Api.createDefaultIconPacks();

		file = new File(Api.getExportedButtonsDir());
		file.mkdirs();

		file = new File(Api.getMiscFilesDir());
		file.mkdirs();

		setTitle("Touch Portal");

		getIcons().add(ImagePool.get().getImage("androidicon.png"));

		// Add the SystemTray icon to the taskbar
		new Thread(new Runnable() {
			@Override
			public void run() {
				OSUtils.addSystemTrayBehaviour();
			}
		}).start();

		ThemeUtil.loadCurrentTheme();

		// On MacOs load voices
		if (OSUtils.isMacOs()) {
			MacOs.get().loadVoices();
		}
	}

	/**
	 * Posted by the macOS Close menu item; ends the process through closeGracefully.
	 */
	@Subscribe
	public void onRequestGracefullyExit(CloseAppGracefullyEvent event) {
		closeGracefully();
	}

	@Subscribe
	public void onRestoreFailed(RestoreFailedEvent event) {
		MessageUtil.showErrorMessage("The port that has been set for communication is already in use by a different application. Please use a different port for Touch Portal in the settings. Communication is not possible at this moment because the port is already in use.");
	}

	@Subscribe
	public void onRestoreStage(RestoreStagesEvent event) {
		showTouchPortal();
	}

	/**
	 * Plugins are stopped and killed before the FX runtime exits; System.exit(0) then ends the JVM
	 * even if other threads are still running. Window state is not saved on this path.
	 */
	public void closeGracefully() {
		Sdk.get().stopAllPlugins();
		Sdk.get().killAll();
		Platform.exit();
		System.exit(0);
	}

	@Subscribe
	public void onConnectedDeviceDataHasChangedEvent(ConnectedDeviceDataHasChangedEvent event) {
		// Events can arrive on a thread other than the FX thread, so the indicator and screen
		// updates are queued with runLater.
		Platform.runLater(() -> {
			updateConnectionIndication();
			updateVisuals(true);
		});
	}

	/**
	 * Reapplies the saved window state on the FX thread. If no screen overlaps the saved
	 * rectangle, the window opens at (300, 100) with the saved size. The tab content is cleaned up,
	 * if hiding has not released it, and loaded again here.
	 */
	public void showTouchPortal() {
		Logger.get().log("System", "Restoring Touch Portal window", true);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				winState = new WindowState(Pref.get().getWindowState("main"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
				Rectangle2D window = new Rectangle2D(winState.getLeft(), winState.getTop(), winState.getWidth(), winState.getHeight());
				ObservableList<Screen> screensForRectangle = Screen.getScreensForRectangle(window);
				// getScreensForRectangle returns the screens that intersect the saved rectangle.
				// Example: a saved left of 3000 with a single 1920-pixel-wide screen yields none,
				// so the window opens at (300, 100) with the saved width and height.
				if (screensForRectangle.size() > 0) {
					// There was a screen for these dimensions
					ref.setX(winState.getLeft());
					ref.setY(winState.getTop());
				} else {
					// No screen for these dimensions, use default location
					ref.setX(300);
					ref.setY(100);
				}
				ref.setWidth(winState.getWidth());
				ref.setHeight(winState.getHeight());

				// Only turns maximizing on; a saved non-maximized state leaves the stage's current
				// maximized flag as it is.
				if (winState.isMaximized()) {
					ref.setMaximized(true);
				}

				ref.setIconified(false);
				ref.show();

				Logger.get().log("System", "Restoring Touch Portal window - reloading tab content", true);
				reloadTab();

				// Re-attaches resize handling every time the window is restored, as the
				// constructor did at startup.
				ResizeHelper.addResizeListener(MainStage.ref, DEFAULT_WIDTH, DEFAULT_HEIGHT, Double.MAX_VALUE, Double.MAX_VALUE);
				Logger.get().log("System", "Restoring Touch Portal window finished", true);
			}
		});

	}

	/**
	 * Stores the current maximized flag and bounds under "main", the key read by the constructor
	 * and showTouchPortal. x and y are truncated to int, and while the window is maximized the
	 * stored width and height are the maximized ones.
	 */
	public void saveWindowState() {
		winState.setMaximized(isMaximized());
		winState.setWidth(getWidth());
		winState.setHeight(getHeight());
		winState.setLeft((int)getX());
		winState.setTop((int)getY());
		Pref.get().setWindowState("main", winState.toString());
	}

	/**
	 * Only acts when the selected tab shows a PagesView; otherwise the path is ignored.
	 */
	public void setPageByPath(String pagePath) {
		BaseMainScreenView view = getCurrentScreen();
		if (view != null) {
			if (view instanceof PagesView) {
				((PagesView)view).setNewPage(pagePath);
			}
		}
	}

	/**
	 * A double primary click anywhere on the bar toggles maximize. The title shows the
	 * user-friendly form of MainJavaFXApp.app_version.
	 */
	private BorderPane getMainTitleBar() {
		BorderPane pane = new BorderPane();
		pane.getStyleClass().add("generalTitleBar");
		pane.setStyle(AppThemeManager.get().getCurrentColorScheme());

		pane.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					if (mouseEvent.getClickCount() == 2) {
						toggleMaximize();
					}
				}
			}
		});

		AppVersion currentVersion = AppVersion.from(MainJavaFXApp.app_version);
		Label title = new Label("TOUCH PORTAL - v" + currentVersion.getUserFriendlyVersionString());
		title.getStyleClass().add("generalTitleBarText");

		HBox rightContainer = new HBox();
		HBox leftContainer = new HBox();

		Button exitButton = new Button();
		exitButton.getStyleClass().add("exitButton");
		if (OSUtils.isMacOs()) {
			exitButton.getStyleClass().add("exitButtonMac");
		} else {
			exitButton.getStyleClass().add("exitButtonWin");
		}
		// Clicks are ignored while isStagedResized is true. The first close shows an info message
		// once and clears the preference. Window state is saved before hiding. On macOS the window
		// only leaves maximized mode; elsewhere it is iconified, its tab content is unloaded and
		// it is hidden, while the app keeps running because implicit exit is off. showTouchPortal
		// brings it back.
		exitButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (isStagedResized.get()) return;
				isStagedResized.set(false);

				if (Pref.get().isFirstTimeClose()) {
					MessageUtil.showInfoMessage(Messages.getString("MainStage.first_time_close_title"), Messages.getString("MainStage.first_time_close_body"), getX(), getY(),
							getWidth(), getHeight());
					Pref.get().setFirstTimeClose(false);
				}

				saveWindowState();
				if (OSUtils.isMacOs()) {
					/* This is not the normal minimize behaviour */
					setMaximized(false);
				} else {
					setIconified(true);
					unloadTab(currentTabIndex);
					hide();
				}
			}
		});
		Button maxButton = new Button();
		maxButton.getStyleClass().add("maxButton");
		if (OSUtils.isMacOs()) {
			maxButton.getStyleClass().add("maxButtonMac");
		} else {
			maxButton.getStyleClass().add("maxButtonWin");
		}
		maxButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (isMaximized()) {
					toggleMaximize();
				} else {
					toggleMaximize();
				}
			}
		});
		Button minButton = new Button();
		minButton.getStyleClass().add("minButton");
		if (OSUtils.isMacOs()) {
			minButton.getStyleClass().add("minButtonMac");
		} else {
			minButton.getStyleClass().add("minButtonWin");
		}
		// Only iconifies; unlike the exit button it keeps the current tab loaded.
		minButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setIconified(true);
			}
		});

		Button settingsButton = new Button();
		settingsButton.getStyleClass().add("settingsButton");
		// A new context menu is built on every click. Settings and What's New open as
		// application-modal stages owned by this window. A success message follows an icon pack
		// import only when the import returns non-null, and a plugin import starts only when
		// UpgradePopup returns RESULT_CONTINUE.
		settingsButton.setOnAction(event -> {
			final ContextMenu popup = new ContextMenu();

			MenuItem settingsMenuItem = new MenuItem();
			settingsMenuItem.setText(Messages.getString("SettingsFrame.Screen_Title") + "...");
			settingsMenuItem.setOnAction(menuEvent -> {
				SettingsStage frame = new SettingsStage();
				frame.initOwner(MainStage.this);
				frame.initModality(Modality.APPLICATION_MODAL);
				frame.show();
			});
			popup.getItems().add(settingsMenuItem);

			popup.getItems().add(new SeparatorMenuItem());

			MenuItem importIconPackMenuItem = new MenuItem();
			importIconPackMenuItem.setText(Messages.getString("MainFrame.MenuItem_import_icon_pack"));
			importIconPackMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					if (Tools.triggerImportIconPack(MainStage.ref) != null) {
						MessageUtil.showInfoMessage(Messages.getString("SettingsStage.import_icon_pack_succesful"));
					}
				}
			});
			popup.getItems().add(importIconPackMenuItem);

			MenuItem importPluginMenuItem = new MenuItem();
			importPluginMenuItem.setText(Messages.getString("MainFrame.MenuItem_import_plugin"));
			importPluginMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					int upgradeResult = UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo()
							.setDetailedMessage(Messages.getString("ProUpgrade.msg_use_plugin_needs_pro")), true, true);
					if (upgradeResult == UpgradePopup.RESULT_CONTINUE) {
						ImportPluginProgressStage stage = new ImportPluginProgressStage(MainStage.ref);
						stage.show();
					}
				}
			});
			popup.getItems().add(importPluginMenuItem);

			MenuItem createBackupMenuItem = new MenuItem();
			createBackupMenuItem.setText(Messages.getString("MainFrame.MenuItem_create_backup"));
			createBackupMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					Tools.createBackup(MainStage.ref);
				}
			});
			popup.getItems().add(createBackupMenuItem);

			popup.getItems().add(new SeparatorMenuItem());

			MenuItem helpFaqMenuItem = new MenuItem();
			helpFaqMenuItem.setText(Messages.getString("General_faq"));
			helpFaqMenuItem.setOnAction(helpEvent -> {
				Tools.openWebsite("https://www.app-vendor.example/faq.php");
			});
			popup.getItems().add(helpFaqMenuItem);

			MenuItem helpGuidesMenuItem = new MenuItem();
			helpGuidesMenuItem.setText(Messages.getString("GuidesAndHelp.tab_label_guides"));
			helpGuidesMenuItem.setOnAction(helpEvent -> {
				Tools.openWebsite("https://www.app-vendor.example/blog/post/tutorials/get_started.php");
			});
			popup.getItems().add(helpGuidesMenuItem);

			MenuItem helpDiscordMenuItem = new MenuItem();
			helpDiscordMenuItem.setText("Discord");
			helpDiscordMenuItem.setOnAction(helpEvent -> {
				Tools.openWebsite("https://discord.gg/example");
			});
			popup.getItems().add(helpDiscordMenuItem);

			// x is the button's layout x plus its parent's layout x plus the window x, and y is
			// the window top plus the button height, which places the menu just under the title
			// bar.
			popup.show(settingsButton, settingsButton.getLayoutX() + getX() + settingsButton.getParent().getLayoutX(), getY() + settingsButton.getHeight());

			popup.getItems().add(new SeparatorMenuItem());

			MenuItem checkForUpdatesMenuItem = new MenuItem();
			checkForUpdatesMenuItem.setText(Messages.getString("SettingsStage.button_label_check_for_update"));
			checkForUpdatesMenuItem.setOnAction(helpEvent -> {
				// The wait cursor is set on the FX thread, and the check's callback wraps every UI
				// change in Platform.runLater. The cursor is reset whether or not an update
				// exists, and createNewVersionNotification is called directly from the callback.
				getScene().setCursor(Cursor.WAIT);
				new AppCheckNewVersionAvailable((isAvailable, remoteVersion, url) -> {
					Platform.runLater(() -> getScene().setCursor(Cursor.DEFAULT));
					if (isAvailable) {
						AppUpdater.get().createNewVersionNotification(remoteVersion, url);
						Platform.runLater(() -> new TPAlertInfo("Update", Messages.getString("SettingsStage.msg_update_available_check_criteria")).showAwareAndWait());
					} else {
						Platform.runLater(() -> new TPAlertInfo("Update", Messages.getString("SettingsStage.msg_update_not_available")).showAwareAndWait());
					}
				}).start();
			});
			popup.getItems().add(checkForUpdatesMenuItem);

			MenuItem newInVersionMenuItem = new MenuItem();
			newInVersionMenuItem.setText(Messages.getString("SettingsFrame.version_history_button"));
			newInVersionMenuItem.setOnAction(helpEvent -> {
				WhatsNewStage whatsnew = new WhatsNewStage();
				whatsnew.initOwner(MainStage.this);
				whatsnew.initModality(Modality.APPLICATION_MODAL);
				whatsnew.show();
			});

			popup.getItems().add(newInVersionMenuItem);
		});

		// Setup notifications
		int unreadCount = NotificationManager.get().getUnreadNotificationCount();
		// The button starts with the unread count at build time and is then handed to
		// NotificationManager.
		Button notificationButton = new Button(unreadCount + "");
		notificationButton.setGraphic(new ImageView(ImagePool.get().getImage("ic_message.png", 18, 18)));
		notificationButton.setGraphicTextGap(8);
		notificationButton.getStyleClass().add("notificationButton");
		notificationButton.setOnAction(event -> JavaFXUtils.showNotificationCenter());
		NotificationManager.get().connectNotificationButton(notificationButton);

		Label emptySpace20 = new Label("");
		emptySpace20.getStyleClass().add("emptyWidth20");

		Label emptySpace20b = new Label("");
		emptySpace20b.getStyleClass().add("emptyWidth20");

		rightContainer.getChildren().add(notificationButton);
		rightContainer.getChildren().add(settingsButton);

		// On macOS the exit and minimize buttons sit left of the title and no maximize button is
		// added. On other systems the title sits left and minimize and exit are on the right, with
		// maximize between them on Windows only. The notification and settings buttons always come
		// first on the right.
		if (OSUtils.isMacOs()) {
			/* On Mac the window buttons show on the left of the title bar, NOT on the right */
			leftContainer.getChildren().add(exitButton);
			leftContainer.getChildren().add(minButton);
			leftContainer.getChildren().add(emptySpace20);
			leftContainer.getChildren().add(title);
		} else {
			leftContainer.getChildren().add(title);

			rightContainer.getChildren().add(minButton);

			if (OSUtils.isWindowsOs()) {
				// for the other OS do disable the maximize button
				rightContainer.getChildren().add(maxButton);
			}

			rightContainer.getChildren().add(exitButton);
		}

		pane.setLeft(leftContainer);
		pane.setRight(rightContainer);
		return pane;
	}

	/**
	 * Linux just flips the maximized flag and relies on the scene width listener to redraw. Other
	 * systems record the current width for setDraggable, size the window to the visual bounds of
	 * the first screen intersecting it (the screen area minus areas such as a taskbar), then set
	 * the flag and redraw.
	 */
	private void toggleMaximize() {
		if (OSUtils.isLinuxOs()) {
			if (isMaximized()) {
				setMaximized(false);
			} else {
				setMaximized(true);
			}
		} else {
			if (isMaximized()) {
				setMaximized(false);
			} else {
				stageNonMaximizedWidth = getWidth();

				Rectangle2D window = new Rectangle2D(getX(), getY(), getWidth(), getHeight());
				ObservableList<Screen> screensForRectangle = Screen.getScreensForRectangle(window);
				Screen current = screensForRectangle.get(0);
				Rectangle2D primaryScreenBounds = current.getVisualBounds();
				setX(primaryScreenBounds.getMinX());
				setY(primaryScreenBounds.getMinY());
				setWidth(primaryScreenBounds.getWidth());
				setHeight(primaryScreenBounds.getHeight());
				setMaximized(true);
			}

			updateVisuals(false);
		}
	}

	private void test() {
		Platform.runLater(() -> {
			Tools.sleep(100);
			System.err.println("Linux Maximize refresh");
			System.err.println("Windo width: " + getWidth());
			updateVisuals(false);
		});
	}

	/**
	 * Returns the centre node of the selected tab's BorderPane, or null when the tab content has
	 * been unloaded or the centre is empty.
	 */
	private BaseMainScreenView getCurrentScreen() {
		Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
		BorderPane bp = (BorderPane)selectedTab.getContent();
		if (bp != null) {
			if (bp.getCenter() != null) {
				return (BaseMainScreenView)bp.getCenter();
			}
		}
		return null;
	}

	@Subscribe
	public void onUnsecureCommunicationEvent(UnsecureCommunicationEvent event) {
		String secureConnectionCode = event.getAppCode();
		String secureConnectionName = event.getDeviceName();
		// The check and its UI effects run on the FX thread. Only when
		// Api.checkIfConnectionNotAllowedByCode returns true does a Windows tray balloon appear on
		// the first tray icon, followed by an in-app notification.
		Platform.runLater(() -> {
			if (Api.checkIfConnectionNotAllowedByCode(secureConnectionName, secureConnectionCode)) {
				if (OSUtils.isWindowsOs()) {
					SystemTray.getSystemTray().getTrayIcons()[0].displayMessage("Touch Portal", "Blocked connection from device '" + event.getDeviceName() + "' with code "
							+ event.getAppCode() + ". Click to open Touch Portal.", TrayIcon.MessageType.INFO);
				}
				addSecureConnectionMessage(secureConnectionCode, secureConnectionName);
			}
		});
	}

	private void addSecureConnectionMessage(String secureConnectionCode, String secureConnectionName) {
		Date today = new Date();

		Notification notification = new Notification();
		// The id joins the code and the device name, so repeated blocks of the same device and
		// code produce notifications with one id. The Allow action carries both values as data and
		// closes the notification center when used.
		notification.setId("SECURE_CODE_" + secureConnectionCode + secureConnectionName);
		notification.setTitle(Messages.getString("SecureConnection.title"));
		notification.setMessage(Messages.getString("SecureConnection.message", secureConnectionName, secureConnectionCode));
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(2);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");
		notification.addCustomAction(
				new NotificationAction.Builder().id("1").name(Messages.getString("Generic_allow")).type(NotificationManager.ACTION_ALLOW_DEVICE).addData(secureConnectionCode, secureConnectionName).shouldCloseNotificationCenter(true).build());

		NotificationManager.get().addNotification(notification);
	}

	@Subscribe
	public void onVersionPopup(UpdateVersionMessageEvent event) {
		Platform.runLater(() -> {
			handleFullVersionPopup();
		});
	}

	/**
	 * shouldShow is true while upgrade state 1 has not been used. The selected index decides which
	 * info-view class the right node is cast to, and these casts must match the types loadTab
	 * builds for indices 0 to 4. Tabs 5 and 6 have no case, and a null right node is skipped
	 * through Optional.ofNullable.
	 */
	private void handleFullVersionPopup() {
		boolean shouldShow = !Api.deviceConnected.getUpgradeState(1).hasBeenUsed();

		int index = mainMenuTabPane.getSelectionModel().getSelectedIndex();
		Tab selectedTab = mainMenuTabPane.getSelectionModel().getSelectedItem();
		BorderPane bp = (BorderPane)selectedTab.getContent();
		if (bp != null) {
			switch (index) {
				case 0:
					Optional.ofNullable((PageInfoView)bp.getRight()).ifPresent(it -> it.toggleFreePanel(shouldShow));
					break;
				case 1:
					Optional.ofNullable((ValuesInfoView)bp.getRight()).ifPresent(it -> it.toggleFreePanel(shouldShow));
					break;
				case 2:
					Optional.ofNullable((GlobalEventsInfoView)bp.getRight()).ifPresent(it -> it.toggleFreePanel(shouldShow));
					break;
				case 3:
					Optional.ofNullable((FlowsInfoView)bp.getRight()).ifPresent(it -> it.toggleFreePanel(shouldShow));
					break;
				case 4:
					Optional.ofNullable((AssetsInfoView)bp.getRight()).ifPresent(it -> it.toggleFreePanel(shouldShow));
					break;
			}
		}
	}

	@Subscribe
	public void onShowMessageNeedMobileUpdateEvent(ShowMessageNeedMobileUpdateEvent event) {
		Date today = new Date();

		Notification notification = new Notification();
		// Date.getDay returns the weekday, 0 for Sunday through 6, so every such notification
		// created on the same weekday shares an id; on a Monday the suffix is always 1.
		notification.setId("MOBILE_VERSION_DEPRECATED_" + today.getDay());
		notification.setTitle("Old not supported version detected");
		notification.setMessage("The device ( " + Api.deviceConnected.getDeviceName()
				+ " ) you have connected runs on an old version of Touch Portal. Please update the mobile app to have full functionality. If you do not update you may experience issues while using Touch Portal.");
		notification.setDateCreated(today);
		notification.setDateLastUpdated(today);
		notification.setImportanceLevel(2);
		notification.setRead(false);
		notification.setPinnedToTop(true);
		notification.setOriginId("TP");

		NotificationManager.get().addNotification(notification);
	}

	@Subscribe
	public void onDeepLink(DeepLink deeplink) {
		// Type 1001 switches to the pages tab and loads the page at the link's id. Type 1002 also
		// opens the button at the link's grid location. Other types are ignored. Both run on the
		// FX thread.
		if (deeplink.getType() == 1001) {
			// Go to the page
			Platform.runLater(() -> {
				switchTabTo(0);
				setPageByPath(deeplink.getId());
			});
		} else if (deeplink.getType() == 1002) {
			Platform.runLater(() -> {
				switchTabTo(0);
				BaseMainScreenView view = getCurrentScreen();
				if (view != null) {
					if (view instanceof PagesView) {
						PagesView pageView = (PagesView)view;
						pageView.setNewPage(deeplink.getId());
						pageView.openButton(deeplink.getLocation().x, deeplink.getLocation().y);
					}

				}
			});
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ImageAdjustmentModel> getClipboardIconEdits() {
		return clipboardIconEdits;
	}

	/**
	 * Clears first and then copies, so passing the list obtained from getClipboardIconEdits leaves
	 * it empty.
	 */
	public void setClipboardIconEdits(ArrayList<ImageAdjustmentModel> clipboardIconEdits) {
		this.clipboardIconEdits.clear();
		this.clipboardIconEdits.addAll(clipboardIconEdits);
	}
}
