/*
 * Builds the editing screen for one touch button: five settings tabs on the right and, in the main
 * section, a live preview with snapshot export plus on-press, on-event and on-hold action tabs.
 * Each settings control writes into the inherited currentTemporaryTouchObject and calls
 * updatePreview, while updateVisuals copies the object back into the controls and rebuilds the
 * selected tab's action list. calculateActionsInformation works out nesting levels and error
 * codes, createActionLineFromAction draws each row, and drag handlers reorder rows through
 * rotateNodes. getRightSection and getMainSection must both run before updateVisuals, which uses
 * fields from each, and the PubSub registration lasts until cleanUp.
 */
package app.core.tpcontrols.touchbutton;

import app.categories.fileio.actions.EndIfFileAction;
import app.categories.fileio.actions.IfFileAction;
import app.categories.input.RawKeyInfo;
import app.categories.input.actions.HoldKeyPressAction;
import app.categories.input.actions.HoldKeyPressEndAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.categories.logic.actions.LogicElseAction;
import app.categories.logic.actions.LogicEndIfAction;
import app.categories.logic.actions.LogicExtendedIfAction;
import app.categories.logic.actions.LogicIfAction;
import app.categories.logic.actions.LogicIfAndElseAction;
import app.categories.logic.actions.LogicRepeatAmountAction;
import app.categories.logic.actions.LogicRepeatAmountEndAction;
import app.categories.logic.events.AutoUpdaterEvent;
import app.categories.logic.events.OnButtonChangeEvent;
import app.categories.logic.events.OnStateAwarenessChangedEvent;
import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.StartApplicationAction;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.categories.visuals.CommentAction;
import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.api.actions.BaseAction;
import app.core.fonts.FontApi;
import app.core.logging.Logger;
import app.core.objects.ActionListItemInfo;
import app.core.objects.MultiButtonBox;
import app.core.objects.SelectedAction;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.tpcontrols.ControlUtil;
import app.core.tpcontrols.base.BaseControl;
import app.core.tpcontrols.msg.ContinueAddActionMsg;
import app.core.utilities.MultiActionSelectManager;
import app.core.utilities.Pref;
import app.core.utilities.SnapShotBuilder;
import app.core.views.Switch;
import app.core.views.TouchButton;
import app.core.views.ValueSpinner;
import app.frames.EditActionFactory;
import app.frames.Messages;
import app.frames.TPStage;
import app.integrations.hue.PhilipsHueApi;
import app.integrations.obs.v2.Obs;
import app.integrations.obs.v2.events.OnObsCPUToTextEvent;
import app.integrations.obs.v2.events.OnSourceOutputToIconEvent;
import app.integrations.photoshop.Photoshop;
import app.integrations.twitch.TwitchApi;
import app.integrations.xsplit.actions.XSplitStartBroadcastAction;
import app.integrations.xsplit.actions.XSplitStopBroadcastAction;
import app.mainscreen.MainStage;
import app.onboarding.firstuse.IntegrationOnboarder;
import app.sdk.PluginAction;
import app.sdk.PluginEvent;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.UpgradeApi;
import app.upgrades.UpgradePopup;
import app.upgrades.model.IconEditorGraphicsUpgradeModel;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.upgrades.stages.IconEditStage;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.ImageUtils;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;
import app.utils.ProcessingListener;
import app.utils.PubSub;
import app.utils.Tools;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

public class TouchButtonControl extends BaseControl {

    /**
     * Looked up from the message bundle once, when the class is initialised.
     */
    public static final String NAME = Messages.getString("controls.name_touchbutton"); //$NON-NLS-1$
    /**
     * Preferred width for the narrow combo boxes (font, text size, initial state) and the width
     * handed to most of the image and text button collections built below.
     */
    int CONTROL_SIZE = 103;
    /**
     * Content of the graphic-upgrade tab. Its visibility decides whether picking a pack pops up
     * the upgrade warning, and its managed flag is bound to that visibility.
     */
    private VBox buttonGraphicsUpgradeContainer;
    /**
     * Receives the settings controls that the chosen upgrade model builds. It is created once and
     * reused, and it is emptied when a title without a model is chosen.
     */
    private VBox graphicsUpgradeOptionsContainer;
    private ValueSpinner sliderSpanColumnControl;
    private ValueSpinner sliderSpanRowControl;
    /**
     * Vertical text offset; textHorizontalOffset below is its horizontal twin. Both write their
     * value into the button on every change and redraw the preview.
     */
    private ValueSpinner textOffset;
    private ValueSpinner textHorizontalOffset;
    private TextArea editTitle;
    private ColorPicker colorPickerBackground;
    private ColorPicker colorPickerBackgroundGradient;
    private ColorPicker colorPickerText;
    private ComboBox<String> comboTextSize;
    private ComboBox<String> buttonStateComboBox;
    /**
     * Graphic upgrade pack chooser. Its listener maps the chosen title to an upgrade model and
     * writes that model's id into the button. A title without a model resets the button's upgrade
     * id and data, and updateVisuals selects "No Upgrade" to show that no upgrade is chosen.
     */
    private ComboBox<String> guPack;
    private ComboBox<String> fontSelectionComboBox;
    private Switch titleShadowSwitch;
    /**
     * In these three boxes, each index is the stored value minus an offset. Text position 1-3 and
     * background direction 1-3 map to indices 0-2, and text alignment 4-6 maps to 0-2.
     * updateVisuals and the box listeners apply the same offsets.
     */
    private MultiButtonBox textLocationContainer;
    private MultiButtonBox bgDirectionContainer;
    private MultiButtonBox textAlignmentContainer;
    /**
     * Inverse of transparency: on means the background is drawn and its colour settings are shown.
     */
    private Switch bgTransparentSwitch;
    private VBox bgSettingsBox;
    private Switch roundnessSwitch;
    private Switch fullsizeIconSwitch;
    private TextField labelId;
    /**
     * Its selected index is the tab index used throughout the class: 0 on press, 1 on event, 2 on
     * hold.
     */
    private TabPane actionsPane;
    private ScrollPane onPressScrollView;
    private ScrollPane onEventScrollView;
    private ScrollPane onHoldScrollView;
    private VBox onPressContainer;
    private VBox onEventContainer;
    private VBox onHoldContent;
    /**
     * Holds either the button's single on-hold action or a dashed placeholder. visualsContainer
     * below does the same for the on-hold visual change.
     */
    private HBox actionContainer;
    private HBox visualsContainer;
    private TouchButton preview;
    /**
     * Model of the upgrade whose settings are on screen, or null. updateVisuals compares its id
     * with the loaded button's upgrade id to tell a switch to another button from a plain refresh.
     */
    private BaseUpgradeModel currentUpgrade;
    /**
     * Static, so it is already set when the instance field initialisers below load the tab icons
     * at 16 px.
     */
    private static int ICON_SIZE = 16;
    private TabPane optionsTabPane;
    private Tab tabButtonGeneral;
    private Tab tabButtonText;
    private Tab tabButtonBg;
    private Tab tabButtonImage;
    private Tab tabGu;
    /**
     * Index of the settings tab last handled by a tab selection handler, in the order
     * addOptionsTab adds the tabs: 0 text, 1 icon, 2 background, 3 misc, 4 graphic upgrades.
     */
    private int currentTabSelection = 0;
    /**
     * Each tab has a Normal and a Dark icon. switchPageSettings puts the Normal one on the
     * selected tab and the Dark one on every other tab.
     */
    private ImageView iconGuNormal = new ImageView(
            ImagePool.get().getImage("ic_option_gu.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconGuDark = new ImageView(
            ImagePool.get().getImage("ic_option_gu_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconGridNormal = new ImageView(
            ImagePool.get().getImage("ic_button_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconGridDark = new ImageView(
            ImagePool.get().getImage("ic_button_settings_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconBgNormal = new ImageView(
            ImagePool.get().getImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconBgDark = new ImageView(
            ImagePool.get().getImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconTextNormal = new ImageView(
            ImagePool.get().getImage("ic_text_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconTextDark = new ImageView(
            ImagePool.get().getImage("ic_text_settings_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconImageNormal = new ImageView(
            ImagePool.get().getImage("ic_icon_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconImageDark = new ImageView(
            ImagePool.get().getImage("ic_icon_settings_dark.png", ICON_SIZE, ICON_SIZE));

    /**
     * Instantiates a new Touch button control.
     *
     * @param parentStage the parent stage
     */
    public TouchButtonControl(Stage parentStage) {
        super(parentStage);
        // Registers the two @Subscribe handlers below, which continue a postponed add and save
        // upgrade settings. cleanUp must be called to unregister them.
        PubSub.get().register(this);
    }

    /**
     * Clean up.
     */
    @Override
    public void cleanUp() {
        // Undoes the PubSub registration made in the constructor.
        PubSub.get().unregister(this);
    }

    /**
     * Gets the right section.
     *
     * @return the right section
     */
    @Override
    public Pane getRightSection() {
        // The outer wrapper is transparent and padded on every side but the left. It holds one
        // themed panel whose content is the settings tab pane.
        VBox container = new VBox(0);
        container.setStyle("-fx-background-color: transparent;");
        container.setPadding(new Insets(16, 16, 16, 0));
        VBox mainPanel = new VBox(0);
        mainPanel.getStyleClass().add("panel");
        mainPanel.setStyle(AppThemeManager.get().getCurrentColorScheme());
        mainPanel.setPrefWidth(MAX_RIGHT_SECTION_SIZE);
        mainPanel.setFocusTraversable(false);
        addOptionsTab(mainPanel);
        container.getChildren().add(mainPanel);
        return container;
    }

    /**
     * Adds the five settings tabs in a fixed order, and that order is the index each tab's handler
     * stores in currentTabSelection and passes to switchPageSettings. Only the text tab starts
     * with its Normal icon, matching the first tab being the selected one. Each tab's content is
     * built here, once.
     */
    private void addOptionsTab(VBox container) {
        optionsTabPane = new TabPane();
        optionsTabPane.getStyleClass().add("ButtonOptionsTabPane");
        optionsTabPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

        tabButtonText = new Tab();
        tabButtonText.setClosable(false);
        tabButtonText.setGraphic(iconTextNormal);
        tabButtonText.setOnSelectionChanged(event -> {
            currentTabSelection = 0;
            switchPageSettings(0);
        });
        tabButtonText.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_title")));

        optionsTabPane.getTabs().add(tabButtonText);
        tabButtonText.setContent(getButtonTextSettings());

        tabButtonImage = new Tab();
        tabButtonImage.setClosable(false);
        tabButtonImage.setGraphic(iconImageDark);
        tabButtonImage.setOnSelectionChanged(event -> {
            currentTabSelection = 1;
            switchPageSettings(1);
        });
        tabButtonImage.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_icon")));

        optionsTabPane.getTabs().add(tabButtonImage);
        tabButtonImage.setContent(getButtonImageSettings());

        tabButtonBg = new Tab();
        tabButtonBg.setClosable(false);
        tabButtonBg.setGraphic(iconBgDark);
        tabButtonBg.setOnSelectionChanged(event -> {
            currentTabSelection = 2;
            switchPageSettings(2);
        });
        tabButtonBg.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_background_settings")));

        optionsTabPane.getTabs().add(tabButtonBg);
        tabButtonBg.setContent(getButtonBgSettings());

        tabButtonGeneral = new Tab();
        tabButtonGeneral.setClosable(false);
        tabButtonGeneral.setGraphic(iconGridDark);
        tabButtonGeneral.setOnSelectionChanged(event -> {
            currentTabSelection = 3;
            switchPageSettings(3);
        });
        tabButtonGeneral.setTooltip(new Tooltip("Button Misc settings"));

        optionsTabPane.getTabs().add(tabButtonGeneral);
        tabButtonGeneral.setContent(getButtonSettings());

        tabGu = new Tab();
        tabGu.setClosable(false);
        tabGu.setGraphic(iconGuDark);
        tabGu.setOnSelectionChanged(event -> {
            currentTabSelection = 4;
            switchPageSettings(4);
        });
        tabGu.setTooltip(new Tooltip(Messages.getString("TouchObjectFrame.Label_graphic_upgrades")));

        optionsTabPane.getTabs().add(tabGu);
        tabGu.setContent(getButtonGraphicsUpgradeSettings());

        container.getChildren().add(optionsTabPane);
        // The starting height matches the 480 that switchPageSettings uses for the text tab.
        JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
    }

    /**
     * Switch page settings
     *
     * @param index
     */
    protected void switchPageSettings(int index) {
        // Returns without change until all five tab fields exist, so a selection handler that
        // fires while addOptionsTab is still building the pane does nothing.
        if (tabButtonGeneral == null || tabGu == null || tabButtonText == null || tabButtonImage == null
                || tabButtonBg == null) {
            return;
        }
        // The selected tab gets its Normal icon and the others their Dark one. The pane gets a
        // fixed height that fits the chosen tab: 480 for text, 270 for icon, 320 for misc. For
        // background and upgrades the height depends on their state.
        if (index == 0) {
            tabButtonText.setGraphic(iconTextNormal);
            JavaFXUtils.setNodeExactHeight(optionsTabPane, 480);
        } else {
            tabButtonText.setGraphic(iconTextDark);
        }
        if (index == 1) {
            tabButtonImage.setGraphic(iconImageNormal);
            JavaFXUtils.setNodeExactHeight(optionsTabPane, 270);
        } else {
            tabButtonImage.setGraphic(iconImageDark);
        }

        if (index == 2) {
            tabButtonBg.setGraphic(iconBgNormal);
            // With the background shown, its colour box is visible, so the tab needs 330 instead
            // of 160. The switch listener applies the same two heights.
            if (bgTransparentSwitch.getState()) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 330);
            } else {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 160);
            }
        } else {
            tabButtonBg.setGraphic(iconBgDark);
        }

        if (index == 3) {
            tabButtonGeneral.setGraphic(iconGridNormal);
            JavaFXUtils.setNodeExactHeight(optionsTabPane, 320);
        } else {
            tabButtonGeneral.setGraphic(iconGridDark);
        }

        if (index == 4) {
            tabGu.setGraphic(iconGuNormal);
            // With no upgrade chosen, only the explanation remains, so 400 suffices. With an
            // upgrade, the pane follows the stage height minus 124 once the stage is taller than
            // 724, and is 550 otherwise. A 900 px stage gives 776; a 700 px stage gives 550.
            if (guPack.getValue().equalsIgnoreCase("No Upgrade") //$NON-NLS-1$
                    || guPack.getValue().isBlank()) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
            } else {
                if (parentStage.getHeight() > 724) {
                    JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
                } else {
                    JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
                }
            }
        } else {
            tabGu.setGraphic(iconGuDark);
        }
    }

    /**
     * Gets the main section.
     *
     * @return the main section
     */
    @Override
    public Pane getMainSection() {
        // Builds the main section. At the top is a 250 by 250 area holding the 150 by 150 preview,
        // with two snapshot buttons at its top right. Below it is the actions tab pane with its
        // on-press, on-event and on-hold tabs.
        BorderPane box = new BorderPane();
        StackPane previewButtonContainer = new StackPane();
        JavaFXUtils.setNodeExactHeight(previewButtonContainer, 250);
        JavaFXUtils.setNodeExactWidth(previewButtonContainer, 250);

        preview = new TouchButton();
        preview.setPrefSize(150, 150);
        JavaFXUtils.setNodeExactHeight(preview, 150);
        JavaFXUtils.setNodeExactWidth(preview, 150);
        previewButtonContainer.getChildren().add(preview);

        HBox buttonActions = new HBox();
        JavaFXUtils.setNodeExactWidth(buttonActions, 64);
        JavaFXUtils.setNodeExactHeight(buttonActions, 32);

        Button btnSnapShotClipboard = new Button(""); //$NON-NLS-1$
        btnSnapShotClipboard.getStyleClass().add("btnSnapshotToClipboard"); //$NON-NLS-1$

        btnSnapShotClipboard.setTooltip(new Tooltip(Messages.getString("Snapshot.to_clipboard"))); //$NON-NLS-1$

        btnSnapShotClipboard.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

                    @Override
                    public void run() {
                        WritableImage snap = getSnapshotImage();
                        // getSnapshotImage returns null after showing its own error, and the
                        // clipboard then stays as it was.
                        if (snap == null) {
                            return;
                        }
                        ClipboardContent cc = new ClipboardContent();
                        cc.putImage(snap);
                        Clipboard.getSystemClipboard().setContent(cc);
                    }
                });
            }
        });

        buttonActions.getChildren().add(btnSnapShotClipboard);

        Button btnSnapShot = new Button(""); //$NON-NLS-1$
        btnSnapShot.getStyleClass().add("btnSnapshotToFile"); //$NON-NLS-1$

        btnSnapShot.setTooltip(new Tooltip(Messages.getString("Snapshot.to_file"))); //$NON-NLS-1$

        btnSnapShot.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(Messages.getString("Snapshot.title_dialog_file_chooser")); //$NON-NLS-1$

                // Set extension filter
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter(Messages.getString("Snapshot.file_snapshot_title"), //$NON-NLS-1$
                                "*.png")); //$NON-NLS-1$
                // The suggested file name is the current time in milliseconds plus .png. The
                // dialog opens in the exported-buttons folder only when that folder exists.
                fileChooser.setInitialFileName(Long.toString(new Date().getTime()) + ".png"); //$NON-NLS-1$
                File exportPath = new File(Api.getExportedButtonsDir());
                if (exportPath.exists()) {
                    fileChooser.setInitialDirectory(exportPath);
                }

                // Show save file dialog
                File chosenFile = fileChooser.showSaveDialog(parentStage);

                // A cancelled dialog returns null, so nothing is written.
                if (chosenFile == null) {
                    return;
                }
                Tools.runCodeWaitCursor(parentStage.getScene(), new Runnable() {

                    @Override
                    public void run() {
                        try {
                            WritableImage snap = getSnapshotImage();
                            if (snap == null) {
                                return;
                            }
                            // SwingFXUtils turns the JavaFX image into a BufferedImage for
                            // ImageIO. A write failure is printed and reported to the user.
                            ImageIO.write(SwingFXUtils.fromFXImage(snap, null), "png", chosenFile); //$NON-NLS-1$
                        } catch (IOException e) {
                            e.printStackTrace();
                            MessageUtil.showErrorMessage(Messages.getString("Snapshot.save_failed")); //$NON-NLS-1$
                        }
                    }
                });
            }
        });

        buttonActions.getChildren().add(btnSnapShot);

        StackPane.setAlignment(buttonActions, Pos.TOP_RIGHT);

        previewButtonContainer.getChildren().add(buttonActions);

        box.setTop(previewButtonContainer);
        BorderPane.setAlignment(previewButtonContainer, Pos.CENTER);

        VBox bottom = new VBox(10);

        actionsPane = new TabPane();

        Tab tabActions = new Tab(Messages.getString("TouchButtons.on_press"));
        tabActions.setClosable(false);

        tabActions.setOnSelectionChanged(new EventHandler<Event>() {

            @Override
            public void handle(Event event) {
                // Selecting this tab clears any multi-selection, and through updateVisuals that
                // reloads the action list of the selected tab. It then passes the search text and
                // the new tab index to updateFilteredActionList. A missing searchField falls back
                // to an empty filter here.
                if (tabActions.isSelected()) {
                    clearSelection();
                    if (searchField != null) {
                        updateFilteredActionList(searchField.getText(), getCurrentTab());
                    } else {
                        updateFilteredActionList("", getCurrentTab());
                    }
                }
            }
        });

        Tab tabEvents = new Tab(Messages.getString("TouchButtons.on_event")); // $NON-NLS-1$
        tabEvents.setClosable(false);

        tabEvents.setOnSelectionChanged(new EventHandler<Event>() {

            @Override
            public void handle(Event event) {
                // Same steps as the on-press handler, run when the event tab becomes selected.
                if (tabEvents.isSelected()) {
                    clearSelection();
                    updateFilteredActionList(searchField.getText(), getCurrentTab());
                }
            }
        });

        Tab tabHold = new Tab(Messages.getString("TouchButtons.on_hold")); // $NON-NLS-1$
        tabHold.setClosable(false);

        tabHold.setOnSelectionChanged(new EventHandler<Event>() {

            @Override
            public void handle(Event event) {
                // Same steps for the on-hold tab, whose content reloadActionsAndEvents rebuilds
                // through loadOnholdInList.
                if (tabHold.isSelected()) {
                    clearSelection();
                    updateFilteredActionList(searchField.getText(), getCurrentTab());
                }
            }
        });

        actionsPane.getTabs().add(tabActions);
        actionsPane.getTabs().add(tabEvents);
        actionsPane.getTabs().add(tabHold);

        actionsPane.setPrefHeight(8000);
        actionsPane.getStyleClass().add("ButtonEditTabPane");
        actionsPane.setStyle(AppThemeManager.get().getCurrentColorScheme());

        onPressScrollView = new javafx.scene.control.ScrollPane();
        onPressScrollView.getStyleClass().add("ActionListPane");
        onPressScrollView.setStyle(AppThemeManager.get().getCurrentColorScheme());
        onPressContainer = new VBox();
        onPressContainer.getStyleClass().add("ActionListView");
        onPressContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

        onPressContainer.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

            @Override
            public void handle(MouseDragEvent event) {
                // A drop on the list itself rather than on a row moves the dragged row to the last
                // position. indexOf yields -1 for a gesture that began outside this list, and
                // rotateNodes then does nothing.
                int indexOfDraggingNode = onPressContainer.getChildren().indexOf(event.getGestureSource());
                rotateNodes(onPressContainer, indexOfDraggingNode, onPressContainer.getChildren().size() - 1, false,
                        0);
            }
        });

        onPressScrollView.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Rows consume their own right-clicks. Any other right-click in the list opens the
                // general menu with no action, index -1 and tab 0, placed at the AWT pointer
                // location instead of the event's coordinates.
                if (event.isConsumed()) {
                    return;
                }
                if (event.getButton() == MouseButton.SECONDARY) {
                    // Show a context menu
                    createActionContextMenu(null, -1, 0).show(parentStage.getScene().getWindow(),
                            MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                    event.consume();
                }
            }
        });

        // Add the container
        onPressScrollView.setContent(onPressContainer);

        tabActions.setContent(onPressScrollView);

        onEventScrollView = new javafx.scene.control.ScrollPane();
        onEventScrollView.getStyleClass().add("ActionListPane");
        onEventScrollView.setStyle(AppThemeManager.get().getCurrentColorScheme());
        onEventContainer = new VBox();
        onEventContainer.getStyleClass().add("ActionListView");
        onEventContainer.setStyle(AppThemeManager.get().getCurrentColorScheme());

        onEventContainer.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

            @Override
            public void handle(MouseDragEvent event) {
                int indexOfDraggingNode = onEventContainer.getChildren().indexOf(event.getGestureSource());
                // A drop in the top 11 px of the event list moves the dragged row to the first
                // position. Otherwise the row goes to the last event row. loadEventsInList may end
                // the list with a closing Label, so the target is then one before the final child:
                // three events plus the closer give target 2.
                if (event.getY() < 11) {
                    rotateNodes(onEventContainer, indexOfDraggingNode, 0, false, 1);
                } else {
                    if (onEventContainer.getChildren().get(onEventContainer.getChildren().size() - 1) instanceof Label) {
                        rotateNodes(onEventContainer, indexOfDraggingNode, onEventContainer.getChildren().size() - 2,
                                false, 1);
                    } else {
                        rotateNodes(onEventContainer, indexOfDraggingNode, onEventContainer.getChildren().size() - 1,
                                false, 1);
                    }

                }

            }
        });

        onEventScrollView.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Event-list counterpart of the on-press right-click handler, opening the general
                // menu for tab 1.
                if (event.isConsumed()) {
                    return;
                }
                if (event.getButton() == MouseButton.SECONDARY) {
                    // Show a context menu
                    createActionContextMenu(null, -1, 1).show(parentStage.getScene().getWindow(),
                            MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                    event.consume();
                }
            }
        });
        // Add the container
        onEventScrollView.setContent(onEventContainer);
        tabEvents.setContent(onEventScrollView);

        onHoldScrollView = new javafx.scene.control.ScrollPane();
        onHoldScrollView.getStyleClass().add("ActionListPane");
        onHoldScrollView.setStyle(AppThemeManager.get().getCurrentColorScheme());
        onHoldContent = new VBox();
        // Takes the theme's panel colour as an inline style rather than through a style class.
        onHoldContent.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");

        Label actionTitle = new Label(Messages.getString("TouchButtonStage.on_hold_action_title"));
        actionTitle.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 16px;-fx-font-family: 'Oswald';");

        // Starts with a dashed placeholder. loadOnholdInList later replaces it with the on-hold
        // action or a new placeholder.
        actionContainer = new HBox();
        actionContainer.setStyle(
                "-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
        actionContainer.setAlignment(Pos.CENTER);
        Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_action"));
        noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
        actionContainer.getChildren().add(noActionLbl);

        Label visualsTitle = new Label(Messages.getString("TouchButtonStage.on_hold_visuals_title"));
        visualsTitle.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 16px;-fx-font-family: 'Oswald';");

        visualsContainer = new HBox();
        visualsContainer.setStyle(
                "-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;");
        visualsContainer.setMaxWidth(550);
        visualsContainer.setAlignment(Pos.CENTER);
        Label noVisualsLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_visuals"));
        noVisualsLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
        visualsContainer.getChildren().add(noVisualsLbl);

        VBox.setMargin(actionTitle, new Insets(30, 20, 10, 20));
        VBox.setMargin(visualsTitle, new Insets(10, 20, 10, 20));
        VBox.setMargin(actionContainer, new Insets(20, 30, 20, 30));
        VBox.setMargin(visualsContainer, new Insets(20, 30, 20, 30));

        onHoldContent.getChildren().addAll(actionTitle, actionContainer, visualsTitle, visualsContainer);
        // Add the container
        onHoldScrollView.setContent(onHoldContent);
        tabHold.setContent(onHoldScrollView);

        bottom.getChildren().add(actionsPane);
        VBox.setMargin(actionsPane, new Insets(0, 20, 20, 20));
        box.setCenter(bottom);
        return box;
    }

    private int getCurrentTab() {
        // Index of the selected actions tab, or 0 while actionsPane has not been built. With no
        // tab selected, the selection model reports -1.
        int currentTab = 0;
        if (actionsPane != null && actionsPane.getSelectionModel() != null) {
            currentTab = actionsPane.getSelectionModel().getSelectedIndex();
        }
        return currentTab;
    }

    @Override
    public void updateVisuals() {
        // Nothing is shown until a button is loaded. Otherwise each control is set from the
        // object, the upgrade block rebuilds the upgrade settings, and the pane is resized if the
        // upgrade tab is current.
        if (currentTemporaryTouchObject == null) {
            return;
        }
        // Kept so that prepareForSaving can tell whether the icon still lives outside the icon
        // folder and must be copied in.
        currentIconPath = currentTemporaryTouchObject.getImagePath();

        editTitle.setText(currentTemporaryTouchObject.getTitle());
        fontSelectionComboBox.setValue(currentTemporaryTouchObject.getFontFamily());

        if (colorPickerBackground != null) {
            colorPickerBackground.setValue(
                    ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor()));
        }

        // A missing end colour leaves the gradient picker showing its previous value.
        if (colorPickerBackgroundGradient != null && currentTemporaryTouchObject.getBackgroundEndColor() != null) {
            colorPickerBackgroundGradient.setValue(
                    ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundEndColor()));
        }
        if (colorPickerText != null) {
            colorPickerText
                    .setValue(ColorUtil.convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getTextColor()));
        }

        // Rebuilds only the list of the selected actions tab. It reads actionsPane, so
        // getMainSection must have run first.
        reloadActionsAndEvents();

        // The switch shows visibility and the object stores transparency, hence the negation.
        // Managed follows visible, so the hidden colour box takes no layout space.
        bgTransparentSwitch.setState(!currentTemporaryTouchObject.isBackgroundTransparent());
        bgSettingsBox.setVisible(!currentTemporaryTouchObject.isBackgroundTransparent());
        bgSettingsBox.setManaged(!currentTemporaryTouchObject.isBackgroundTransparent());

        fullsizeIconSwitch.setState(currentTemporaryTouchObject.isIconStretched());

        labelId.setText(currentTemporaryTouchObject.getId());
        titleShadowSwitch.setState(currentTemporaryTouchObject.useTextShadow());
        roundnessSwitch.setState(currentTemporaryTouchObject.hasRoundedCorners());

        // Stored values are offset from the box indices: position 2 shows index 1, alignment 5
        // shows index 1, and direction 3 shows index 2.
        textLocationContainer.switchToIndex(currentTemporaryTouchObject.getTextPosition() - 1);
        textAlignmentContainer.switchToIndex(currentTemporaryTouchObject.getTextAlignment() - 4);
        bgDirectionContainer.switchToIndex(currentTemporaryTouchObject.getBackgroundDirection() - 1);
        textOffset.setValue(currentTemporaryTouchObject.getTextOffset());
        textHorizontalOffset.setValue(currentTemporaryTouchObject.getTextHorizontalOffset());

        sliderSpanColumnControl.setValue(currentTemporaryTouchObject.getSpanColumns());
        sliderSpanRowControl.setValue(currentTemporaryTouchObject.getSpanRows());

        // -1 is the stored code for automatic size and matches the combo entry "Auto". Any other
        // size is shown as its number text.
        int txtSize = currentTemporaryTouchObject.getTextSize();
        if (txtSize == -1) {
            comboTextSize.setValue("Auto");
        } else {
            comboTextSize.setValue("" + txtSize);
        }
        // Shows the initial boolean state as On or Off. The combo's listener turns that text back
        // into a boolean.
        buttonStateComboBox
                .setValue(currentTemporaryTouchObject.isInitialBooleanState() ? "On" : "Off"); // $NON-NLS-1$ $NON-NLS-2$

        if (currentTemporaryTouchObject != null) {
            int id = currentTemporaryTouchObject.getGraphicsUpgradeId();
            // Upgrades without a model here (201, 501) keep their data on the button; no settings show.
            if (id != -1 && UpgradeApi.getUpgradeModel(id) != null) {
                if (currentUpgrade == null || currentUpgrade.getId() != id) {
                    // only do this when switching buttons
                    currentUpgrade = UpgradeApi.getUpgradeModel(id);
                    // Setting the combo fires its listener. The listener returns at once because
                    // the chosen model's id equals the button's upgrade id, so the button's
                    // upgrade data survives the switch.
                    guPack.setValue(currentUpgrade.getTitle());
                }

                // Settings are rebuilt and reloaded from the button's stored data on every
                // updateVisuals call, not only when switching buttons.
                graphicsUpgradeOptionsContainer.getChildren().clear();
                currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
                currentUpgrade.loadData(currentTemporaryTouchObject.getGraphicsUpgradeData());
                currentUpgrade.updateVisuals();
            } else if (currentUpgrade != null) {
                // Switched from a button whose upgrade is shown: show none, and keep this
                // button's own upgrade id and data, which the combo's listener clears.
                String data = currentTemporaryTouchObject.getGraphicsUpgradeData();
                guPack.setValue("No Upgrade"); //$NON-NLS-1$
                currentTemporaryTouchObject.setGraphicsUpgradeId(id);
                currentTemporaryTouchObject.setGraphicsUpgradeData(data);
            }
        }

        // When the upgrade tab is the current one, the same stage-based height that
        // switchPageSettings uses for index 4 is applied again.
        if (currentTabSelection == 4) {

            if (parentStage.getHeight() > 724) {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
            } else {
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
            }
        }

    }

    @Override
    public int getCurrentWidthLeftSection() {
        return currentLeftSectionWidth;
    }

    private VBox getButtonTextSettings() {
        // Builds the text tab. Every listener writes straight into currentTemporaryTouchObject, so
        // these controls must only be used once a button is loaded.
        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;"
                + "-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);
        ControlUtil.addSubTitleForRightSections(attributeContainer, Messages.getString("TouchObjectFrame.Label_title"),
                210);

        // Three-row text area. Each edit becomes the button title at once and redraws the preview.
        editTitle = ControlUtil.addLabeledTextAreaForRightSections(attributeContainer, Messages.getString("Global.text"), //$NON-NLS-1$
                0, RIGHT_SECTION_SIZE_INNER, 3, (observable, oldValue, newValue) -> {
                    currentTemporaryTouchObject.setTitle(newValue);
                    updatePreview();
                });

        // Font names come from FontApi in simple form, with "Default" preselected. The listener
        // stores the combo's current value.
        fontSelectionComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, Messages.getString("Global.font"), //$NON-NLS-1$
                FontApi.getAvailableFontsInSimpleNames(), "Default", RIGHT_SECTION_SIZE_INNER, true, //$NON-NLS-1$
                (observable, oldValue, newValue) -> {
                    currentTemporaryTouchObject.setFontFamily(fontSelectionComboBox.getValue());
                    updatePreview();
                });
        fontSelectionComboBox.setPrefWidth(CONTROL_SIZE);

        // The picked colour is converted to the AWT colour that the button stores before the
        // preview is redrawn.
        colorPickerText = ControlUtil.addLabeledColorPickerForRightSections(attributeContainer, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("Slider.label_text_color"), event -> { //$NON-NLS-1$
                    currentTemporaryTouchObject
                            .setTextColor(ColorUtil.convertFromJavaFXColor(colorPickerText.getValue()));
                    updatePreview();
                }, parentStage);

        // Align
        ArrayList<String> iconNamesAlignment = new ArrayList<>();
        // List order fixes the index: left 0, centre 1, right 2.
        iconNamesAlignment.add("text_left.png"); //$NON-NLS-1$
        iconNamesAlignment.add("text_center.png"); //$NON-NLS-1$
        iconNamesAlignment.add("text_right.png"); //$NON-NLS-1$

        textAlignmentContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0, //$NON-NLS-1$
                Messages.getString("Slider.label_text_alignment"), RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                CONTROL_SIZE, iconNamesAlignment, 1, (selectedIndex, btn) -> {
                    // The stored alignment is the index plus 4, so centre becomes 5. updateVisuals
                    // then syncs every control with the object before the preview redraws.
                    currentTemporaryTouchObject.setTextAlignment(selectedIndex + 4);
                    updateVisuals();
                    updatePreview();
                });

        // Location
        ArrayList<String> iconNames = new ArrayList<>();
        iconNames.add("text_top.png"); //$NON-NLS-1$
        iconNames.add("text_middle.png"); //$NON-NLS-1$
        iconNames.add("text_bottom.png"); //$NON-NLS-1$
        textLocationContainer = ControlUtil.addImageButtonCollection(attributeContainer, 0, //$NON-NLS-1$
                Messages.getString("Global.location"), RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                CONTROL_SIZE, iconNames, 1, (selectedIndex, btn) -> {
                    // Maps top, middle and bottom (indices 0-2) to the stored positions 1-3
                    // through switchTextPosition.
                    switch (selectedIndex) {
                        case 0:
                            switchTextPosition(1);
                            break;
                        case 1:
                            switchTextPosition(2);
                            break;
                        case 2:
                            switchTextPosition(3);
                            break;
                    }
                });

        // Offset
        textOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer, //$NON-NLS-1$
                Messages.getString("Global.text_vertical_offset"), RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                0, 50, 1, 0, 1, (value, oldValue) -> {
                    currentTemporaryTouchObject.setTextOffset(value);
                    updatePreview();
                });

        // Horizontal Offset
        textHorizontalOffset = ControlUtil.addLabeledNumberPickerForRightSections(attributeContainer, //$NON-NLS-1$
                Messages.getString("Global.text_horizontal_offset"), RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                0, 50, 1, 0, 1, (value, oldValue) -> {
                    currentTemporaryTouchObject.setTextHorizontalOffset(value);
                    updatePreview();
                });

        // text size
        ArrayList<String> textSizeOptions = new ArrayList<>();
        // The options are "Auto" followed by the sizes 6 to 100, which is 96 numbers in all.
        textSizeOptions.add("Auto");

        for (int i = 6; i < 101; i++) {
            textSizeOptions.add("" + i); //$NON-NLS-1$
        }

        comboTextSize = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer, //$NON-NLS-1$
                Messages.getString("SettingsFrame.Label_text_size"), textSizeOptions, "Auto", RIGHT_SECTION_SIZE_INNER, true, //$NON-NLS-1$
                (observable, oldValue, newValue) -> {
                    // The "Auto" entry maps to -1, the code that updateVisuals turns back into
                    // "Auto". Any other entry is parsed as a whole number, so "24" gives 24.
                    int val = -1;
                    if (newValue.contains("Auto")) {
                        val = -1;
                    } else {
                        val = Integer.parseInt(newValue);
                    }
                    currentTemporaryTouchObject.setTextSize(val);
                    updatePreview();
                });
        comboTextSize.setPrefWidth(CONTROL_SIZE);

        titleShadowSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("Slider.shadow_switch"), isOn -> { //$NON-NLS-1$
                    currentTemporaryTouchObject.setUseTextShadow(isOn);
                    updatePreview();
                });
        return attributeContainer;
    }

    private VBox getButtonBgSettings() {
        // Builds the background tab. It has a visibility switch, then a box with the two gradient
        // colours, swap and sync buttons, direction and rounded corners, and all of the box is
        // hidden while the background is transparent.
        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;"
                + "-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);
        ControlUtil.addSubTitleForRightSections(attributeContainer,
                Messages.getString("General.background_settings"), 210); //$NON-NLS-1$

        bgTransparentSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("Slider.label_background_visibility"), //$NON-NLS-1$
                isOn -> {
                    // The switch means visible, so transparency is stored as its negation. The
                    // colour box is shown or hidden with the switch, and the pane height changes
                    // to 330 or 160, the same values switchPageSettings uses.
                    currentTemporaryTouchObject.setBackgroundTransparency(!isOn);
                    bgSettingsBox.setVisible(isOn);
                    bgSettingsBox.setManaged(isOn);
                    updatePreview();
                    if (isOn) {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 330);
                    } else {
                        JavaFXUtils.setNodeExactHeight(optionsTabPane, 160);
                    }
                });

        bgSettingsBox = new VBox(10);
        colorPickerBackground = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("General.begin"), event -> { //$NON-NLS-1$
                    currentTemporaryTouchObject
                            .setBackgroundColor(ColorUtil.convertFromJavaFXColor(colorPickerBackground.getValue()));
                    updatePreview();
                }, parentStage);
        colorPickerBackgroundGradient = ControlUtil.addLabeledColorPickerForRightSections(bgSettingsBox, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("General.end"), event -> { //$NON-NLS-1$
                    currentTemporaryTouchObject.setBackgroundEndColor(
                            ColorUtil.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()));
                    updatePreview();
                }, parentStage);

        ArrayList<String> colorActions = new ArrayList<>();
        colorActions.add(Messages.getString("Button.Swap_colors")); //$NON-NLS-1$
        colorActions.add(Messages.getString("Button.Sync_colors")); //$NON-NLS-1$

        ControlUtil.addTextButtonCollection(bgSettingsBox, 0, " ", RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                CONTROL_SIZE, colorActions, 1, (selectedIndex, btn) -> {
                    // Swap exchanges the begin and end colours in both pickers and in the object,
                    // so begin red and end blue become begin blue and end red. Sync copies the
                    // begin colour into the end colour.
                    switch (selectedIndex) {
                        case 0:
                            Color bgcolor = ColorUtil
                                    .convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
                            Color bgEndcolor = ColorUtil.convertAwtColorToJavaFXColor(
                                    currentTemporaryTouchObject.getBackgroundEndColor());
                            colorPickerBackground.setValue(bgEndcolor);
                            colorPickerBackgroundGradient.setValue(bgcolor);

                            currentTemporaryTouchObject
                                    .setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor));
                            currentTemporaryTouchObject
                                    .setBackgroundColor(ColorUtil.convertFromJavaFXColor(bgEndcolor));
                            updatePreview();
                            break;
                        case 1:
                            Color bgcolor2 = ColorUtil
                                    .convertAwtColorToJavaFXColor(currentTemporaryTouchObject.getBackgroundColor());
                            colorPickerBackgroundGradient.setValue(bgcolor2);
                            currentTemporaryTouchObject
                                    .setBackgroundEndColor(ColorUtil.convertFromJavaFXColor(bgcolor2));
                            updatePreview();
                            break;
                    }
                });

        // Direction
        ArrayList<String> iconNamesBgDir = new ArrayList<>();
        iconNamesBgDir.add("bg_gradient_vertical.png"); //$NON-NLS-1$
        iconNamesBgDir.add("bg_gradient_horizontal.png"); //$NON-NLS-1$
        iconNamesBgDir.add("bg_gradient_diagonal.png"); //$NON-NLS-1$

        bgDirectionContainer = ControlUtil.addImageButtonCollection(bgSettingsBox, 0, //$NON-NLS-1$
                Messages.getString("General.Orientation"), RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                CONTROL_SIZE, iconNamesBgDir, 1, (selectedIndex, btn) -> {
                    // The stored direction is the index plus 1: vertical 1, horizontal 2, diagonal
                    // 3, in the order listed above.
                    currentTemporaryTouchObject.setBackgroundDirection(selectedIndex + 1);
                    updateVisuals();
                    updatePreview();
                });

        roundnessSwitch = ControlUtil.addLabeledSwitchForRightSections(bgSettingsBox, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("TouchObjectFrame.Checkbox_label_rounded_corner"), isOn -> { //$NON-NLS-1$
                    currentTemporaryTouchObject.setRoundedCorners(isOn);
                    updatePreview();
                });
        attributeContainer.getChildren().add(bgSettingsBox);
        return attributeContainer;
    }

    private VBox getButtonImageSettings() {
        // Builds the icon tab: four icon actions and the switch that stretches the icon to the
        // full button size.
        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;"
                + "-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);

        ControlUtil.addSubTitleForRightSections(attributeContainer,
                Messages.getString("TouchObjectFrame.Label_icon"), 210); //$NON-NLS-1$

        ArrayList<String> imageActions = new ArrayList<>();
        imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_file")); //$NON-NLS-1$
        imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_from_icon_pack")); //$NON-NLS-1$
        imageActions.add(Messages.getString("TouchObjectFrame.MenuItem_edit_icon") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
        imageActions.add(Messages.getString("Button.Remove")); //$NON-NLS-1$

        ControlUtil.addTextButtonCollection(attributeContainer, 10, "", RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                270, imageActions, 1, (selectedIndex, btn) -> {
                    // Indices follow the list above: 0 from file, 1 from icon pack, 2 edit icon, 3
                    // remove.
                    switch (selectedIndex) {
                        case 0:
                            actionAddIconFile();
                            updatePreview();
                            break;
                        case 1:
                            actionOpenIconPackFile();
                            break;
                        case 2:
                            // Editing is offered only for image names containing .png or .jpg. The
                            // edit stage opens only when the upgrade popup returns
                            // RESULT_CONTINUE; otherwise nothing happens.
                            if (currentTemporaryTouchObject.getImageName().contains(".png")
                                    || currentTemporaryTouchObject.getImageName().contains(".jpg")) {
                                int hasUpgradeResult = UpgradePopup.showWarning(2,
                                        IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);
                                if (hasUpgradeResult == UpgradePopup.RESULT_CONTINUE) {
                                    IconEditStage stage = new IconEditStage(
                                            currentTemporaryTouchObject.getImagePath(), parentStage,
                                            currentTemporaryTouchObject, null);
                                    stage.initOwner(parentStage);
                                    stage.show();
                                }
                            }
                            break;
                        case 3:
                            // Clearing currentIconPath as well makes prepareForSaving skip its
                            // copy step, which runs only for a non-empty path.
                            currentTemporaryTouchObject.setImage("");
                            currentIconPath = "";
                            updatePreview();
                            break;
                    }
                });

        fullsizeIconSwitch = ControlUtil.addLabeledSwitchForRightSections(attributeContainer, RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                Messages.getString("TouchObjectFrame.Checkbox_label_icon_full_button_size"), //$NON-NLS-1$
                isOn -> {
                    currentTemporaryTouchObject.setIsIconStretched(isOn);
                    updatePreview();
                });

        return attributeContainer;
    }

    private VBox getButtonSettings() {
        // Builds the misc tab: the column and row span spinners, the button id with a copy button,
        // and the initial boolean state.
        VBox attributeContainer = new VBox(10);
        attributeContainer.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;"
                + "-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        attributeContainer.setPrefWidth(268);
        attributeContainer.setPadding(new Insets(10, 0, 30, 0));
        attributeContainer.setFocusTraversable(false);

        ControlUtil.addSubTitleForRightSections(attributeContainer,
                Messages.getString("TouchObjectFrame.Label_size_on_grid"), 270); //$NON-NLS-1$

        HBox gridBox = new HBox();
        gridBox.setSpacing(10);
        // A zero-width first child. With the box spacing of 10, it indents the first spinner by 10
        // px.
        Label empty = new Label(""); //$NON-NLS-1$
        JavaFXUtils.setNodeExactWidth(empty, 0);
        Label cross = new Label("x"); //$NON-NLS-1$
        cross.getStyleClass().add("whiteLabel"); //$NON-NLS-1$
        cross.setAlignment(Pos.CENTER);
        cross.setPrefWidth(80);
        HBox.setMargin(cross, new Insets(4, 0, 0, 0));

        // Spinner start values come from the loaded button if there is one, else 1. updateVisuals
        // later sets them from the object anyway.
        int spanCols = 1;
        if (currentTemporaryTouchObject != null) {
            spanCols = currentTemporaryTouchObject.getSpanColumns();
        }

        sliderSpanColumnControl = new ValueSpinner(1, 15, 1, spanCols);
        // Span changes go straight to the object, and updatePreview rescales the preview to the
        // new span.
        sliderSpanColumnControl.setListener((value, oldValue) -> {
            currentTemporaryTouchObject.setSpanColumns(value);
            updatePreview();
        });
        sliderSpanColumnControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
                AppThemeManager.get().getCurrentTheme().getAccentColor());

        int spanRows = 1;
        if (currentTemporaryTouchObject != null) {
            spanRows = currentTemporaryTouchObject.getSpanRows();
        }

        sliderSpanRowControl = new ValueSpinner(1, 15, 1, spanRows);
        sliderSpanRowControl.setListener((value, oldValue) -> {
            currentTemporaryTouchObject.setSpanRows(value);
            updatePreview();
        });
        sliderSpanRowControl.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
                AppThemeManager.get().getCurrentTheme().getAccentColor());

        gridBox.getChildren().addAll(empty, sliderSpanColumnControl, cross, sliderSpanRowControl);
        attributeContainer.getChildren().add(gridBox);

        ControlUtil.addSubTitleForRightSections(attributeContainer,
                Messages.getString("TouchObjectFrame.Label_button_logic_info"), 270); //$NON-NLS-1$

        // Shows the button id, filled in by updateVisuals.
        labelId = ControlUtil.addTextValue(attributeContainer, "Id", "", RIGHT_SECTION_SIZE_INNER); //$NON-NLS-1$

        ArrayList<String> idActions = new ArrayList<>();
        idActions.add(Messages.getString("General_copy")); //$NON-NLS-1$

        ControlUtil.addTextButtonCollection(attributeContainer, 10, " ", RIGHT_SECTION_SIZE_INNER, //$NON-NLS-1$
                CONTROL_SIZE, idActions, 0, (selectedIndex, btn) -> {
                    switch (selectedIndex) {
                        case 0:
                            // Copy id
                            StringSelection stringSelection = new StringSelection(
                                    currentTemporaryTouchObject.getId());
                            java.awt.datatransfer.Clipboard clipboard = Toolkit.getDefaultToolkit()
                                    .getSystemClipboard();
                            clipboard.setContents(stringSelection, stringSelection);
                            btn.setText(Messages.getString("General_copied")); //$NON-NLS-1$
                            Tools.runDelayed(2500, () -> {
                                try {
                                    btn.setText(Messages.getString("General_copy")); // $NON-NLS-1$
                                } catch (IllegalStateException e) {
                                    // continue
                                }
                            });
                            break;
                    }
                });

        ArrayList<String> buttonStates = new ArrayList<>();
        buttonStates.add("On");
        buttonStates.add("Off");
        buttonStateComboBox = ControlUtil.addLabeledStringComboBoxForRightSections(attributeContainer,
                Messages.getString("SettingsFrame.Label_Initial_state_boolean"), //$NON-NLS-1$
                buttonStates, "Default", RIGHT_SECTION_SIZE_INNER, true, //$NON-NLS-1$
                (observable, oldValue, newValue) -> {
                    // Compares case-insensitively with "ON", so On stores true and any other value
                    // stores false.
                    currentTemporaryTouchObject.setInitialBooleanState(newValue.equalsIgnoreCase("ON"));
                });
        buttonStateComboBox.setPrefWidth(CONTROL_SIZE);

        return attributeContainer;
    }

    private Node getButtonGraphicsUpgradeSettings() {
        // Builds the upgrade tab; its content is the container that addGraphicsUpgradeOptions
        // fills.
        buttonGraphicsUpgradeContainer = new VBox(10);
        // the container only takes layout space while visible
        buttonGraphicsUpgradeContainer.managedProperty().bind(buttonGraphicsUpgradeContainer.visibleProperty());
        VBox.setVgrow(buttonGraphicsUpgradeContainer, Priority.ALWAYS);
        buttonGraphicsUpgradeContainer.setStyle("-fx-background-color: transparent;");
        buttonGraphicsUpgradeContainer.setPrefWidth(226);
        buttonGraphicsUpgradeContainer.setPadding(new Insets(0, 0, 16, 0));

        addGraphicsUpgradeOptions(buttonGraphicsUpgradeContainer);
        return buttonGraphicsUpgradeContainer;
    }

    private void addGraphicsUpgradeOptions(VBox root) {
        // Yellow notice at the top of the tab. It sits outside the scroll pane below, so it does
        // not scroll away.
        Label upgradeWarning = new Label(
                Messages.getString("TouchObjectFrame.graphic_upgrades_no_full_representation"));
        upgradeWarning.setStyle("-fx-text-fill: #000000;-fx-pref-width:270;"//
                + "-fx-background-color: #ffea00;" //
                + "-fx-padding: 15;" //
                + "-fx-background-radius: 10;");
        upgradeWarning.setMinHeight(120);
        upgradeWarning.setWrapText(true);
        VBox.setMargin(upgradeWarning, new Insets(10, 10, 0, 10));
        VBox.setVgrow(upgradeWarning, Priority.ALWAYS);
        root.getChildren().add(upgradeWarning);

        // Scrolling area with an always-visible vertical bar. It holds the explanation, the pack
        // chooser and the upgrade's own settings.
        ScrollPane guScrollPane = new ScrollPane();
        VBox.setVgrow(guScrollPane, Priority.SOMETIMES);
        guScrollPane.getStyleClass().add("PanelScrollBar");
        guScrollPane.setStyle(AppThemeManager.get().getCurrentColorScheme());
        guScrollPane.setBorder(null);
        guScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        root.getChildren().add(guScrollPane);
        VBox.setMargin(guScrollPane, new Insets(0, 0, 16, 0));
        VBox box = new VBox(10);
        VBox.setVgrow(box, Priority.ALWAYS);
        box.setStyle("-fx-background-color: " + AppThemeManager.get().getCurrentTheme().getPanelColor() + ";");
        box.setPrefWidth(266);
        box.setPadding(new Insets(0, 0, 30, 0));
        guScrollPane.setContent(box);

        ControlUtil.addSubTitleForRightSections(box,
                Messages.getString("TouchObjectFrame.Label_graphic_upgrades"), 210); //$NON-NLS-1$

        Label explain = new Label(Messages.getString("SettingsFrame.Label_graphics_upgrade_explain")); //$NON-NLS-1$
        explain.getStyleClass().add("StandardLabel"); //$NON-NLS-1$
        explain.setWrapText(true);
        box.getChildren().add(explain);
        VBox.setMargin(explain, new Insets(0, 10, 10, 10));

        // Created only if not yet present.
        if (graphicsUpgradeOptionsContainer == null) {
            graphicsUpgradeOptionsContainer = new VBox(5);
        }

        guPack = new ComboBox<>();
        guPack.getStyleClass().add("StandardComboBox");
        guPack.setPrefWidth(180);
        guPack.setMaxWidth(180);
        guPack.setMinWidth(180);

        // The chooser is filled and set to "No Upgrade" before its listener is attached. That
        // first value therefore writes nothing into a button that may not be loaded yet.
        UpgradeApi.fillGraphicsUpgradeList(guPack, 1);
        guPack.setValue("No Upgrade");
        guPack.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A title with a model selects that upgrade unless the button already has it. That
            // early return keeps the programmatic selection in updateVisuals from resetting the
            // button's upgrade data. For a new upgrade, the settings are cleared and rebuilt in
            // the options container, and the model id is stored on the button.
            BaseUpgradeModel model = UpgradeApi.getUpgradeModel(newValue);
            if (model != null) {
                if (model.getId() == currentTemporaryTouchObject.getGraphicsUpgradeId()) {
                    return;
                }
                currentUpgrade = model;

                currentUpgrade.clearSettings();

                currentUpgrade.createSettingsVisuals(graphicsUpgradeOptionsContainer, 1, parentStage);
                currentTemporaryTouchObject.setGraphicsUpgradeId(model.getId());

                // The warning pops up only while the upgrade tab content is visible.
                if (buttonGraphicsUpgradeContainer.isVisible()) {
                    UpgradePopup.showWarning(2, model.getUpgradeWarningInfo(), false, false);
                }

                // Same stage-based height rule as switchPageSettings for index 4.
                if (parentStage.getHeight() > 724) {
                    JavaFXUtils.setNodeExactHeight(optionsTabPane, (int) (parentStage.getHeight() - 124));
                } else {
                    JavaFXUtils.setNodeExactHeight(optionsTabPane, 550);
                }
            } else {
                // A title without a model means no upgrade. The settings are removed, the button's
                // upgrade id becomes -1 and its data is emptied, and the pane shrinks to 400.
                graphicsUpgradeOptionsContainer.getChildren().clear();
                currentTemporaryTouchObject.setGraphicsUpgradeId(-1);
                currentTemporaryTouchObject.setGraphicsUpgradeData("");
                currentUpgrade = null;
                JavaFXUtils.setNodeExactHeight(optionsTabPane, 400);
            }

        });
        box.getChildren().add(guPack);
        VBox.setMargin(guPack, new Insets(0, 0, 0, 10));

        box.getChildren().add(graphicsUpgradeOptionsContainer);
    }

    public void updatePreview() {
        // Scales the button to fit a 450 by 150 box. One grid cell is the real button size divided
        // by its starting span, truncated to whole pixels, then multiplied by the current span.
        // Both sides are divided by the larger of width/450 and height/150. A 100 px cell at span
        // 2 by 1 gives 200 by 100, ratios 0.44 and 0.67, so the preview is 300 by 150.
        double MAX_HEIGHT = 150;
        double MAX_WIDTH = 450;

        double oneSizeX = currentRealButtonWidth / startSpanX;
        double oneSizeY = currentRealButtonHeight / startSpanY;

        double width = ((int) oneSizeX * (currentTemporaryTouchObject.getSpanColumns()));
        double height = ((int) oneSizeY * (currentTemporaryTouchObject.getSpanRows()));

        double maxedWidth = width / MAX_WIDTH;
        double maxedHeight = height / MAX_HEIGHT;
        double lowest = Math.max(maxedWidth, maxedHeight);

        height = height / lowest;
        width = width / lowest;

        JavaFXUtils.setNodeExactWidth(preview, (int) width);
        // Passes the scale factor and the whole-pixel cell width along with the fitted size. Only
        // the width is forced on the preview node here.
        preview.setVisualsFrom(currentTemporaryTouchObject, (int) width, (int) height, -1, -1, false, lowest,
                (int) oneSizeX, 0);
    }

    /**
     * Switch text position
     *
     * @param textPosition
     */
    protected void switchTextPosition(int textPosition) {
        // Stores the position; updateVisuals then resyncs the controls and updatePreview redraws.
        currentTemporaryTouchObject.setTextPosition(textPosition);
        updateVisuals();
        updatePreview();
    }

    /**
     * Switch text alignment
     *
     * @param textAlign
     */
    protected void switchTextAlignment(int textAlign) {
        // Same store-then-refresh pattern, for text alignment values.
        currentTemporaryTouchObject.setTextAlignment(textAlign);
        updateVisuals();
        updatePreview();
    }

    /**
     * Switch background direction
     *
     * @param directionType
     */
    protected void switchBgDirection(int directionType) {
        // Same store-then-refresh pattern, for background direction values.
        currentTemporaryTouchObject.setBackgroundDirection(directionType);
        updateVisuals();
        updatePreview();
    }

    private WritableImage getSnapshotImage() {
        // Builds a shareable image of the button: header, preview, then each non-empty action
        // section and every referenced flow. The event and on-hold lists are rebuilt first, so
        // their content matches the object even when another tab is showing. Action lists are
        // snapshotted on a dark fill and the preview on a transparent one.
        loadEventsInList();
        loadOnholdInList();
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        Image snapshotBanner = new Image(getClass().getResource("/resources/snapshot_banner_generic.png").toExternalForm());
        Image snapshotBannerClose = new Image(
                getClass().getResource("/resources/snapshot_banner_close_generic_.png").toExternalForm());
        SnapshotParameters sp2 = new SnapshotParameters();
        sp2.setFill(Color.web("transparent"));

        Image imagePreview = preview.snapshot(sp2, null);
        WritableImage imageOnPress = onPressContainer.snapshot(sp, null);
        WritableImage imageOnEvent = onEventContainer.snapshot(sp, null);
        onHoldContent.snapshot(sp, null);

        SnapShotBuilder builder = new SnapShotBuilder().addHeader(snapshotBanner);
        builder.addButtonPreview(imagePreview, 367, 78);

        builder.addImage(snapshotBannerClose, false);

        // Sections are added only when they have content, in the order on press, on event, on
        // hold.
        if (currentTemporaryTouchObject.getActions().size() > 0) {
            builder.addTitle("On Pressed");
            builder.addImage(imageOnPress, 10, 0);
        }

        if (currentTemporaryTouchObject.getEvents().size() > 0) {
            builder.addTitle("On Event");
            builder.addImage(imageOnEvent, 10, 0);
        }

        if (currentTemporaryTouchObject.getHoldAction() != null
                || currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {
            builder.addTitle("On Hold");
            if (currentTemporaryTouchObject.getHoldAction() != null) {
                // The on-hold action uses its dedicated hold layout when it has one. Otherwise it
                // uses the standard layout with the same arguments that loadOnholdInList uses.
                Pane actionBody = currentTemporaryTouchObject.getHoldAction().getHoldLayout();
                if (actionBody == null) {
                    actionBody = currentTemporaryTouchObject.getHoldAction().getActionLayout(10, 2, 2, 10, 10);
                }

                builder.addSubTitle("Action");
                WritableImage actions = SnapShotBuilder.renderPaneInMemory(actionBody);
                builder.addImage(actions, 20, 0);
                builder.addSpace(10);
            }

            if (currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {
                Pane actionBody = currentTemporaryTouchObject.getHoldChangeVisualAction().getActionLayout(10, 10, 10,
                        10, 10);
                VBox actionBox = new VBox();
                actionBox.getChildren().add(actionBody);
                // attach to a scene so the layout can be rendered
                new Scene(actionBox, 800, 800);
                WritableImage visuals = actionBody.snapshot(sp, null);

                builder.addSubTitle("Visuals Change");
                builder.addImage(visuals, 20, 0);
                builder.addSpace(10);
            }
            builder.addSpace(10);
        }

        // Collects the flow templates started by flow actions in the on-press and event lists.
        // getAllSubFlows appends nested flows into the same list. A flow id that no longer
        // resolves is skipped, and duplicates are left for the render loop.
        ArrayList<FlowTemplate> flows = new ArrayList<>();
        for (BaseAction action : currentTemporaryTouchObject.getActions()) {
            if (action instanceof ExecuteFlowTemplateAction) {
                FlowTemplate newFlow = TemplateManager.get()
                        .getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
                if (newFlow != null) {
                    flows.add(newFlow);
                    newFlow.getAllSubFlows(flows);
                }
            }
        }

        for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
            if (action instanceof ExecuteFlowTemplateAction) {
                FlowTemplate newFlow = TemplateManager.get()
                        .getFlowById(((ExecuteFlowTemplateAction) action).getFlowId());
                if (newFlow != null) {
                    flows.add(newFlow);
                    newFlow.getAllSubFlows(flows);
                }
            }
        }

        if (flows.size() > 0) {
            builder.addTitle("Flows");
        }

        // A flow reached more than once, such as a sub flow shared by two flows, is drawn only the
        // first time, thanks to this id list.
        ArrayList<Integer> flowsRendered = new ArrayList<>();
        for (FlowTemplate flow : flows) {
            if (flowsRendered.contains(flow.getId())) {
                continue;
            }
            flowsRendered.add(flow.getId());
            builder.addSubTitle(flow.getName());
            // Levels are computed with list type -1. Each flow row is drawn as an on-press row
            // (tab index 0) into its own VBox, then rendered to an image.
            ArrayList<ActionListItemInfo> levels = calculateActionsInformation(flow.getFlow(), -1);

            for (int i = 0; i < flow.getFlow().size(); i++) {
                VBox line = new VBox();
                createActionLineFromAction(line, flow.getFlow(), i, levels.get(i).getLevel(),
                        levels.get(i).isStickToTop(), levels.get(i).getLevelTypes(), 0, levels.get(i).getErrorCode());
                WritableImage actions = SnapShotBuilder.renderPaneInMemory(line);
                builder.addImage(actions, 20, 0);
            }
        }

        WritableImage result = builder.getSnapShotImage();
        // The builder returns null when the image cannot be built; callers then leave off.
        if (result == null) {
            MessageUtil.showErrorMessage(
                    "Could not create the snapshot image. The resulting is probably to big to be stored in memory.");
        }
        return result;
    }

    /**
     * Clear selection. This is done in the context of multi select usage
     */
    protected void clearSelection() {
        // Clears the multi-selection in the manager and the selected flag on every on-press and
        // event action. updateVisuals then redraws the selected list without selection borders.
        // On-hold actions are not touched.
        MultiActionSelectManager.getInstance().clearSelected();

        if (currentTemporaryTouchObject != null) {
            for (BaseAction action : currentTemporaryTouchObject.getActions()) {
                action.setSelected(false);
            }
            for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
                action.setSelected(false);
            }
        }
        updateVisuals();
    }

    /**
     * Rotate nodes
     *
     * @param root
     * @param indexOfDraggingNode
     * @param indexOfDropTarget
     * @param isFinalLocation
     * @param tabIndex
     */
    private void rotateNodes(VBox root, int indexOfDraggingNode, int indexOfDropTarget, boolean isFinalLocation,
            int tabIndex) {
        // Moves one action from the dragged index to the drop index, both in the object's list and
        // in the row container. A negative index (a gesture from another list) or an unchanged
        // position does nothing. An event index past the event list, such as the closing label's
        // index, is ignored.
        if (indexOfDraggingNode < 0 || indexOfDropTarget < 0) {
            return;
        }
        if (indexOfDraggingNode == indexOfDropTarget) {
            return;
        }
        if (tabIndex == 1) {
            if (currentTemporaryTouchObject.getEvents().size() <= indexOfDraggingNode) {
                return;
            }
        }

        int targetIndex = indexOfDropTarget;
        // The multi-selection manager is told about the move first, so its stored indices follow
        // the action.
        MultiActionSelectManager.getInstance().changeSelected(indexOfDraggingNode, targetIndex);
        BaseAction action = null;

        ArrayList<ActionListItemInfo> levels = null;
        if (tabIndex == 1) {
            action = currentTemporaryTouchObject.getEvents().remove(indexOfDraggingNode);
            // If the drop index lies past the shortened list, the event is appended instead.
            if (currentTemporaryTouchObject.getEvents().size() < targetIndex) {
                currentTemporaryTouchObject.getEvents().add(action); // simple solution for last case
                targetIndex = currentTemporaryTouchObject.getEvents().size();
            } else {
                currentTemporaryTouchObject.getEvents().add(targetIndex, action);
            }

            levels = calculateActionsInformation(currentTemporaryTouchObject.getEvents(), 2);
        } else if (tabIndex == 0) {
            // On-press move example: with four actions, row 1 dropped on the list gives target 3.
            // After removal three remain, so adding at 3 appends. Only tab indices 0 and 1 are
            // handled, and every caller in this class passes one of them.
            action = currentTemporaryTouchObject.getActions().remove(indexOfDraggingNode);
            currentTemporaryTouchObject.getActions().add(targetIndex, action);

            levels = calculateActionsInformation(currentTemporaryTouchObject.getActions(), 1);
        }

        // The dragged row is redrawn for its new index and level before it moves, because each
        // row's click handlers hold the index it was drawn with.
        Node node = root.getChildren().get(indexOfDraggingNode);

        redoActionLevelRendering((VBox) node, levels.get(targetIndex), targetIndex, action, tabIndex);

        root.getChildren().remove(indexOfDraggingNode);
        root.getChildren().add(targetIndex, node);

        // For events, the row now at the old position is redrawn too, since an event row's top
        // closer depends on the action before it.
        if (tabIndex == 1) {
            Node lastPlaceNode = root.getChildren().get(indexOfDraggingNode);
            BaseAction oldAction = currentTemporaryTouchObject.getEvents().get(indexOfDraggingNode);
            redoActionLevelRendering((VBox) lastPlaceNode, levels.get(indexOfDraggingNode), indexOfDraggingNode,
                    oldAction, tabIndex);

            root.getChildren().remove(indexOfDraggingNode);
            root.getChildren().add(indexOfDraggingNode, lastPlaceNode);
        }
    }

    private void redoActionLevelRendering(VBox node, ActionListItemInfo info, int index, BaseAction action,
            int tabIndex) {
        // Redraws a row in place for the given index. It works out whether the row is now the last
        // item of its list and passes that, with the level data, to createActionLineFromAction.
        boolean islastItem = false;
        ArrayList<BaseAction> list = null;
        if (tabIndex == 1) {
            islastItem = index == currentTemporaryTouchObject.getEvents().size() - 1;
            list = currentTemporaryTouchObject.getEvents();
        } else if (tabIndex == 0) {
            islastItem = index == currentTemporaryTouchObject.getActions().size() - 1;
            list = currentTemporaryTouchObject.getActions();
        }
        createActionLineFromAction(node, list, index, info.getLevel(), islastItem, info.getLevelTypes(), tabIndex,
                info.getErrorCode());
    }

    /**
     * Add a visual node with dragging support. You can drag it over the <b>root</b> container to move the action
     * up / down in the list of nodes to execute.
     *
     * @param root     the root container where this node will appear in
     * @param line     the visual representation of the action
     * @param tabIndex the current node is added to on press or on event tab
     */
    private void addWithDragging(VBox root, VBox line, int tabIndex) {
        // Appends the row at the end of the list.
        addWithDragging(root, line, -1, tabIndex);
    }

    /**
     * @param root     the root container where this node will appear in
     * @param box      the visual representation of the action
     * @param index    the desired index at which the action will be added, index greater than -1 will
     *                 overwrite normal add method and only works with <code>root.getChildren().add(index, node)</code>
     * @param tabIndex the current node is added to on press or on event tab
     */
    private void addWithDragging(VBox root, VBox box, int index, int tabIndex) {

        // startFullDrag begins a press-drag-release gesture, so other rows and the list receive
        // mouse-drag events while this row is dragged.
        box.setOnDragDetected(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                box.startFullDrag();
            }
        });

        // indicate the drop
        box.setOnMouseDragEntered(new EventHandler<MouseDragEvent>() {

            @Override
            public void handle(MouseDragEvent event) {
                // Entering another row moves the dragged row there at once, so the list reorders
                // live during the drag.
                int indexOfDraggingNode = root.getChildren().indexOf(event.getGestureSource());
                int indexOfDropTarget = root.getChildren().indexOf(box);
                rotateNodes(root, indexOfDraggingNode, indexOfDropTarget, false, tabIndex);
            }
        });

        box.setOnMouseDragReleased(new EventHandler<MouseDragEvent>() {

            @Override
            public void handle(MouseDragEvent event) {
                // On release, the final move usually finds the row already in place and does
                // nothing. Consuming the event stops the list's own release handler from moving
                // the row to the end. The full reload redraws every row with correct indices and
                // closers.
                box.setStyle("");
                int indexOfDraggingNode = root.getChildren().indexOf(event.getGestureSource());
                int indexOfDropTarget = root.getChildren().indexOf(box);
                rotateNodes(root, indexOfDraggingNode, indexOfDropTarget, true, tabIndex);
                event.consume();
                reloadActionsAndEvents();
            }
        });

        // -1 appends; any other value inserts at that child index.
        if (index == -1) {
            root.getChildren().add(box);
        } else {
            root.getChildren().add(index, box);
        }
    }

    private ContextMenu createActionContextMenu(BaseAction action, int index, int tabIndex) {

        // Builds the right-click menu for a row (an action and its index) or for empty list space
        // (null action, index -1). Items depend on the multi-selection. Single-action moves, edit
        // and delete appear only with nothing selected, while copy, duplicate and delete-selected
        // act on the selection when there is one.
        ContextMenu contextMenu = new ContextMenu();

        if (action != null && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
            // no multiselect move options
            MenuItem moveToTopItem = new MenuItem();
            moveToTopItem.setText(Messages.getString("ActionsMenu_move_to_top")); //$NON-NLS-1$
            moveToTopItem.setOnAction(event -> {
                // Move to top removes the entry at the row's drawn index and reinserts it at 0.
                // Tab 1 means events; any other tab means the on-press actions.
                if (tabIndex == 1) {
                    currentTemporaryTouchObject.getEvents().remove(index);
                    currentTemporaryTouchObject.getEvents().add(0, action);
                    updateVisuals();
                } else {
                    currentTemporaryTouchObject.getActions().remove(index);
                    currentTemporaryTouchObject.getActions().add(0, action);
                    updateVisuals();
                }
            });
            contextMenu.getItems().add(moveToTopItem);

            MenuItem moveToBottomItem = new MenuItem();
            moveToBottomItem.setText(Messages.getString("ActionsMenu_move_to_bottom")); //$NON-NLS-1$
            // Move to bottom removes the entry at the drawn index and appends it.
            moveToBottomItem.setOnAction(event -> {
                if (tabIndex == 1) {
                    currentTemporaryTouchObject.getEvents().remove(index);
                    currentTemporaryTouchObject.getEvents().add(action);
                    updateVisuals();
                } else {
                    currentTemporaryTouchObject.getActions().remove(index);
                    currentTemporaryTouchObject.getActions().add(action);
                    updateVisuals();
                }
            });
            contextMenu.getItems().add(moveToBottomItem);
            // add separator
            contextMenu.getItems().add(new SeparatorMenuItem());
        }

        // copy the selected actions or this action
        if (index != -1) {
            // Only rows have an index, so copy is missing from the empty-space menu. With a
            // selection, every selected action is copied and the selection is cleared. Otherwise
            // this action is copied as JSON together with its index.
            MenuItem copyItem = new MenuItem();
            copyItem.setText(Messages.getString("ActionsMenu_copy_all_actions")); //$NON-NLS-1$
            copyItem.setOnAction(event -> {
                if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
                    MultiActionSelectManager.getInstance().copyAllSelected();
                    clearSelection();
                } else {
                    MultiActionSelectManager.getInstance().copy(new SelectedAction(index, action.toJsonString()));
                }
            });
            contextMenu.getItems().add(copyItem);
        }

        if (action != null && (action instanceof ChangeButtonVisualsAction)
                && Pref.get().hasBeenUsingUpgradeWithId(IconEditorGraphicsUpgradeModel.getId())) {

            // Icon-edit copy and paste appear only for visual-change actions, and only once the
            // icon editor upgrade has been used.
            ChangeButtonVisualsAction vAction = (ChangeButtonVisualsAction) action;
            if (vAction.getIconAdjustments().size() > 0) {

                MenuItem copyItem = new MenuItem();
                copyItem.setText(Messages.getString("General_copy") + " " //$NON-NLS-1$ $NON-NLS-2$
                        + Messages.getString("Button.option_icon_edits")); //$NON-NLS-1$
                copyItem.setOnAction(event -> {
                    MainStage.ref.setClipboardIconEdits(vAction.getIconAdjustments());
                    updateVisuals();
                });
                contextMenu.getItems().add(copyItem);
            }
            if (MainStage.ref.getClipboardIconEdits().size() > 0) {

                MenuItem pasteItem = new MenuItem();
                pasteItem.setText(Messages.getString("General.paste") + " " //$NON-NLS-1$ $NON-NLS-2$
                        + Messages.getString("Button.option_icon_edits")); //$NON-NLS-1$
                pasteItem.setOnAction(event -> {
                    // Pasting stores the clipboard adjustments, then regenerates the altered icon
                    // from the normal one. On success, the altered image is sent and the action's
                    // cached visuals are cleared before the list redraws. On failure, no further
                    // step runs.
                    vAction.setIconAdjustments(MainStage.ref.getClipboardIconEdits());

                    ImageUtils.reApplyIconAdjustmentsToUpdateImageFile(new ProcessingListener() {

                        @Override
                        public void onFinished() {
                            ImageUtils.sendAlteredImage(-1, -1, vAction.getFilename());
                            vAction.clearVisuals();
                            updateVisuals();
                        }

                        @Override
                        public void onFailed() {
                        }
                    }, Api.getNormalIconPath(vAction.getFilename()),
                            Api.getAlteredIconPath(vAction.getFilename()), vAction.getIconAdjustments());
                });
                contextMenu.getItems().add(pasteItem);
            }
        }

        if (MultiActionSelectManager.getInstance().getCopiedCount() > 0) {
            // Paste appears whenever actions have been copied. It inserts them into this tab at
            // the row's index, or at -1 from empty space.
            MenuItem pasteItem = new MenuItem();
            pasteItem.setText(Messages.getString("ActionsMenu_paste_all_actions")); //$NON-NLS-1$
            pasteItem.setOnAction(event -> {
                MultiActionSelectManager.getInstance().pasteInto(currentTemporaryTouchObject, tabIndex, index);
                updateVisuals();
            });
            contextMenu.getItems().add(pasteItem);
        }

        if (action != null) {

            MenuItem editItem = new MenuItem();
            editItem.setText(Messages.getString("ActionsMenu_duplicate_all_actions")); //$NON-NLS-1$
            editItem.setOnAction(event -> {
                // Duplicates the selection when there is one; otherwise it duplicates just this
                // action through its JSON form. Either way the row index is passed as the
                // position.
                if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
                    MultiActionSelectManager.getInstance().duplicateSelected(currentTemporaryTouchObject, tabIndex,
                            index);
                    clearSelection();
                } else {
                    // duplicate the current action
                    SelectedAction actionToDuplicate = new SelectedAction(index, action.toJsonString());
                    MultiActionSelectManager.getInstance().duplicateInto(actionToDuplicate,
                            currentTemporaryTouchObject, tabIndex, index);
                }
                updateVisuals();
            });
            contextMenu.getItems().add(editItem);
        }

        if (action != null && action.isEditable()) {
            // Edit is offered only for editable actions, and only with nothing multi-selected.
            if (MultiActionSelectManager.getInstance().getSelectedCount() < 1) {

                MenuItem editItem = new MenuItem();
                editItem.setText("Edit"); //$NON-NLS-1$
                editItem.setOnAction(event -> {
                    if ((action != null && action.isEditable())) {
                        EditActionFactory.show(action, parentStage);
                    }
                });
                contextMenu.getItems().add(editItem);
            }
        }

        // add separator
        contextMenu.getItems().add(new SeparatorMenuItem());

        if (action != null) {
            if (MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
                MenuItem deleteItem = new MenuItem();
                deleteItem.setText(Messages.getString("ActionsMenu_delete_action")); //$NON-NLS-1$
                deleteItem.getStyleClass().add("menuItemRedHover"); //$NON-NLS-1$
                deleteItem.setOnAction((ActionEvent event) -> {
                    // After confirmation, the action is looked up by identity rather than by its
                    // drawn index, and the child at the same position is animated out. When the
                    // animation ends, the row and the list entry at that position are removed and
                    // the list is redrawn. Row i of the container is assumed to show list entry i.
                    if (MessageUtil.showYesNoMessage(
                            Messages.getString("MainFrame.really_want_to_delete_action"))) { //$NON-NLS-1$
                        if (tabIndex == 1) {
                            for (int i1 = 0; i1 < currentTemporaryTouchObject.getEvents().size(); i1++) {
                                if (currentTemporaryTouchObject.getEvents().get(i1) == action) {
                                    int indx = i1;
                                    Tools.startActionDelete(onEventContainer.getChildren().get(indx), new Runnable() {
                                        // runs after the delete animation
                                        @Override
                                        public void run() {
                                            onEventContainer.getChildren().remove(indx);
                                            currentTemporaryTouchObject.removeEvent(indx);
                                            reloadActionsAndEvents();
                                        }
                                    });
                                    // Stops at the first match.
                                    return;
                                }
                            }
                        } else {
                            for (int i1 = 0; i1 < currentTemporaryTouchObject.getActions().size(); i1++) {
                                if (currentTemporaryTouchObject.getActions().get(i1) == action) {
                                    int indx = i1;
                                    Tools.startActionDelete(onPressContainer.getChildren().get(indx), new Runnable() {
                                        // runs after the delete animation
                                        @Override
                                        public void run() {
                                            onPressContainer.getChildren().remove(indx);
                                            currentTemporaryTouchObject.removeAction(indx);
                                            reloadActionsAndEvents();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }
                });
                contextMenu.getItems().add(deleteItem);
            }
        }

        // MultiActionDelete
        if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
            MenuItem delItem = new MenuItem();
            delItem.setText(Messages.getString("ActionsMenu_remove_all_actions")); //$NON-NLS-1$
            delItem.getStyleClass().add("menuItemRedHover"); //$NON-NLS-1$
            delItem.setOnAction((ActionEvent event) -> {
                // Deletes every selected action from this tab's list after confirmation.
                if (MessageUtil.showYesNoMessage(
                        Messages.getString("MainFrame.really_want_to_delete_all_selected_actions"))) { //$NON-NLS-1$
                    MultiActionSelectManager.getInstance().deleteAllSelected(currentTemporaryTouchObject, tabIndex);
                    updateVisuals();
                }
            });
            contextMenu.getItems().add(delItem);
        }

        // Delete all is offered only for a non-empty list with nothing selected. After
        // confirmation it clears the whole events list or on-press list.
        boolean canRemove = false;
        if (tabIndex == 1) {
            canRemove = currentTemporaryTouchObject.getEvents().size() > 0;
        } else {
            canRemove = currentTemporaryTouchObject.getActions().size() > 0;
        }

        // add delete all
        if (canRemove && MultiActionSelectManager.getInstance().getSelectedCount() < 1) {
            MenuItem deleteAllActions = new MenuItem();
            deleteAllActions.setText(Messages.getString("ActionsMenu_delete_all_action")); //$NON-NLS-1$
            deleteAllActions.getStyleClass().add("menuItemRedHover"); //$NON-NLS-1$
            deleteAllActions.setOnAction((ActionEvent event) -> {
                if (MessageUtil.showYesNoMessage(
                        Messages.getString("MainFrame.really_want_to_delete_all_actions"))) { //$NON-NLS-1$
                    if (tabIndex == 1) {
                        currentTemporaryTouchObject.clearEvents();
                    } else {
                        currentTemporaryTouchObject.clearActions();
                    }

                    updateVisuals();
                }
            });
            contextMenu.getItems().add(deleteAllActions);
        }

        return contextMenu;
    }

    private void loadOnholdInList() {
        // Rebuilds the on-hold action slot. A present action is shown with its hold layout, or the
        // standard layout as a fallback, and gets double-click to edit and right-click for its
        // menu. An empty slot gets a dashed placeholder with a fixed minimum size.
        if (actionContainer != null) {
            actionContainer.getChildren().clear();
            if (currentTemporaryTouchObject.getHoldAction() != null) {
                Pane actionBody = currentTemporaryTouchObject.getHoldAction().getHoldLayout();
                if (actionBody == null) {
                    actionBody = currentTemporaryTouchObject.getHoldAction().getActionLayout(10, 2, 2, 10, 10);
                }

                actionBody.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getClickCount() > 1 && event.getButton() == MouseButton.PRIMARY) {
                            EditActionFactory.show(currentTemporaryTouchObject.getHoldAction(), parentStage);
                        } else if (event.getButton() == MouseButton.SECONDARY) {
                            // Show a context menu for the on hold action
                            createHoldActionContextMenu(false).show(parentStage.getScene().getWindow(),
                                    event.getScreenX(), event.getScreenY());
                            event.consume();
                        }
                    }
                });
                actionContainer.getChildren().add(actionBody);
                // Removes the placeholder border and aligns the action to the left.
                actionContainer.setStyle("");
                actionContainer.setAlignment(Pos.CENTER_LEFT);
                VBox.setMargin(actionContainer, new Insets(0, 30, 0, 30));
            } else {
                Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_action"));
                noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
                actionContainer.getChildren().add(noActionLbl);
                actionContainer.setStyle(
                        "-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;-fx-min-width: 480px;");
                actionContainer.setAlignment(Pos.CENTER);
            }
        }

        // The visual-change slot follows the same pattern, using the standard layout and the menu
        // variant for visual changes.
        if (visualsContainer != null) {
            visualsContainer.getChildren().clear();
            if (currentTemporaryTouchObject.getHoldChangeVisualAction() != null) {
                Pane actionBody = currentTemporaryTouchObject.getHoldChangeVisualAction().getActionLayout(10, 10, 10,
                        10, 10);
                actionBody.setOnMouseClicked(new EventHandler<MouseEvent>() {

                    @Override
                    public void handle(MouseEvent event) {
                        if (event.getClickCount() > 1 && event.getButton() == MouseButton.PRIMARY) {
                            EditActionFactory.show(currentTemporaryTouchObject.getHoldChangeVisualAction(),
                                    parentStage);
                        } else if (event.getButton() == MouseButton.SECONDARY) {
                            // Show a context menu for the on hold action
                            createHoldActionContextMenu(true).show(parentStage.getScene().getWindow(),
                                    event.getScreenX(), event.getScreenY());
                            event.consume();
                        }
                    }
                });
                visualsContainer.getChildren().add(actionBody);
                visualsContainer.setStyle("");
                visualsContainer.setAlignment(Pos.CENTER_LEFT);
                VBox.setMargin(visualsContainer, new Insets(0, 30, 0, 30));
            } else {
                Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_on_hold_visuals"));
                noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
                visualsContainer.getChildren().add(noActionLbl);
                visualsContainer.setStyle(
                        "-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;-fx-min-width: 480px;");
                visualsContainer.setAlignment(Pos.CENTER);
            }
        }
    }

    private void loadEventsInList() {
        // Rebuilds the event list from the object: levels with list type 2, and one draggable row
        // per event, with the last row flagged as last. An empty list gets a dashed placeholder.
        // Otherwise a closing label ends the list, unless the last entry is one of the three event
        // kinds that open no block.
        ArrayList<BaseAction> actions = currentTemporaryTouchObject.getEvents();
        onEventContainer.getChildren().clear();
        ArrayList<ActionListItemInfo> levels = calculateActionsInformation(actions, 2);
        for (int i = 0; i < actions.size(); i++) {
            VBox line = new VBox();
            createActionLineFromAction(line, actions, i, levels.get(i).getLevel(), i == actions.size() - 1,
                    levels.get(i).getLevelTypes(), 1, levels.get(i).getErrorCode());
            addWithDragging(onEventContainer, line, 1);
        }

        if (actions.size() < 1) {
            Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_events_added")); // $NON-NLS-1$
            noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
            noActionLbl.setWrapText(true);
            HBox.setMargin(noActionLbl, new Insets(20, 20, 20, 20));
            HBox noActionsIndicator = new HBox();
            noActionsIndicator.getChildren().add(noActionLbl);
            noActionsIndicator.setStyle(
                    "-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;");
            noActionsIndicator.setAlignment(Pos.CENTER);
            onEventContainer.getChildren().add(noActionsIndicator);
            VBox.setMargin(noActionsIndicator, new Insets(30, 20, 20, 20));
        } else {
            BaseAction action = actions.get(actions.size() - 1);
            if (!(action instanceof OnObsCPUToTextEvent || action instanceof AutoUpdaterEvent
                    || action instanceof OnSourceOutputToIconEvent)) {
                // Closers take the primary colour of a fresh OnButtonChangeEvent, the same colour
                // that row closers use.
                String colorClosure = ColorUtil.getHexStringFromColor(new OnButtonChangeEvent().getColorPrimary());
                Label bottomCloser = new Label("");
                bottomCloser.setStyle(
                        "-fx-background-color: " + colorClosure + ";" + "-fx-background-radius: 0 0 10 10;"
                                + " -fx-pref-height: 14px;" + " -fx-pref-width: 250px;" + "-fx-text-fill: #ffffff;"
                );
                onEventContainer.getChildren().add(bottomCloser);
            }
        }
    }

    private void loadOnPressActionsInList() {
        // Rebuilds the on-press list the same way, with list type 1. The stick-to-top flag goes
        // into the last-action parameter, which only affects rows on tab 1, so it does not change
        // these rows.
        onPressContainer.getChildren().clear();
        ArrayList<ActionListItemInfo> levels = calculateActionsInformation(currentTemporaryTouchObject.getActions(),
                1);
        for (int i = 0; i < currentTemporaryTouchObject.getActions().size(); i++) {
            VBox line = new VBox();
            createActionLineFromAction(line, currentTemporaryTouchObject.getActions(), i, levels.get(i).getLevel(),
                    levels.get(i).isStickToTop(), levels.get(i).getLevelTypes(), 0, levels.get(i).getErrorCode());
            addWithDragging(onPressContainer, line, 0);
        }

        // An empty list shows a dashed placeholder instead of rows.
        if (currentTemporaryTouchObject.getActions().size() < 1) {
            Label noActionLbl = new Label(Messages.getString("TouchButtonStage.no_actions_added")); // $NON-NLS-1$
            noActionLbl.setStyle("-fx-text-fill: #cccccc;-fx-font-size: 16px;-fx-font-family: 'Oswald';");
            noActionLbl.setWrapText(true);
            HBox.setMargin(noActionLbl, new Insets(20, 20, 20, 20));
            HBox noActionsIndicator = new HBox();
            noActionsIndicator.getChildren().add(noActionLbl);
            noActionsIndicator.setStyle(
                    "-fx-border-color: #777777;-fx-border-width: 4px;-fx-border-style: dashed;-fx-border-radius: 10px;-fx-pref-height: 100px;");
            noActionsIndicator.setAlignment(Pos.CENTER);
            onPressContainer.getChildren().add(noActionsIndicator);
            VBox.setMargin(noActionsIndicator, new Insets(30, 20, 20, 20));
        }
    }

    // computes nesting level, level types and error codes for each action in the list
    private ArrayList<ActionListItemInfo> calculateActionsInformation(ArrayList<BaseAction> actions,
            int typeOfActionList) {

        // One info object per action, in list order, so info i always describes action i.
        ArrayList<ActionListItemInfo> info = new ArrayList<ActionListItemInfo>();
        for (BaseAction action : actions) {
            info.add(new ActionListItemInfo());
        }

        // currentLevel is the nesting depth. levelType is a stack of enclosing block kinds: 0 for
        // an if, else or event block, 1 for repeat, 2 for file if, 4 for a held key. Each row
        // copies the stack, and createActionLineFromAction draws it as one coloured bar per entry.
        int currentLevel = 0;
        ArrayList<Integer> levelType = new ArrayList<Integer>();
        // get the level within the tree
        for (int i = 0; i < actions.size(); i++) {
            int nextIndex = i + 1;
            // Block openers record the level and stack before pushing their own block, so an
            // opener sits at its parent's depth. If, an action, EndIf gives levels 0, 1, 0 and
            // stacks [], [0], [].
            if (actions.get(i) instanceof LogicIfAction) {
                info.get(i).setLevel(currentLevel);
                info.get(i).copyLevelTypes(levelType);
                currentLevel++;
                levelType.add(0);
                info.get(i).setStickToTop(false);
            } else if (actions.get(i) instanceof LogicExtendedIfAction) {
                info.get(i).setLevel(currentLevel);
                info.get(i).copyLevelTypes(levelType);
                currentLevel++;
                levelType.add(0);
                info.get(i).setStickToTop(false);
            } else if (actions.get(i) instanceof IfFileAction) {
                info.get(i).setLevel(currentLevel);
                info.get(i).copyLevelTypes(levelType);
                currentLevel++;
                levelType.add(2);
                info.get(i).setStickToTop(false);
            } else if (actions.get(i) instanceof LogicEndIfAction) {
                // Block closers pop first and then record, so they line up with their opener.
                currentLevel -= 1;
                info.get(i).setLevel(currentLevel);
                info.get(i).setStickToTop(false);
                decrementLevelType(levelType);
                info.get(i).copyLevelTypes(levelType);
            } else if (actions.get(i) instanceof EndIfFileAction) {
                currentLevel -= 1;
                info.get(i).setLevel(currentLevel);
                info.get(i).setStickToTop(false);
                decrementLevelType(levelType);
                info.get(i).copyLevelTypes(levelType);
            } else if (actions.get(i) instanceof LogicElseAction) {
                // An else with no open block gets error 10. It is drawn one level up, with its
                // enclosing block removed from its stack, and then reopens a block of kind 0 at
                // the same depth.
                if (currentLevel == 0) {
                    info.get(i).setErrorCode(10);
                }
                currentLevel -= 1;
                info.get(i).setLevel(currentLevel);
                decrementLevelType(levelType);
                info.get(i).copyLevelTypes(levelType);
                levelType.add(0);
                currentLevel += 1;
                info.get(i).setStickToTop(false);
            } else if (actions.get(i) instanceof LogicRepeatAmountAction) {
                info.get(i).setLevel(currentLevel);
                info.get(i).copyLevelTypes(levelType);
                currentLevel++;
                levelType.add(1);
                info.get(i).setStickToTop(false);
            } else if (actions.get(i) instanceof LogicRepeatAmountEndAction) {
                currentLevel -= 1;
                info.get(i).setLevel(currentLevel);
                info.get(i).setStickToTop(false);
                decrementLevelType(levelType);
                info.get(i).copyLevelTypes(levelType);
            } else if (actions.get(i) instanceof HoldKeyPressAction) {
                info.get(i).setLevel(currentLevel);
                info.get(i).copyLevelTypes(levelType);
                currentLevel++;
                levelType.add(4);
                info.get(i).setStickToTop(false);

                // A held-key start gets error 30 unless an end with the same id exists anywhere in
                // the list; otherwise its code is reset to 0.
                if (!analyseHoldKeyHasEnd(((HoldKeyPressAction) actions.get(i)).getId(), actions)) {
                    info.get(i).setErrorCode(30);
                } else {
                    info.get(i).setErrorCode(0);
                }
            } else if (actions.get(i) instanceof HoldKeyPressEndAction) {
                currentLevel -= 1;
                info.get(i).setLevel(currentLevel);
                info.get(i).setStickToTop(false);
                decrementLevelType(levelType);
                info.get(i).copyLevelTypes(levelType);
            } else if (actions.get(i) instanceof CommentAction && actions.size() > nextIndex
                    && actions.get(nextIndex).isEvent()) {
                // so special case, we need to add the comment to keep it attached to the event
                // but no more level down
                currentLevel -= 1;
                // A comment just before an event is drawn at level 0, closes the current block and
                // copies no stack.
                info.get(i).setLevel(0);
                info.get(i).setStickToTop(false);
                decrementLevelType(levelType);
            } else if (actions.get(i).isEvent()) {
                // An event resets the depth to 0 and closes one block. Except for the three kinds
                // checked below, it opens a new block of kind 0, so the actions after it sit at
                // level 1.
                decrementLevelType(levelType);
                currentLevel = 0;
                info.get(i).setLevel(currentLevel);
                if (!(actions.get(i) instanceof AutoUpdaterEvent)
                        && !(actions.get(i) instanceof OnObsCPUToTextEvent)
                        && !(actions.get(i) instanceof OnSourceOutputToIconEvent)) {
                    currentLevel = 1;
                    info.get(i).setStickToTop(false);
                    levelType.add(0);
                }

            } else {
                // Ordinary actions sit at the current depth with the current stack and are flagged
                // stick-to-top.
                info.get(i).setLevel(currentLevel);
                info.get(i).setStickToTop(true);
                info.get(i).copyLevelTypes(levelType);
            }
        }

        if (currentLevel > 0) { // now is the time to show an error as ending level does not equal 0
            // For each unclosed level, counting from the top of the list, one LogicIfAction gets
            // error 11. If, If, EndIf ends at depth 1, so the first If is marked. An event list
            // whose last event opens a block also ends at depth 1, which is why
            // createActionLineFromAction ignores error 11 on tab 1.
            for (int i = 0; i < info.size(); i++) {
                if (actions.get(i) instanceof LogicIfAction) {
                    info.get(i).setErrorCode(11);
                    currentLevel -= 1;
                    if (currentLevel == 0) {
                        break;
                    }
                }
            }

        }

        return info;
    }

    /**
     * @param action
     * @param index
     * @param level
     * @param isLastAction
     * @param levels
     * @param tabIndex
     */
    private VBox createActionLineFromAction(VBox lineContainer, ArrayList<BaseAction> actions, int index, int level,
            boolean isLastAction, ArrayList<Integer> levels, int tabIndex, int errorCode) {
        // Builds or rebuilds one row in lineContainer. It pushes the computed error code into the
        // action, wires the click handlers and decides on a closing bar above the row. It then
        // lays out the level bars, the error indicator and the action's own layout.
        int actionMarginBelow = 0;
        BaseAction action = actions.get(index);
        BaseAction previousAction = null;
        if (index > 0) {
            previousAction = actions.get(index - 1);
        }
        BaseAction nextAction = null;
        if (index < actions.size() - 1) {
            nextAction = actions.get(index + 1);
        }

        // Each non-zero code comes only with the action type that calculateActionsInformation
        // gives it (10 else, 11 if, 30 held key), which makes the casts hold. 0 resets the code on
        // those three types.
        switch (errorCode) {
            case 0:
                if (action instanceof LogicElseAction) {
                    ((LogicElseAction) action).setErrorCode(0);
                } else if (action instanceof LogicIfAction) {
                    ((LogicIfAction) action).setErrorCode(0);
                } else if (action instanceof HoldKeyPressAction) {
                    ((HoldKeyPressAction) action).setErrorCode(0);
                }
                break;
            case 10:
                ((LogicElseAction) action).setErrorCode(10);
                break;
            case 11:
                if (tabIndex != 1) { // not valid within an event
                    ((LogicIfAction) action).setErrorCode(11);
                }
                break;
            case 30:
                ((HoldKeyPressAction) action).setErrorCode(30);
                break;
        }

        action.setLevel(level);
        // Cleared first, so a row redrawn in place by rotateNodes replaces its content instead of
        // adding to it.
        lineContainer.getChildren().clear(); // remove the previous content of the line

        if (tabIndex == 1) {
            action.setIsUsedInEvent(true);
        }

        // setOnMouseClicked replaces the previous handler, so a redrawn row uses its new index.
        // Right-click opens the row menu. Ctrl-click, or Cmd-click on macOS, toggles selection,
        // tells the manager and redraws.
        lineContainer.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.SECONDARY) {
                    // Show a context menu for multiple items
                    createActionContextMenu(action, index, tabIndex).show(parentStage.getScene().getWindow(),
                            event.getScreenX(), event.getScreenY());
                    event.consume();
                } else if (event.getButton() == MouseButton.PRIMARY) {
                    boolean isCtrlDown = event.isControlDown();
                    if (OSUtils.isMacOs()) {
                        isCtrlDown = event.isMetaDown();
                    }
                    if (isCtrlDown) {
                        action.setSelected(!action.isSelected());
                        MultiActionSelectManager.getInstance().updateSelected(index, action, tabIndex);
                        event.consume();
                        updateVisuals();
                    }
                }

            }
        });

        // The id doubles as a marker that the double-click filter is installed; each
        // addEventFilter call would otherwise add another filter on every redraw. Being a filter,
        // it runs before the handlers and opens the editor on any double-click without the
        // modifier key.
        if (lineContainer.getId() == null) {
            // add the double click edit filter only once per line container
            lineContainer.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    boolean isCtrlDown = event.isControlDown();
                    if (OSUtils.isMacOs()) {
                        isCtrlDown = event.isMetaDown();
                    }
                    if (event.getClickCount() > 1 && !isCtrlDown) {
                        EditActionFactory.show(action, parentStage);
                    }

                }
            });
            lineContainer.setId("eventSet");
        }

        boolean shouldCloseEventBefore = false;
        boolean shouldCloseEventAfter = false;

        // An event row draws a closing bar above itself to end the previous event's block. It does
        // not when it is the first row, when it follows a comment, or when it follows one of the
        // three event kinds that open no block.
        if (action.isEvent()) {
            shouldCloseEventBefore = true;
            if (previousAction == null) {
                shouldCloseEventBefore = false;
            } else if (previousAction instanceof CommentAction) {
                shouldCloseEventBefore = false;
            } else {
                shouldCloseEventBefore = !(previousAction instanceof OnObsCPUToTextEvent)
                        && !(previousAction instanceof AutoUpdaterEvent)
                        && !(previousAction instanceof OnSourceOutputToIconEvent);
            }
        }

        // A comment right before an event takes over that closing bar, so the comment sits with
        // the following event. The event then skips the bar because its predecessor is a comment.
        // For event A, an action, a comment, then event B: the comment gets the bar and event B
        // gets none.
        if (action instanceof CommentAction) {
            if (previousAction == null) {
                shouldCloseEventBefore = false;
            } else if (nextAction == null) {
                shouldCloseEventAfter = false;
            } else if (nextAction.isEvent()) {
                // a comment directly before an event closes the previous event
                shouldCloseEventBefore = !(previousAction instanceof OnObsCPUToTextEvent)
                        && !(previousAction instanceof AutoUpdaterEvent)
                        && !(previousAction instanceof OnSourceOutputToIconEvent);
            }
        }

        // The three event kinds without a block get 20 px of space below them.
        if (action instanceof OnObsCPUToTextEvent || action instanceof AutoUpdaterEvent
                || action instanceof OnSourceOutputToIconEvent) {
            // add spacer items between the events to make the look better
            actionMarginBelow = 20;
        }

        // so special case, which breaks the rules for events
        if (isLastAction && tabIndex == 1) {
            // the last event in the list gets a closing tag
            if (!(action instanceof OnObsCPUToTextEvent) && !(action instanceof AutoUpdaterEvent)
                    && !(action instanceof OnSourceOutputToIconEvent)) {
                shouldCloseEventAfter = true;
            }
        }

        // The error hyperlink is 50 by 36 for an invalid action and zero width otherwise. For
        // error 11, clicking it offers to add the missing end-if: a result of 10 appends one to
        // the selected list through createAndAddAction and redraws. Other errors just show the
        // action's invalid message.
        Hyperlink errorLabel = new Hyperlink(); // indicator if action has all proper values
        errorLabel.getStyleClass().add("ActionErrorIndicator"); //$NON-NLS-1$
        errorLabel.setBorder(Border.EMPTY);
        errorLabel.setPadding(new Insets(4.0, 0.0, 4.0, 0.0));

        errorLabel.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                if (errorCode == 11) {
                    // do action to add end if to the end of the current button
                    int result = MessageUtil.showFixOrOKMessage(action.getInvalidMessage());
                    if (result == 10) {
                        System.err.println("Trying to auto fix issue");
                        // lets add a missing end to the action list and add the selected endIf type
                        createAndAddAction(LogicEndIfAction.class, null);
                        reloadActionsAndEvents();
                    }
                } else {
                    MessageUtil.showInfoMessage(Messages.getString("Action.msg_title_action_not_correct"), //$NON-NLS-1$
                            action.getInvalidMessage());
                }
            }

        });
        if (!action.isValid()) {
            JavaFXUtils.setNodeExactWidth(errorLabel, 50);
            JavaFXUtils.setNodeExactHeight(errorLabel, 36);
        } else {
            JavaFXUtils.setNodeExactWidth(errorLabel, 0);
        }

        int overrideRadius = 0;

        // overrideRadius is 10 when the action has no user data text, whether null or blank, and 0
        // otherwise.
        if (action.getUserDataString() == null) {
            overrideRadius = 10;
        } else if (action.getUserDataString().trim().isEmpty()) {
            overrideRadius = 10;
        }

        // Corner and margin settings join the rows of a block. Openers square their bottom-left
        // corner and have no bottom margin. Else squares both left corners and has no margins.
        // Closers square the top-left corner with 4 px below, and events drop their bottom margin.
        // Other rows keep 10 px corners and 2 px margins.
        int overrideRadiusLeftTop = 10;
        int overrideRadiusLeftBottom = 10;
        int topMargin = 2;
        int bottomMargin = 2;

        if (action instanceof LogicIfAction) {
            overrideRadiusLeftBottom = 0;
            bottomMargin = 0;
        } else if (action instanceof IfFileAction) {
            overrideRadiusLeftBottom = 0;
            bottomMargin = 0;
        } else if (action instanceof LogicRepeatAmountAction) {
            overrideRadiusLeftBottom = 0;
            bottomMargin = 0;
        } else if (action instanceof HoldKeyPressAction) {
            overrideRadiusLeftBottom = 0;
            bottomMargin = 0;
        } else if (action instanceof LogicElseAction) {
            overrideRadiusLeftBottom = 0;
            overrideRadiusLeftTop = 0;
            topMargin = 0;
            bottomMargin = 0;
        } else if (action instanceof LogicEndIfAction) {
            overrideRadiusLeftTop = 0;
            bottomMargin = 4;
            topMargin = 0;
        } else if (action instanceof EndIfFileAction) {
            overrideRadiusLeftTop = 0;
            bottomMargin = 4;
            topMargin = 0;
        } else if (action instanceof LogicRepeatAmountEndAction) {
            overrideRadiusLeftTop = 0;
            bottomMargin = 4;
            topMargin = 0;
        } else if (action instanceof HoldKeyPressEndAction) {
            overrideRadiusLeftTop = 0;
            bottomMargin = 4;
            topMargin = 0;
        } else if (action.isEvent()) {
            bottomMargin = 0;
        }

        String colorClosure = ColorUtil.getHexStringFromColor(new OnButtonChangeEvent().getColorPrimary());

        Label topCloser = new Label("");
        topCloser.setStyle("-fx-background-color: " + colorClosure + ";" + "-fx-background-radius: 0 0 10 10;"
                + " -fx-pref-height: 14px;" + " -fx-pref-width: 250px;" + "-fx-text-fill: #ffffff;"
        );

        Label bottomCloser = new Label("");
        bottomCloser.setStyle("-fx-background-color: " + colorClosure + ";" + "-fx-background-radius: 0 0 10 10;"
                + " -fx-pref-height: 14px;" + " -fx-pref-width: 250px;" + "-fx-text-fill: #ffffff;");

        // The layout receives the error hyperlink and the nesting depth, given as the number of
        // level entries.
        Pane line = action.getActionLayout(overrideRadius, topMargin, bottomMargin, overrideRadiusLeftTop,
                overrideRadiusLeftBottom, errorLabel, levels.size());

        HBox parentIndicator = new HBox(0); // the colored status indicator if within if / end if for example
        parentIndicator.getChildren().clear();

        if (levels != null) {
            String color = "";
            // One 20 px bar, 2 px apart, per enclosing block, coloured with the theme's colour for
            // its kind. The bars' heights are bound to the row, so they stretch with it.
            for (int type : levels) {
                Label part = new Label("");
                part.setPrefWidth(20);
                part.setMaxWidth(20);
                part.setMinWidth(20);
                color = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(type));
                part.setStyle("-fx-background-color: " + color + ";");
                parentIndicator.getChildren().add(part);
                HBox.setMargin(part, new Insets(0, 2, 0, 0));

                part.minHeightProperty().bind(lineContainer.heightProperty());
                part.maxHeightProperty().bind(lineContainer.heightProperty());
                part.prefHeightProperty().bind(lineContainer.heightProperty());

            }
        }

        HBox container = new HBox(0); // status indicator, errorLabel, line
        // A selected action gets a 3 px white border; others keep a zero-width one.
        if (action.isSelected()) {
            line.setStyle("-fx-border-width: 3px;" + "-fx-border-radius: 10px;"
                    + "\t-fx-border-color: #ffffff;");
        } else {
            line.setStyle("-fx-border-width: 0px;" + "-fx-border-radius: 10px;"
                    + "\t-fx-border-color: #ffffff;");
        }

        container.getChildren().addAll(parentIndicator, errorLabel, line);

        // The closing bar goes above the row with a 20 px gap below it.
        if (shouldCloseEventBefore) {
            lineContainer.getChildren().add(topCloser);
            VBox.setMargin(topCloser, new Insets(0, 0, 20, 0));
        }
        lineContainer.getChildren().add(container);
        // actionMarginBelow is 20 only for the three event kinds without a block.
        VBox.setMargin(container, new Insets(0, 0, actionMarginBelow, 0));

        return lineContainer;
    }

    /**
     * Reload actions and events in case this method is called externally
     */
    public void reloadActionsAndEvents() {
        // Only the list of the selected actions tab is rebuilt. The others are rebuilt when their
        // tab is selected, through clearSelection and updateVisuals.
        if (onPressContainer != null && actionsPane.getSelectionModel().getSelectedIndex() == 0) {
            loadOnPressActionsInList();
        }
        if (onEventContainer != null && actionsPane.getSelectionModel().getSelectedIndex() == 1) {
            loadEventsInList();
        }
        if (onHoldContent != null && actionsPane.getSelectionModel().getSelectedIndex() == 2) {
            loadOnholdInList();
        }

    }

    private ContextMenu createHoldActionContextMenu(boolean isChangeVisualAction) {

        // Menu for an on-hold slot. Delete empties the slot after confirmation. Edit opens the
        // editor, always for the visual change and for the hold action only if it is editable. The
        // hold action is read when the menu is built.
        ContextMenu contextMenu = new ContextMenu();

        MenuItem deleteItem = new MenuItem();
        deleteItem.setText(Messages.getString("ActionsMenu_delete_action"));
        deleteItem.setOnAction(event -> {
            if (MessageUtil
                    .showYesNoMessage(Messages.getString("MainFrame.really_want_to_delete_action"))) { //$NON-NLS-1$
                if (isChangeVisualAction) {
                    currentTemporaryTouchObject.setHoldChangeVisualAction(null);
                } else {
                    currentTemporaryTouchObject.setHoldAction(null);
                }

                updateVisuals();
            }
        });
        contextMenu.getItems().add(deleteItem);

        if (isChangeVisualAction) {
            MenuItem editItem = new MenuItem();
            editItem.setText("Edit"); //$NON-NLS-1$
            editItem.setOnAction(event -> {
                EditActionFactory.show(currentTemporaryTouchObject.getHoldChangeVisualAction(), parentStage);
            });
            contextMenu.getItems().add(editItem);
        } else {
            // Edit hold action
            BaseAction action = currentTemporaryTouchObject.getHoldAction();
            if (action != null && action.isEditable()) {
                MenuItem editItem = new MenuItem();
                editItem.setText("Edit"); //$NON-NLS-1$
                editItem.setOnAction(event -> {
                    EditActionFactory.show(action, parentStage);
                });
                contextMenu.getItems().add(editItem);
            }
        }

        return contextMenu;
    }

    private void decrementLevelType(ArrayList<Integer> levelType) {
        // Pops the innermost block kind. An empty stack, as after an end with no opener, is left
        // as it is.
        if (levelType.size() > 0) {
            levelType.remove(levelType.size() - 1);
        }
    }

    // checks whether a hold key end action with the given id exists in the list
    private boolean analyseHoldKeyHasEnd(String id, ArrayList<BaseAction> actions) {

        // Scans the whole list, before or after the start, comparing ids case-insensitively; the
        // first match wins.
        for (BaseAction action : actions) {
            if (action instanceof HoldKeyPressEndAction) {
                if (((HoldKeyPressEndAction) action).getId().equalsIgnoreCase(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Subscribe
    public void onContinueAddActionMsg(ContinueAddActionMsg msg) {
        // Resumes an add that startAddAction postponed for integration onboarding, then forgets
        // it, so it runs once.
        if (delayedAddActionInfo != null) {
            startAddAction(delayedAddActionInfo);
            delayedAddActionInfo = null;
        }
    }

    /**
     * Start add action.
     *
     * @param actionInfo the action info
     */
    public void startAddAction(ActionInfo actionInfo) {
        // Nothing happens without a window class. For four integration categories, an unconfigured
        // integration postpones the add: the request is stored, onboarding starts, and
        // ContinueAddActionMsg resumes it later.
        if (actionInfo.getActionWindowClass() != null) {
            switch (actionInfo.getCat()) {

                case ActionManager.CAT_OBS:
                    if (!Obs.get().isSetupByUser()) {
                        // integration is not configured yet
                        delayedAddActionInfo = actionInfo;
                        IntegrationOnboarder.start(ActionManager.CAT_OBS);
                        return;
                    }
                    break;
                case ActionManager.CAT_TWITCH:
                    if (!TwitchApi.isSetupByUser()) {
                        // integration is not configured yet
                        delayedAddActionInfo = actionInfo;
                        IntegrationOnboarder.start(ActionManager.CAT_TWITCH);
                        return;
                    }
                    break;
                case ActionManager.CAT_HUE:
                    if (!PhilipsHueApi.isSetupByUser()) {
                        // integration is not configured yet
                        delayedAddActionInfo = actionInfo;
                        IntegrationOnboarder.start(ActionManager.CAT_HUE);
                        return;
                    }
                    break;
                case ActionManager.CAT_PHOTOSHOP:
                    if (!Photoshop.get().isSetupByUser()) {
                        // integration is not configured yet
                        delayedAddActionInfo = actionInfo;
                        IntegrationOnboarder.start(ActionManager.CAT_PHOTOSHOP);
                        return;
                    }
                    break;
            }
            // A class whose direct superclass is neither Stage nor TPStage is taken as an action.
            // It is created and added, followed by its matching closers, so an if-and-else adds an
            // if, an else and an end-if. Window classes are opened instead, to create the action.
            if (actionInfo.getActionWindowClass().getSuperclass() != Stage.class
                    && actionInfo.getActionWindowClass().getSuperclass() != TPStage.class) {

                createAndAddAction(actionInfo.getActionWindowClass(), actionInfo.getArgs());
                if (actionInfo.getActionWindowClass() == LogicIfAction.class) {
                    createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs());
                } else if (actionInfo.getActionWindowClass() == LogicExtendedIfAction.class) {
                    createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs());
                } else if (actionInfo.getActionWindowClass() == LogicIfAndElseAction.class) {
                    createAndAddAction(LogicElseAction.class, actionInfo.getArgs());
                    createAndAddAction(LogicEndIfAction.class, actionInfo.getArgs());
                } else if (actionInfo.getActionWindowClass() == IfFileAction.class) {
                    createAndAddAction(EndIfFileAction.class, actionInfo.getArgs());
                } else if (actionInfo.getActionWindowClass() == LogicRepeatAmountAction.class) {
                    createAndAddAction(LogicRepeatAmountEndAction.class, actionInfo.getArgs());
                }
            } else {
                // the action class is a window, open it to create the action
                runAddActionByClass(actionInfo.getActionWindowClass(), actionInfo.getArgs());
            }

        }
    }

    private void createAndAddAction(Class<?> actionClass, Object[] args) {
        try {

            // An if-and-else is created as a plain if; startAddAction adds its else and end-if
            // separately.
            if (actionClass == LogicIfAndElseAction.class) {
                actionClass = LogicIfAction.class;
            }

            // Actions need a public no-argument constructor. Any failure here, including a bad
            // cast or a too-short args array below, is caught and logged, and nothing is added.
            Constructor<?> cons = actionClass.getConstructor();
            BaseAction action = (BaseAction) cons.newInstance();

            // args is positional per action type. For state awareness events, "-1" selects
            // custom-state mode, "-2" plugin-state mode, and any other value is a state id. Plugin
            // actions read nine required entries and up to five optional ones, each skipped when
            // missing or null.
            if (args != null && args.length > 0) {
                if (action instanceof XSplitStartBroadcastAction) {
                    ((XSplitStartBroadcastAction) action).setBroadCastStream((String) args[0]);
                } else if (action instanceof XSplitStopBroadcastAction) {
                    ((XSplitStopBroadcastAction) action).setBroadCastStream((String) args[0]);
                } else if (action instanceof OnStateChangeEvent) {
                    ((OnStateChangeEvent) action).setStateId((String) args[0]);
                } else if (action instanceof OnStateAwarenessChangedEvent) {
                    if (((String) args[0]).equalsIgnoreCase("-1")) {
                        ((OnStateAwarenessChangedEvent) action).setIsCustomStateMode();
                    } else if (((String) args[0]).equalsIgnoreCase("-2")) {
                        ((OnStateAwarenessChangedEvent) action).setIsPluginStateMode();
                    } else {
                        ((OnStateAwarenessChangedEvent) action).setStateId((String) args[0]);
                    }
                } else if (action instanceof PluginAction) {
                    ((PluginAction) action).setId((String) args[0]);
                    ((PluginAction) action).setPluginId((String) args[1]);
                    ((PluginAction) action).setName((String) args[2]);
                    ((PluginAction) action).setPrefix((String) args[3]);
                    ((PluginAction) action).setType((Integer) args[4]);
                    ((PluginAction) action).setCmd((String) args[5]);
                    ((PluginAction) action).setColorLight((java.awt.Color) args[6]);
                    ((PluginAction) action).setColorDark((java.awt.Color) args[7]);
                    ((PluginAction) action).setExecutionType((Integer) args[8]);

                    if (args.length > 9 && args[9] != null) {
                        ((PluginAction) action).setHoldFunctionality((Boolean) args[9]);
                    }
                    if (args.length > 10 && args[10] != null) {
                        ((PluginAction) action).setInlineFormat((String) args[10]);
                    }
                    if (args.length > 11 && args[11] != null) {
                        ((PluginAction) action).setData((ArrayList) args[11]);
                    }
                    if (args.length > 12 && args[12] != null) {
                        ((PluginAction) action).setValues((ArrayList) args[12]);
                    }
                    if (args.length > 13 && args[13] != null) {
                        ((PluginAction) action).setDescription((String) args[13]);
                    }
                } else if (action instanceof PluginEvent) {
                    ((PluginEvent) action).setId((String) args[0]);
                    ((PluginEvent) action).setName((String) args[1]);
                    ((PluginEvent) action).setType((Integer) args[2]);
                    ((PluginEvent) action).setFormat((String) args[3]);
                    ((PluginEvent) action).setValueType((String) args[4]);
                    ((PluginEvent) action).setChoices((ArrayList) args[5]);
                    ((PluginEvent) action).setValueStateId((String) args[6]);
                } else if (action instanceof StartApplicationAction) {
                    ((StartApplicationAction) action).setRunType((Integer) args[0]);
                }
            }
            // Events go to the event list and the event tab is selected. Anything else goes to the
            // selected tab through addAction.
            if (action.isEvent()) {
                addEvent(action);
                actionsPane.getSelectionModel().select(1);
            } else {
                addAction(action);
            }
        } catch (Exception e1) {
            Logger.get().logError("Could not add action: " + e1.getLocalizedMessage()); //$NON-NLS-1$
        }
    }

    private void runAddActionByClass(Class<?> window, Object[] args) {
        // Opens an action window built with a (Stage, Object[]) constructor, owned by parentStage
        // and modal to it. On failure it logs the message, the exception text and the method names
        // of the stack, all but the last frame.
        try {
            Constructor<?> cons = window.getConstructor(Stage.class, Object[].class);
            Object object = cons.newInstance(parentStage, args);
            ((Stage) object).initOwner(parentStage);
            ((Stage) object).initModality(Modality.WINDOW_MODAL);
            ((Stage) object).show();
        } catch (Exception e1) {
            Logger.get().log("Edit Button", "Failed to create action edit window: " //$NON-NLS-1$
                    + e1.getLocalizedMessage());
            Logger.get().log("Edit Button", "Failed to create action edit window: " //$NON-NLS-1$
                    + e1.toString());
            StackTraceElement[] stacktrace = e1.getStackTrace();
            Logger.get().log("Edit Button", "Method history:"); //$NON-NLS-1$
            for (int i = 0; i < stacktrace.length - 1; i++) {
                Logger.get().log("Edit Button", "[" + i + "] " + stacktrace[i].getMethodName()); // $NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * Add action to the currently selected tab
     *
     * @param action
     */
    public void addAction(BaseAction action) {
        // Adds to the selected tab. On press appends; on event appends and marks the action as
        // used in an event. On hold fills one of two single slots, a visual change action the
        // visual slot and any other action the hold slot, replacing what was there.
        if (actionsPane.getSelectionModel().getSelectedIndex() == 0) {
            currentTemporaryTouchObject.getActions().add(action);
        } else if (actionsPane.getSelectionModel().getSelectedIndex() == 1) {
            action.setIsUsedInEvent(true);
            currentTemporaryTouchObject.getEvents().add(action);
        } else if (action instanceof ChangeButtonVisualsAction) {
            currentTemporaryTouchObject.setHoldChangeVisualAction(action);
        } else {
            currentTemporaryTouchObject.setHoldAction(action);
        }

        updateVisuals();
        updatePreview();
    }

    /**
     * Add event to button
     *
     * @param event
     */
    public void addEvent(BaseAction event) {
        // Appends to the events whatever tab is selected. The used-in-event flag is set later,
        // when the row is drawn on the event tab.
        currentTemporaryTouchObject.getEvents().add(event);
        updateVisuals();
        updatePreview();
    }

    @Subscribe
    public void onSaveGraphicsUpgradeSettingsMessage(SaveGraphicsUpgradeSettingsMessage msg) {
        // Stores the current upgrade's settings as JSON on the button. Without a loaded button or
        // a chosen upgrade, the message is ignored.
        if (currentTemporaryTouchObject != null && currentUpgrade != null) {
            currentTemporaryTouchObject.setGraphicsUpgradeData(currentUpgrade.toJsonString());
            updatePreview();
        }
    }

    @Override
    public void saveCategoryListState() {
        // Saves each top-level category's expanded flag under the inherited currentTab and the
        // category name.
        for (TreeItem<ActionInfo> item : rootNode.getChildren()) {
            Pref.get().setExpandedCategory(currentTab, item.getValue().getName(), item.isExpanded());
        }
    }

    @Override
    public void handleKeyDelete() {
        // Asks for confirmation, then deletes the selected actions from the selected tab's list.
        if (MessageUtil.showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_delete_all_selected"))) {
            // delete all
            MultiActionSelectManager.getInstance().deleteAllSelected(currentTemporaryTouchObject,
                    actionsPane.getSelectionModel().getSelectedIndex());
            updateVisuals();
        }
    }

    @Override
    public boolean handleKeyEsc() {
        // Returns true when Escape was used to clear a selection, so the caller keeps the window
        // open.
        if (MultiActionSelectManager.getInstance().getSelectedCount() > 0) {
            clearSelection();
            return true; // selection cleared, do not close window
        }
        return false;
    }

    @Override
    public void handleKeyCtrlC() {
        // Copies the selection into the manager and then clears it.
        MultiActionSelectManager.getInstance().copyAllSelected();
        clearSelection();
    }

    @Override
    public void handleKeyCtrlV() {
        // After confirmation, the copied actions are pasted at index 0 of the selected tab's list.
        if (MessageUtil
                .showYesNoMessage(Messages.getString("MultiActionSelection.sure_to_paste_the_selected_actions"))) {
            // paste the copied actions
            MultiActionSelectManager.getInstance().pasteInto(currentTemporaryTouchObject,
                    actionsPane.getSelectionModel().getSelectedIndex(), 0);
            updateVisuals();
        }
    }

    @Override
    public void handleKeyCtrlA() {
        // Select-all does nothing on the on-hold tab. On the other two tabs, the manager records
        // every action and each one is flagged, so the redraw shows it selected.
        if (actionsPane.getSelectionModel().getSelectedIndex() == 2) {
            return; // not for hold action tab
        }
        if (currentTemporaryTouchObject != null) {
            if (actionsPane.getSelectionModel().getSelectedIndex() == 0) {
                MultiActionSelectManager.getInstance().selectAll(actionsPane.getSelectionModel().getSelectedIndex(),
                        currentTemporaryTouchObject.getActions());
                for (BaseAction action : currentTemporaryTouchObject.getActions()) {
                    action.setSelected(true);
                }
            }

            if (actionsPane.getSelectionModel().getSelectedIndex() == 1) {
                MultiActionSelectManager.getInstance().selectAll(actionsPane.getSelectionModel().getSelectedIndex(),
                        currentTemporaryTouchObject.getEvents());
                for (BaseAction action : currentTemporaryTouchObject.getEvents()) {
                    action.setSelected(true);
                }
            }

        }
        updateVisuals();
    }

    @Override
    public void prepareForSaving() {
        // store image in icon folder with a timestamp based name
        boolean resizeIcon = true;
        // Icons outside the icon folder are copied in under a millisecond timestamp name; non-GIF
        // images are resized to 128x128 ARGB, and GIFs are copied unchanged. No icon copies nothing.
        if (!currentIconPath.isEmpty() && !currentIconPath.contains(Api.getIconsDir())) {
            // The extension is chosen by substring of the lower-cased path. .gif is checked last,
            // so a path containing both .jpg and .gif counts as GIF.
            String extension = ".png"; //$NON-NLS-1$
            if (currentIconPath.toLowerCase().contains(".jpg")) { //$NON-NLS-1$
                extension = ".jpg"; //$NON-NLS-1$
            }
            if (currentIconPath.toLowerCase().contains(".gif")) { //$NON-NLS-1$
                extension = ".gif"; //$NON-NLS-1$
                resizeIcon = false;
            }
            // The new name is the current time in milliseconds plus the extension, inside the
            // icons folder.
            String filename = Long.toString(new Date().getTime()) + extension;
            String destinationPath = Api.getIconsDir() + File.separator + filename;
            try {
                if (resizeIcon) {
                    // Thumbnailator fits the image within 128 by 128, keeping its aspect ratio,
                    // and writes it with an alpha channel.
                    Thumbnails.of(currentIconPath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB)
                            .toFile(destinationPath);
                } else {
                    Files.copy(new File(currentIconPath), new File(destinationPath));
                }
                // The new filename is set only once the file is written.
                currentTemporaryTouchObject.setImage(filename);
            } catch (IOException e) {
                destinationPath = ""; //$NON-NLS-1$
                Logger.get().logError("Icon", "Could not copy the icon " + currentIconPath + ": " + e.getMessage());
            }
        }
    }

    /**
     * Update all hold key press end items in list with set of hold keys
     *
     * @param id      the id to validate end keys with
     * @param buttons the keys to set on the matching end actions
     */
    public void updateHoldPressEndWithId(String id, ArrayList<RawKeyInfo> buttons) {
        // Only the on-press list is searched. Each end action whose id matches, ignoring case,
        // gets its key list replaced by the given keys in order.
        for (BaseAction action : currentTemporaryTouchObject.getActions()) {
            if (action instanceof HoldKeyPressEndAction) {
                HoldKeyPressEndAction endaction = (HoldKeyPressEndAction) action;
                if (endaction.getId().equalsIgnoreCase(id)) {
                    endaction.getKeysToPress().clear();
                    for (RawKeyInfo key : buttons) {
                        endaction.addKeyValue(key);
                    }
                }
            }
        }
    }

    @Override
    public void onSelectedActionInfo(ActionInfo item) {
        // Forwards the picked action info to startAddAction.
        startAddAction(item);
    }

    @Override
    public int getActionListType() {
        // Reports the selected actions tab, 0 to 2, or 0 before the pane exists.
        return getCurrentTab();
    }
}
