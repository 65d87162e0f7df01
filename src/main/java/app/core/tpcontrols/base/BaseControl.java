/*
 * Abstract base for the edit screens of touch controls. It builds a left panel with a search
 * field, category buttons and a tree of actions grouped by category, and it imports icon images
 * for the touch object being edited. getLeftSection creates the widgets and then calls
 * updateFilteredActionList. That method rebuilds rootNode from ActionManager data, hides the
 * categories listed in Pref through updateCategoryVisibility and shouldShowCategory, and installs
 * the cell renderer and click handler on the shared treeView. A click on an action goes to the
 * subclass hook onSelectedActionInfo or opens a favorites menu. setTouchObject must run before
 * setNewImage, which writes the new image name into the stored touch object.
 */
package app.core.tpcontrols.base;

import app.core.alert.MessageUtil;
import app.core.api.Api;
import app.core.api.CategoryActionListData;
import app.core.api.actions.ActionInfo;
import app.core.api.actions.ActionManager;
import app.core.logging.Logger;
import app.core.objects.CategoryVisibilityState;
import app.core.objects.TouchObject;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.SelectingCategoriesStage;
import app.frames.TouchButtonStage;
import app.sdk.Sdk;
import app.upgrades.UpgradePopup;
import app.upgrades.model.ProUpgradeModel;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import net.coobird.thumbnailator.Thumbnails;

public abstract class BaseControl {
    /**
     * Control-type codes, passed around as actionListType, controlType or context. TYPE_BROWSER is
     * the only one the shown code treats differently: it gets its own title, reads and writes the
     * Sliders category key, expands every category and shows a "Connect" badge on leaves.
     */
    public static final int TYPE_TOUCHBUTTON = 1;
    public static final int TYPE_SLIDER = 2;
    public static final int TYPE_KNOB = 3;
    public static final int TYPE_SWIPEPAD = 4;
    public static final int TYPE_XYPAD = 5;
    public static final int TYPE_BROWSER = 6;


    /**
     * The two widths that toggleWidthLeftSection switches between. Only an exact match with
     * WIDENED counts as wide, so a stored width of 300 shows the expand icon, and the next toggle
     * sets it to 250.
     */
    protected static final int DEFAULT_LEFT_SECTION_WIDTH = 250;
    protected static final int WIDENED_LEFT_SECTION_WIDTH = 350;

    protected static final int MAX_RIGHT_SECTION_SIZE = 290;
    /**
     * Derived as 290 - 10 = 280.
     */
    protected static final int RIGHT_SECTION_SIZE_INNER = MAX_RIGHT_SECTION_SIZE - 10;

    public static final int DEFAULT_CONTROL_SIZE = 104;

    /**
     * Owner for the dialogs, choosers and context menus opened here. Several handlers cast it to
     * TouchButtonStage, so those paths need that stage type.
     */
    public Stage parentStage;
    protected TextField searchField;
    /**
     * rootNode is replaced on every rebuild of the list. treeView is created on the first rebuild
     * and then reused, and only its root is swapped.
     */
    protected TreeItem<ActionInfo> rootNode;
    protected TreeView<ActionInfo> treeView;
    protected VBox leftSection;
    protected Button btnWidenLeftArea;

    /**
     * Category icons are loaded once in init and handed to the category nodes on each rebuild.
     */
    protected ImageView iconRun;
    protected ImageView iconNav;
    protected ImageView iconInput;
    protected ImageView iconUtility;
    protected ImageView iconMedia;
    protected ImageView iconObs;
    protected ImageView iconxsplit;
    protected ImageView iconSlobs;
    protected ImageView iconTwitter;
    protected ImageView iconTwitch;
    protected ImageView iconVisuals;
    protected ImageView iconLogic;
    protected ImageView iconHttp;
    protected ImageView iconHue;
    protected ImageView iconFile;
    protected ImageView iconSearch;
    protected ImageView iconStates;
    protected ImageView iconPhotoshop;
    protected ImageView iconStreamElements;
    protected ImageView iconFavorite;


    /**
     * Starts at the default, but init overwrites it right away with the width stored in Pref.
     */
    protected int currentLeftSectionWidth = DEFAULT_LEFT_SECTION_WIDTH;

    /**
     * Set by setTouchObject. setNewImage writes the imported image name into this object, so it
     * must be non-null before an icon is imported.
     */
    protected TouchObject currentTemporaryTouchObject;
    protected double currentRealButtonWidth;
    protected double currentRealButtonHeight;



    /**
     * Span of the touch object when editing started. Both are taken from the object in
     * setTouchObject and default to 1 until then.
     */
    protected int startSpanX = 1;
    protected int startSpanY = 1;

    /**
     * Rebuilt on every updateCategoryVisibility call. shouldShowCategory reads it to decide which
     * category nodes go into the tree.
     */
    protected ArrayList<CategoryVisibilityState> catVisibilities = new ArrayList<>();

    /**
     * Holds the source path while setNewImage runs. Afterwards it holds the copied file's
     * destination path, or "" if the copy failed.
     */
    protected String currentIconPath = "";

    /**
     * Context of the last list build. The search listener and the favorites actions rebuild with
     * this value, so they follow whichever tab was built last.
     */
    protected int currentTab = 0;

    protected ActionInfo delayedAddActionInfo;


    /**
     * init runs inside this constructor, so the icons and the stored panel width are ready before
     * any subclass constructor body runs.
     */
    public BaseControl(Stage parent) {
        parentStage = parent;
        init();
    }



    public abstract void cleanUp();
    public abstract void prepareForSaving();

    /**
     * Subclasses build the right and main panes. This class builds only the left pane.
     */
    public abstract Pane getRightSection();

    public abstract Pane getMainSection();

    public abstract void updateVisuals();




    /**
     * Called after expand-all, collapse-all and favorite changes so that the tree state is stored.
     */
    public abstract void saveCategoryListState();
    public abstract void handleKeyDelete();
    public abstract void handleKeyCtrlC();
    public abstract void handleKeyCtrlV();
    public abstract boolean handleKeyEsc();
    public abstract void handleKeyCtrlA();

    public abstract int getActionListType();

    /**
     * Receives the action from a primary-button single click on a leaf of the tree.
     */
    public abstract void onSelectedActionInfo(ActionInfo actionInfo);

    /**
     * Builds a new VBox on each call but reuses the same treeView. It records the type in
     * currentTab so that later searches rebuild the same list.
     */
    public Pane getLeftSection(int actionListType) {


        currentTab = actionListType;

        leftSection = new VBox();
        leftSection.getStyleClass().add("panel");
        leftSection.setStyle(AppThemeManager.get().getCurrentColorScheme());

        // The width is applied only when the section is built. Toggling the width asks the parent
        // stage to update its visuals so the new width can take effect.
        JavaFXUtils.setNodeExactWidth(leftSection, currentLeftSectionWidth);

        String titleMessage = Messages.getString("TouchButtonStage.add_actions_title");
        // The browser type lists connectors, so it gets a different title.
        if (actionListType == BaseControl.TYPE_BROWSER) {
            titleMessage = Messages.getString("TouchButtonStage.add_connector_title");
        }

        Label title = new Label(titleMessage);
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(AppThemeManager.get().getCurrentColorScheme());
        VBox.setMargin(title, new Insets(4,0,0,0));

        HBox listActionsContainer = new HBox();
        listActionsContainer.setPadding(new Insets(0, 10, 0, 10));

        VBox.setMargin(listActionsContainer, new Insets(16,0,8,0));
        searchField = new TextField();
        searchField.setPromptText(Messages.getString("TouchButtonStage.search_prompt"));
        searchField.getStyleClass().add("panelTextField");
        searchField.setStyle(AppThemeManager.get().getCurrentColorScheme());
        HBox.setHgrow(searchField, Priority.SOMETIMES);
        // The tree is rebuilt on every text change. The listener uses currentTab rather than
        // actionListType, so it filters whichever context was built most recently.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> updateFilteredActionList(newValue, currentTab));

        listActionsContainer.getChildren().add(searchField);
        HBox.setMargin(searchField, new Insets(0, 10, 0, 0));



        Button selectCategoriesButton = new Button();
        selectCategoriesButton.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 20px 20px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_settings.png');");
        selectCategoriesButton.setTooltip(new Tooltip(Messages.getString("Tooltip.show_hide_categories")));
        selectCategoriesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Opens the show/hide dialog for the same type this panel was built for.
                BaseControl.this.showCategorySelectionStage(actionListType);

            }
        });
        listActionsContainer.getChildren().add(selectCategoriesButton);

        Button btnExpandCategories = new Button();
        btnExpandCategories.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_expand.png');");
        btnExpandCategories.setTooltip(new Tooltip(Messages.getString("Tooltip.expand_categories")));
        btnExpandCategories.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Only the top-level category nodes are expanded. The state is then saved so the
                // expansion persists.
                for (TreeItem<?> child : BaseControl.this.treeView.getRoot().getChildren()) {
                    child.setExpanded(true);
                }

                BaseControl.this.saveCategoryListState();
            }
        });
        listActionsContainer.getChildren().add(btnExpandCategories);

        Button btnCollapseCategories = new Button();
        btnCollapseCategories.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 16px 16px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/icon_collapse.png');");
        btnCollapseCategories.setTooltip(new Tooltip(Messages.getString("Tooltip.collapse_categories")));
        btnCollapseCategories.setOnAction(event -> {
            for (TreeItem<?> child : BaseControl.this.treeView.getRoot().getChildren()) {
                child.setExpanded(false);
            }

            BaseControl.this.saveCategoryListState();
        });
        listActionsContainer.getChildren().add(btnCollapseCategories);


        btnWidenLeftArea = new Button();
        // Must run after btnWidenLeftArea is assigned, because it sets that button's tooltip and
        // style.
        setCorrectVisualsAreaWidenControl();
        btnWidenLeftArea.setOnAction(event -> toggleWidthLeftSection());
        listActionsContainer.getChildren().add(btnWidenLeftArea);

        // This call creates treeView on first use, so it must come before treeView is added to
        // leftSection below.
        updateFilteredActionList("", actionListType);

        leftSection.getChildren().add(title);
        leftSection.getChildren().add(listActionsContainer);
        leftSection.getChildren().add(treeView);

        return leftSection;
    }

    /**
     * Marks every category available for the type as hidden when its name appears in the stored
     * comma-separated list. It then shows a modal dialog whose callback saves the new choice and
     * asks the parent stage to refresh its category list.
     */
    protected void showCategorySelectionStage(int controlType) {

        ArrayList<CategoryVisibilityState> list = ActionManager.getCategoriesAvailableForControlType(controlType);

        String storedCatSettings = "";

        // Only TYPE_BROWSER reads the Sliders key. Every other type, including unknown codes,
        // reads the shared key; for example TYPE_KNOB (3) uses getCategoryVisibilities.
        switch (controlType) {
            case TYPE_TOUCHBUTTON:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_SLIDER:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_KNOB:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_SWIPEPAD:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_XYPAD:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_BROWSER:
                storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
                break;
            default:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
        }

        // The stored value lists hidden category names, and an empty string leaves every category
        // visible. Matching ignores case but entries are not trimmed, so "OBS,Twitter" hides both
        // while "OBS, Twitter" hides only OBS.
        if (storedCatSettings.isEmpty() == false) {
            String[] ids = storedCatSettings.split(",");
            for (String id: ids) {
                for (CategoryVisibilityState state : list) {
                    if (id.equalsIgnoreCase(state.getName())) {
                        state.setVisible(false);
                    }
                }
            }
        }

        // The callback saves under the same key this method read from, so the dialog round-trips
        // the setting for its type.
        SelectingCategoriesStage stage = new SelectingCategoriesStage(parentStage, list, categories -> {
            switch (controlType) {
                case TYPE_TOUCHBUTTON:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
                case TYPE_SLIDER:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
                case TYPE_KNOB:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
                case TYPE_SWIPEPAD:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
                case TYPE_XYPAD:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
                case TYPE_BROWSER:
                    Pref.get().setCategoryVisibilitiesSliders(categories);
                    break;
                default:
                    Pref.get().setCategoryVisibilities(categories);
                    break;
            }

            ((TouchButtonStage)parentStage).updateCategoryList();
        });
        // The dialog is modal for the whole application and opens at the current mouse pointer
        // position.
        stage.initOwner(parentStage);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setX(MouseInfo.getPointerInfo().getLocation().x);
        stage.setY(MouseInfo.getPointerInfo().getLocation().y);
        stage.show();
    }

    /** override if needed */
    public void updateCategoryList() {

    }

    /** override if needed */
    public int getCurrentWidthLeftSection() {
        return DEFAULT_LEFT_SECTION_WIDTH;
    }







    /**
     * Loads the category icons from ImagePool and the stored left-panel width from Pref.
     */
    private void init() {

        iconRun = new ImageView(ImagePool.get().getImage("cat_run.png"));
        iconNav = new ImageView(ImagePool.get().getImage("cat_nav.png"));
        iconInput = new ImageView(ImagePool.get().getImage("cat_input.png"));
        iconUtility = new ImageView(ImagePool.get().getImage("cat_utility.png"));
        iconMedia = new ImageView(ImagePool.get().getImage("cat_media.png"));
        iconObs = new ImageView(ImagePool.get().getImage("cat_obs.png"));
        iconxsplit = new ImageView(ImagePool.get().getImage("cat_xsplit.png"));
        iconSlobs = new ImageView(ImagePool.get().getImage("cat_slobs.png"));
        iconStreamElements = new ImageView(ImagePool.get().getImage("cat_streamelements.png"));
        iconTwitter = new ImageView(ImagePool.get().getImage("cat_twitter.png"));
        iconTwitch = new ImageView(ImagePool.get().getImage("cat_twitch.png"));
        iconVisuals = new ImageView(ImagePool.get().getImage("cat_visuals.png"));
        iconLogic = new ImageView(ImagePool.get().getImage("cat_logic.png"));
        iconHttp = new ImageView(ImagePool.get().getImage("cat_http.png"));
        iconHue = new ImageView(ImagePool.get().getImage("cat_hue.png"));
        iconFile = new ImageView(ImagePool.get().getImage("cat_file.png"));
        // This icon is used for the "No actions found..." placeholder row.
        iconSearch = new ImageView(ImagePool.get().getImage("bckup_view.png"));
        iconStates = new ImageView(ImagePool.get().getImage("cat_states.png"));
        iconPhotoshop = new ImageView(ImagePool.get().getImage("cat_photoshop.png"));
        iconFavorite = new ImageView(ImagePool.get().getImage("cat_favorites.png"));




        currentLeftSectionWidth = Pref.get().getTouchButtonEditScreenLeftSectionWidth();


    }


    /**
     * Case-insensitive linear search in which the first matching name decides. A category absent
     * from catVisibilities counts as visible, so a new category shows until the user hides it.
     */
    public boolean shouldShowCategory(String category) {
        for (CategoryVisibilityState state : catVisibilities) {
            if (state.getName().equalsIgnoreCase(category)) {
                return state.isVisible();
            }
        }

        return true;
    }

    /**
     * Replaces catVisibilities with the categories available for the type, then hides those named
     * in the stored comma-separated list. It uses the same key selection and matching rules as
     * showCategorySelectionStage.
     */
    protected void updateCategoryVisibility(int controlType) {
        catVisibilities.clear();
        catVisibilities = ActionManager.getCategoriesAvailableForControlType(controlType);

        String storedCatSettings = "";

        switch (controlType) {
            case TYPE_TOUCHBUTTON:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_SLIDER:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_KNOB:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_SWIPEPAD:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_XYPAD:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
            case TYPE_BROWSER:
                storedCatSettings = Pref.get().getCategoryVisibilitiesSliders();
                break;
            default:
                storedCatSettings = Pref.get().getCategoryVisibilities();
                break;
        }



        if (storedCatSettings.isEmpty() == false) {
            String[] ids = storedCatSettings.split(",");
            for (String id: ids) {
                for (CategoryVisibilityState state : catVisibilities) {
                    if (id.equalsIgnoreCase(state.getName())) {
                        state.setVisible(false);
                    }
                }
            }
        }
    }


    /** updates tooltip and icon of the widen button to match the current left section width */
    protected void setCorrectVisualsAreaWidenControl() {

        String imgName = "";

        // Wide state shows a left arrow with the collapse tooltip. Any other width shows a right
        // arrow with the expand tooltip.
        if (currentLeftSectionWidth == WIDENED_LEFT_SECTION_WIDTH) {
            btnWidenLeftArea.setTooltip(new Tooltip(Messages.getString("Tooltip.collapse_category_area")));
            imgName = "icon_left_arrow_in_circle.png";
        } else {
            btnWidenLeftArea.setTooltip(new Tooltip(Messages.getString("Tooltip.expand_category_area")));
            imgName = "icon_right_arrow_in_circle.png";
        }

        btnWidenLeftArea.setStyle("-fx-pref-height: 30px; -fx-border: none;-fx-border-width: 0;-fx-pref-width: 24px;-fx-background-color: transparent;-fx-background-size: 18px 18px;-fx-background-repeat: no-repeat;-fx-background-position: center;-fx-background-image: url('resources/" + imgName + "');");
    }

    /**
     * Switches between the two widths and saves the choice before refreshing the button and the
     * parent stage. Any width other than the default goes back to the default.
     */
    protected void toggleWidthLeftSection() {
        if (currentLeftSectionWidth == DEFAULT_LEFT_SECTION_WIDTH) {
            currentLeftSectionWidth = WIDENED_LEFT_SECTION_WIDTH;
        } else {
            currentLeftSectionWidth = DEFAULT_LEFT_SECTION_WIDTH;

        }
        Pref.get().setTouchButtonEditScreenLeftSectionWidth(currentLeftSectionWidth);
        setCorrectVisualsAreaWidenControl();
        ((TouchButtonStage)parentStage).updateVisualsV2();
    }


    /**
     * Rebuilds the whole action tree for a context and search text. Category nodes are added in a
     * fixed order, filtered by the hidden-category prefs and by which categories ActionManager
     * reports as having matches. SDK categories follow, then the actions are attached as leaves
     * under their category.
     */
    protected void updateFilteredActionList(String searchKey, int context) {

        currentTab = context;
        // The old root's children are cleared before a new root replaces it.
        if (rootNode != null) {
            rootNode.getChildren().clear();
        }
        // Placeholder root; setShowRoot(false) below keeps it out of view.
        rootNode = new TreeItem<ActionInfo>(new ActionInfo("", -1, ""));



        // isSearching checks the trimmed text, but overrideAllExpanded further down checks the
        // untrimmed length. A search of " " therefore expands every category while still passing
        // isSearching = false to the SDK.
        boolean isSearching = searchKey.trim().length() > 0;
        searchKey = searchKey.toLowerCase();



        // ActionManager does the filtering. It returns the category ids that have matches and the
        // matching actions.
        CategoryActionListData listData = ActionManager.getFilteredCategoryActionsList(context, searchKey);

        ArrayList<Integer> categoriesToShow = listData.getCategoriesToShow();
        ArrayList<ActionInfo> actions = listData.getActions();


        // update visibility
        updateCategoryVisibility(context);


        // build tree

        // favorites to position 0
        if (shouldShowCategory(Messages.getString("ActionCat.favorites"))) {
            // A category node is added only if the user has not hidden it and ActionManager listed
            // it. Favorites come first because nodes keep the order in which they are added here.
            if (categoriesToShow.contains(ActionManager.CAT_FAVORITES)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.favorites"), ActionManager.CAT_FAVORITES, iconFavorite)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.run"))) {
            if (categoriesToShow.contains(ActionManager.CAT_RUN)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.run"), ActionManager.CAT_RUN, iconRun)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.nav"))) {
            if (categoriesToShow.contains(ActionManager.CAT_NAV)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.nav"), ActionManager.CAT_NAV, iconNav)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.input"))) {
            if (categoriesToShow.contains(ActionManager.CAT_INPUT)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.input"), ActionManager.CAT_INPUT, iconInput)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.utility"))) {
            if (categoriesToShow.contains(ActionManager.CAT_UTILITY)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.utility"), ActionManager.CAT_UTILITY, iconUtility)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.logic"))) {
            if (categoriesToShow.contains(ActionManager.CAT_LOGIC)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.logic"), ActionManager.CAT_LOGIC, iconLogic)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.states"))) {
            if (categoriesToShow.contains(ActionManager.CAT_STATES)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.states"), ActionManager.CAT_STATES, iconStates)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.file"))) {
            if (categoriesToShow.contains(ActionManager.CAT_FILE)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.file"), ActionManager.CAT_FILE, iconFile)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.http"))) {
            if (categoriesToShow.contains(ActionManager.CAT_HTTP)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.http"), ActionManager.CAT_HTTP, iconHttp)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.visuals"))) {
            if (categoriesToShow.contains(ActionManager.CAT_VISUALS)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.visuals"), ActionManager.CAT_VISUALS, iconVisuals)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.media"))) {
            if (categoriesToShow.contains(ActionManager.CAT_MEDIA)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.media"), ActionManager.CAT_MEDIA, iconMedia)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.obs"))) {
            if (categoriesToShow.contains(ActionManager.CAT_OBS)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.obs"), ActionManager.CAT_OBS, iconObs)));
            }
        }

        // XSplit is offered only on Windows, whatever the prefs say.
        if (OSUtils.isWindowsOs() && shouldShowCategory(Messages.getString("ActionCat.xsplit"))) {
            if (categoriesToShow.contains(ActionManager.CAT_XSPLIT)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.xsplit"), ActionManager.CAT_XSPLIT, iconxsplit)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.slobs"))) {
            if (categoriesToShow.contains(ActionManager.CAT_SLOBS)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.slobs"), ActionManager.CAT_SLOBS, iconSlobs)));
            }
        }

        // StreamElements is also limited to Windows.
        if (OSUtils.isWindowsOs() && shouldShowCategory(Messages.getString("ActionCat.streamelements"))) {
            if (categoriesToShow.contains(ActionManager.CAT_STREAMELEMENTS)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.streamelements"), ActionManager.CAT_STREAMELEMENTS, iconStreamElements)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.twitter"))) {
            if (categoriesToShow.contains(ActionManager.CAT_TWITTER)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.twitter"), ActionManager.CAT_TWITTER, iconTwitter)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.twitch"))) {
            if (categoriesToShow.contains(ActionManager.CAT_TWITCH)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.twitch"), ActionManager.CAT_TWITCH, iconTwitch)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.photoshop"))) {
            if (categoriesToShow.contains(ActionManager.CAT_PHOTOSHOP)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.photoshop"), ActionManager.CAT_PHOTOSHOP, iconPhotoshop)));
            }
        }

        if (shouldShowCategory(Messages.getString("ActionCat.philips_hue"))) {
            if (categoriesToShow.contains(ActionManager.CAT_HUE)) {
                rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo(Messages.getString("ActionCat.philips_hue"), ActionManager.CAT_HUE, iconHue)));
            }
        }

        // The SDK appends its own categories to the same root after the built-in ones, so they
        // fall under the expansion and leaf loops below.
        Sdk.get().loadCategories(parentStage, rootNode, isSearching, context);


        // While searching or in the browser context, every category is expanded. Otherwise each
        // node uses the expansion state stored for this context and category name.
        boolean overrideAllExpanded = searchKey.length() > 0 || context == TYPE_BROWSER;
        for (TreeItem<ActionInfo> item : rootNode.getChildren()) {
            item.setExpanded(overrideAllExpanded || Pref.get().isExpandedCategory(context, item.getValue().getName()));
        }
        // The hidden root must be expanded, or the category nodes would not show.
        rootNode.setExpanded(true);


        // add actions to leafs
        for (ActionInfo action : actions) {
            // Each action goes under the first category node with the same cat id. If its category
            // was hidden or skipped, no node matches and the action is dropped from the tree.
            final TreeItem<ActionInfo> actionItem = new TreeItem<>(action);

            for (TreeItem<ActionInfo> categoryNode : rootNode.getChildren()) {
                // The isCatNode check keeps a non-category child at the root level from taking
                // leaves.
                if (categoryNode.getValue().getCat() == action.getCat() && categoryNode.getValue().isCatNode()) {
                    categoryNode.getChildren().add(actionItem);
                    break;
                }
            }

        }

        // The tree view is created once and its root swapped on later calls, so the node already
        // placed in leftSection stays valid.
        if (treeView == null) {
            treeView = new TreeView<>(rootNode);
            treeView.getStyleClass().add("ActionCategoryList");
            treeView.setStyle(AppThemeManager.get().getCurrentColorScheme());
            VBox.setMargin(treeView, new Insets(0, 0, 16, 0));
        } else {
            treeView.setRoot(rootNode);
        }

        treeView.setShowRoot(false);
        treeView.setPrefHeight(5000);

        // The cell factory is installed again on every rebuild so the cells capture the current
        // context.
        treeView.setCellFactory(new Callback<TreeView<ActionInfo>, TreeCell<ActionInfo>>() {
            @Override
            public TreeCell<ActionInfo> call(TreeView<ActionInfo> param) {
                return new TreeCell<ActionInfo>() {
                    @Override
                    public void updateItem(ActionInfo item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused, so an empty cell must clear both its text and graphic
                        // or it would show stale content.
                        if (empty) {
                            setText("");
                            setGraphic(null);
                        } else {

                            // Category nodes show their icon and name. Leaves show a badge:
                            // "Connect" in the browser context, otherwise "Event" or "Action"
                            // depending on isEvent.
                            if (item.isCatNode()) {

                                setGraphic(item.getCatIcon());
                                setText(item.getName());
                            } else {
                                if (context == BaseControl.TYPE_BROWSER) {
                                    Label lbl = new Label("Connect");
                                    lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #ab312e;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 50;-fx-margin: 10 10 10 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
                                    setGraphic(lbl);
                                } else if (item.isEvent()) {
                                    Label lbl = new Label("Event");
                                    lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #7cab2e;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 40;-fx-margin: 10 10 10 10;-fx-alignment: center;-fx-padding: 0 5 0 5;");
                                    setGraphic(lbl);
                                } else {

                                    Label lbl = new Label("Action");
                                    lbl.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2278d5;-fx-background-radius: 7;-fx-font-size: 10;-fx-pref-width: 40;-fx-margin: 0 10 0 0;-fx-alignment: center;-fx-padding: 0 5 0 5;");
                                    setGraphic(lbl);
                                }
                                setText(item.getName());
                            }


                        }
                    }
                };
            }
        });

        // Handles single clicks only. Clicks that land within 400 ms of a TouchButtonStage opening
        // are ignored, as are clicks outside a labelled cell. A right-click on a leaf opens the
        // favorites menu, and a category click toggles its expansion.
        treeView.setOnMouseClicked(new javafx.event.EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 1) {

                    if (parentStage instanceof TouchButtonStage) {
                        // Example: a click 300 ms after timeOpened returns here, while one 500 ms
                        // after is handled.
                        if (System.currentTimeMillis() - ((TouchButtonStage) parentStage).timeOpened < 400) {
                            return;
                        }
                    }

                    Node node = mouseEvent.getPickResult().getIntersectedNode();
                    // Accept clicks only on node cells, and not on empty spaces of the TreeView
                    if (node instanceof Text || (node instanceof TreeCell && ((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty())) {
                        TreeItem<ActionInfo> item = treeView.getSelectionModel().getSelectedItem();
                        if (item != null) {
                            if (item.getValue().isCatNode() == false) {

                                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                                    showFavoritesMenu(item.getValue());
                                } else {
                                    onSelectedActionInfo(item.getValue());
                                }
                            } else {
                                item.setExpanded(!item.isExpanded());
                            }
                            // Clearing the selection means a later click on empty space finds no
                            // selected item and does nothing.
                            treeView.getSelectionModel().clearSelection();
                        }
                    }

                    ((TouchButtonStage)parentStage).saveActionsState();
                }
            }
        });


        // When nothing matches, a placeholder row is appended after any category nodes.
        if (actions.size() == 0) {
            rootNode.getChildren().add(new TreeItem<ActionInfo>(new ActionInfo("No actions found...", 1, iconSearch)));
        }

        // sort events after normal actions
        for (TreeItem<ActionInfo> item : rootNode.getChildren()) {
            item.getChildren().sort(new Comparator<TreeItem<ActionInfo>>() {
                @Override
                public int compare(TreeItem<ActionInfo> n1, TreeItem<ActionInfo> n2) {
                    if (n1.getValue().isEvent() == n2.getValue().isEvent()) {
                        return 0;
                    }
                    if (n1.getValue().isEvent()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
        }
    }


    /**
     * Offers remove if the action name is already a favorite and add otherwise. Either choice
     * saves the list state and rebuilds the tree with an empty search, even though the search
     * field keeps its text.
     */
    protected void showFavoritesMenu(ActionInfo value) {
        final ContextMenu popup = new ContextMenu();

        if (Pref.get().isActionInFavorites(value.getName())) {
            final MenuItem itemRemoveFromFavorite = new MenuItem();
            itemRemoveFromFavorite.setText(Messages.getString("Favorites.remove_from_favorites"));
            itemRemoveFromFavorite.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Pref.get().removeActionToFavorite(value.getName());
                    saveCategoryListState();
                    updateFilteredActionList("", currentTab);
                }
            });
            popup.getItems().add(itemRemoveFromFavorite);
        } else {

            final MenuItem itemAddToFavorite = new MenuItem();
            itemAddToFavorite.setText(Messages.getString("Favorites.add_to_favorites"));
            itemAddToFavorite.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Pref.get().addActionToFavorite(value.getName());
                    saveCategoryListState();
                    updateFilteredActionList("", currentTab);
                }
            });
            popup.getItems().add(itemAddToFavorite);
        }


        popup.show(parentStage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
    }

    /**
     * Stores the object being edited, its real size and its spans as the starting values, then
     * calls updateVisuals so the subclass can redraw.
     */
    public void setTouchObject(int x, int y, TouchObject touchObject, double realButtonWidth, double realButtonHeight) {
        this.currentTemporaryTouchObject = touchObject;
        this.currentRealButtonWidth = realButtonWidth;
        this.currentRealButtonHeight = realButtonHeight;

        startSpanX = currentTemporaryTouchObject.getSpanColumns();
        startSpanY = currentTemporaryTouchObject.getSpanRows();

        updateVisuals();
    }



    /**
     * Returns true only when a file was chosen, after remembering its folder and importing it. The
     * chooser starts in the last folder only if that folder still exists.
     */
    protected boolean actionAddIconFile() {
        String lastPath = Pref.get().getLastPathIcon();

        final javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle(Messages.getString("TouchObjectFrame.open_file_image_title"));
        fileChooser.getExtensionFilters().addAll(
                new javafx.stage.FileChooser.ExtensionFilter(Messages.getString("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif")
        );

        File lastFolder = new File(lastPath);
        if (lastFolder.exists()) {
            fileChooser.setInitialDirectory(lastFolder);
        }

        final File chosenFile = fileChooser.showOpenDialog(parentStage);
        if ( chosenFile != null) {


            Pref.get().setLastPathIcon(chosenFile.getParent());

            setNewImage(chosenFile.getAbsolutePath());

            return true;
        }

        return false;

    }

    /**
     * Copies the image into the icons dir under a name made from the current time in milliseconds
     * plus an extension, then stores that name on the touch object. The extension is chosen by
     * substring: ".gif" wins over ".jpg", and anything else becomes ".png", so "a.gif.png" is
     * handled as a GIF.
     */
    protected void setNewImage(String filepath) {
        currentIconPath = filepath;
        String fromFile = currentIconPath;

        boolean resizeIcon = true;

        String extension = ".png";

        if (fromFile.toLowerCase().contains(".jpg")) {
            extension = ".jpg";
        }
        if (fromFile.toLowerCase().contains(".gif")) {
            extension = ".gif";
            resizeIcon = false;
        }

        String filename = new Date().getTime() + extension;

        String destinationPath = Api.getIconsDir() + File.separator + filename;
        try {
            if (resizeIcon) {
                // Non-GIF images are scaled by Thumbnailator to fit 128x128, keeping their aspect
                // ratio, and written as ARGB.
                Thumbnails.of(fromFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);
            } else {
                // GIFs are copied unchanged so their frames are kept.
                Files.copy(new File(fromFile), new File(destinationPath));
            }
            // Only the file name is stored on the touch object, not the full destination path.
            currentTemporaryTouchObject.setImage(filename);
        } catch (IOException error) {
            // When the copy fails, the touch object keeps its image and currentIconPath becomes "".
            destinationPath = "";
            Logger.get().logError("Icon", "Could not copy the icon " + fromFile + ": " + error.getMessage());
        }
        currentIconPath = destinationPath;


        // GIF imports warn when the source is larger than 1048576 bytes (1024 * 1024) and also
        // show the pro upgrade warning.
        if (resizeIcon == false) {
            // warn when the gif file is larger than 1 MB
            if (new File(fromFile).length() > 1048576) {
                MessageUtil.showInfoMessage(Messages.getString("Message_image_too_large_be_aware"));
            }

            UpgradePopup.showWarning(2, ProUpgradeModel.getProUpgradeWarningInfo(), false, false);

        }
    }

    /**
     * Opens the icon pack picker using the screen-aware show.
     */
    protected void actionOpenIconPackFile() {
        SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(parentStage);
        stage.showScreenAware();
    }





    /**
     * A null file is ignored. Any other file is imported through setNewImage like a file from the
     * chooser.
     */
    public void setIconFile(File newIconFile) {
        if (newIconFile != null) {
            setNewImage(newIconFile.getAbsolutePath());
        }
    }

}
