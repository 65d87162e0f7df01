/*
 * Builds an undecorated JavaFX dialog that configures an action changing a button's look: title
 * text, text color, size and alignment, background gradient colors and direction, transparency,
 * rounded corners, icon and icon sizing. Each property row pairs a checkbox saying whether the
 * action should touch that property with the control holding the new value. Clicks on the
 * alignment and direction buttons, and icon picks, update fields that the OK handler built in the
 * constructor reads all at once. Without setData, OK builds a new ChangeButtonVisualsAction and
 * passes it to the parent stage's addAction; after setData, OK writes the values into the loaded
 * action, marks it dirty and asks the parent to reload. setData has to run after the constructor,
 * because every control it fills is created there.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.dynamictext.DynamicTextCollection;
import app.core.dynamicvar.DynamicVar;
import app.core.themes.AppThemeManager;
import app.core.utilities.Pref;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.SelectIconFromIconPackStage;
import app.frames.TouchButtonStage;
import app.upgrades.UpgradePopup;
import app.upgrades.model.IconEditorGraphicsUpgradeModel;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.upgrades.stages.IconEditStage;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.OSUtils;

import com.google.common.io.Files;

import java.awt.MouseInfo;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.coobird.thumbnailator.Thumbnails;

/**
 * Every control field is assigned during construction, through getLeftControls and its row
 * helpers. setData and the OK handler both read those fields, so neither can work before the
 * constructor has finished.
 */
public class AddChangeButtonVisualsStage extends Stage {

	/**
	 * Anonymous handler classes need this field because inside them `this` names the handler.
	 * Through it they can move, hide or own the stage and place menus relative to it.
	 */
	private AddChangeButtonVisualsStage thisStage = this;

	/**
	 * Decides where the OK result goes. Only a TouchButtonStage or FlowEditorStage parent receives
	 * addAction or reloadActionsAndEvents. With any other parent the handler still hides the
	 * dialog but hands the action to no one.
	 */
	private Stage parent;

	/**
	 * Multi-line title text with three preferred rows. Its whole content is saved as the new
	 * title, including any dynamic-variable codes appended by the "+" button.
	 */
	private TextArea titleChangeTextfield;
	/**
	 * Displays the absolute path of a picked file, or the stored name after setData. The action's
	 * file name is taken from imageFilename, not from this field's text.
	 */
	private TextField iconChangeTextfield;

	/**
	 * Start and end colors of the background gradient. Both are saved as packed ARGB ints from
	 * getRGB, and the Sync button copies the start color into the end picker.
	 */
	private ColorPicker colorPickerBackground;
	private ColorPicker colorPickerBackgroundGradient;
	/**
	 * Text color picker, saved the same way as the background colors and offering the same
	 * right-click copy and paste menu.
	 */
	private ColorPicker colorPickerText;

	/**
	 * The chk boxes decide, one property each, whether the action should change that property.
	 * They are saved as the setChange... flags, separately from the values beside them.
	 */
	private CheckBox chkTitle;
	private CheckBox chkBgColor;
	private CheckBox chkIcon;
	private CheckBox chkChangeTransparentBg;
	private CheckBox chkChangeRoundedCorners;
	private CheckBox chkChangeFullSizeIcons;
	private CheckBox chkChangeTextColor;
	private CheckBox chkChangeTextAlignemtVert;
	private CheckBox chkChangeTextAlignemtHor;

	/**
	 * These three hold the values themselves: transparent background, rounded corners and
	 * full-size icon. Each sits in a row next to its chkChange... flag, and both the flag and the
	 * value are saved on OK.
	 */
	private CheckBox cbBackgroundTransparent;
	private CheckBox cbRoundedCorners;
	private CheckBox cbIconStretched;

	private CheckBox chkChangeTextSize;

	private CheckBox chkChangeBackgroundDirection;

	/**
	 * Bare file name inside the icons directory, as returned by addImage or loaded from the edited
	 * action. It is null until an image is picked, setImage is called or setData runs. The Edit
	 * icon button only reacts when this name contains ".png" or ".jpg".
	 */
	private String imageFilename;

	/**
	 * Selection is shown purely through style classes. Each button has a plain class and a
	 * matching "...Selected" class, and the click handlers and setData swap these across all three
	 * buttons of a group.
	 */
	private Button btnTextAlignTop;
	private Button btnTextAlignMiddle;
	private Button btnTextAlignBottom;
	private Button btnTextAlignLeft;
	private Button btnTextAlignCenter;
	private Button btnTextAlignRight;

	/**
	 * Background direction buttons use the same class-swapping scheme and set backgroundDirection
	 * to 1, 2 or 3.
	 */
	private Button btnBgDirectionVertical;
	private Button btnBgDirectionHorizontal;
	private Button btnBgDirectionDiagonal;

	/**
	 * Opens the dynamic-variable menu whose choice is appended to the title text.
	 */
	private Button btnAddTag;

	/**
	 * Holds "Auto" plus the sizes 6 to 100 as strings. The OK handler turns "Auto" into -1 and
	 * parses any other entry as an int.
	 */
	private ComboBox<String> comboTextSize;

	/**
	 * Horizontal alignment code: 4 left, 5 center, 6 right. It stays 0 until a button is clicked
	 * or setData loads a value, and is saved as it stands.
	 */
	private int textAlignHorizontal;
	/**
	 * Vertical alignment code: 1 top, 2 middle, 3 bottom. It starts at 0 in the same way as the
	 * horizontal code.
	 */
	private int textAlignVertical;
	/**
	 * Direction code: 1 vertical, 2 horizontal, 3 diagonal, as set by the three direction buttons
	 * or loaded by setData.
	 */
	private int backgroundDirection = 1;

	/**
	 * Only setData turns this on. It selects the OK branch that edits editAction in place instead
	 * of creating a new action.
	 */
	private boolean isEditing = false;

	/**
	 * The action loaded by setData. It is cast to ChangeButtonVisualsAction everywhere it is used,
	 * so passing any other BaseAction type fails with ClassCastException inside setData.
	 */
	private BaseAction editAction = null;

	// State for image adjustments
	private java.awt.Color iconPreviewBackgroundColor = null;
	/**
	 * One list object lasts for the stage's whole life. setData and setImageAdjustmentInfo clear
	 * and refill it rather than replace it, and this same object goes to IconEditStage and to the
	 * action on OK.
	 */
	private ArrayList<ImageAdjustmentModel> iconAdjustments = new ArrayList<ImageAdjustmentModel>();

	private final int WINDOW_WIDTH = 800;
	private final int WINDOW_HEIGHT = 740;

	private final int BASE_MARGIN = 20;

	private final int CB_HEIGHT = 24;
	/**
	 * Fixed width shared by every chk checkbox. It makes the value control beside each one start
	 * at the same x position in every row; CB_HEIGHT likewise fixes their height and that of the
	 * three value checkboxes.
	 */
	private final int CB_WIDTH = 290;

	// Mouse offset used while dragging the stage
	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Lets the given pane drag the undecorated stage. A press records the pointer position inside
	 * the scene, and each drag event places the stage so that this point stays under the pointer.
	 * Example: pressing at scene (50, 10) and dragging to screen (600, 300) moves the stage to
	 * (550, 290). Each new press replaces the stored offsets.
	 */
	public void setDraggable(final BorderPane root) {
		root.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				xOffset = event.getSceneX();
				yOffset = event.getSceneY();
			}
		});

		root.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				thisStage.setX(event.getScreenX() - xOffset);
				thisStage.setY(event.getScreenY() - yOffset);
			}
		});
	}

	/**
	 * Assembles the window from the title bar on top, the property rows on the left, empty centre
	 * and right boxes, and bottom controls whose OK handler turns the current control state into
	 * an action.
	 */
	public AddChangeButtonVisualsStage(Stage parent, Object[] args) {
		this.parent = parent;

		// Without a system frame there is no native title bar to move the window with, so the
		// custom title bar is made draggable below.
		initStyle(StageStyle.UNDECORATED);

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		stageContainer.getStylesheets().add("frames.css");
		stageContainer.getStyleClass().add("baseStage");

		BorderPane root = new BorderPane();

		// The handler passed here runs on OK. It reads every control at click time, so it sees the
		// user's latest changes.
		root.setBottom(JavaFXUtils.addActionBottomControls(this,
				event -> {

					String titleValue = titleChangeTextfield.getText();
					String iconValue = iconChangeTextfield.getText();
					// getRGB packs alpha, red, green and blue into one int, and setData reverses
					// this with new java.awt.Color(value, true) so alpha survives the round trip.
					// Example: opaque pure red is stored as 0xFFFF0000, which is -65536 as an int.
					int startColor = ColorUtil
							.convertFromJavaFXColor(colorPickerBackground.getValue()).getRGB();
					int endColor = ColorUtil
							.convertFromJavaFXColor(colorPickerBackgroundGradient.getValue()).getRGB();
					int textColor = ColorUtil
							.convertFromJavaFXColor(colorPickerText.getValue()).getRGB();

					String textSizeString = comboTextSize.getValue();
					// -1 stands for automatic text size. It is kept when the combo value is null,
					// blank or "auto" in any letter case; otherwise the chosen string is parsed,
					// so "24" gives 24. setData maps -1 back to "Auto".
					int textSize = -1;
					if ( !(textSizeString == null || textSizeString.trim().isEmpty() || textSizeString.equalsIgnoreCase("auto"))) {
						textSize  = Integer.parseInt(comboTextSize.getValue());
					}

					// Editing existing, copy values back into the action

					if ( isEditing ) {
						( (ChangeButtonVisualsAction) editAction ).setChangeTitle(chkTitle.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeIcon(chkIcon.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeBackgroundColors(chkBgColor.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeTextColor(chkChangeTextColor.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeAlignHor(chkChangeTextAlignemtHor.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeAlignVert(chkChangeTextAlignemtVert.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeIsRounded(chkChangeRoundedCorners.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeIsFullIcon(chkChangeFullSizeIcons.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeIsTransparent(chkChangeTransparentBg.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeTextSize(chkChangeTextSize.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setChangeBackgroundDirection(chkChangeBackgroundDirection.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setStartColor(startColor);
						( (ChangeButtonVisualsAction) editAction ).setEndColor(endColor);
						( (ChangeButtonVisualsAction) editAction ).setNewTitle(titleValue);
						( (ChangeButtonVisualsAction) editAction ).setFilename(imageFilename);
						( (ChangeButtonVisualsAction) editAction ).setTextAlignmentHorizontal(textAlignHorizontal);
						( (ChangeButtonVisualsAction) editAction ).setTextAlignmentVertical(textAlignVertical);
						( (ChangeButtonVisualsAction) editAction ).setBackgroundTransparent(cbBackgroundTransparent.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setFullsizeIcon(cbIconStretched.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setRoundedCorners(cbRoundedCorners.isSelected());
						( (ChangeButtonVisualsAction) editAction ).setTextColor(textColor);
						( (ChangeButtonVisualsAction) editAction ).setTextSize(textSize);
						( (ChangeButtonVisualsAction) editAction ).setBackgroundDirection(backgroundDirection);
						( (ChangeButtonVisualsAction) editAction ).setIconAdjustments(iconAdjustments);
						( (ChangeButtonVisualsAction) editAction ).setIsDirty();

						// Reload

						if ( parent instanceof TouchButtonStage )
							( (TouchButtonStage) parent ).reloadActionsAndEvents();
						else if ( parent instanceof FlowEditorStage )
							( (FlowEditorStage) parent ).reloadActionsAndEvents();
					}

					// New action
					else {

						// The new action receives the same flags and values as the edit branch
						// sets. No setIsDirty call or reload is made here; the action goes to the
						// parent's addAction instead.
						ChangeButtonVisualsAction action = new ChangeButtonVisualsAction();
						action.setChangeTitle(chkTitle.isSelected());
						action.setChangeIcon(chkIcon.isSelected());
						action.setChangeBackgroundColors(chkBgColor.isSelected());
						action.setChangeTextColor(chkChangeTextColor.isSelected());
						action.setChangeAlignHor(chkChangeTextAlignemtHor.isSelected());
						action.setChangeAlignVert(chkChangeTextAlignemtVert.isSelected());
						action.setChangeIsRounded(chkChangeRoundedCorners.isSelected());
						action.setChangeIsFullIcon(chkChangeFullSizeIcons.isSelected());
						action.setChangeIsTransparent(chkChangeTransparentBg.isSelected());
						action.setChangeTextSize(chkChangeTextSize.isSelected());
						action.setChangeBackgroundDirection(chkChangeBackgroundDirection.isSelected());
						action.setStartColor(startColor);
						action.setEndColor(endColor);
						action.setNewTitle(titleValue);
						action.setFilename(imageFilename);
						action.setTextAlignmentHorizontal(textAlignHorizontal);
						action.setTextAlignmentVertical(textAlignVertical);
						action.setBackgroundTransparent(cbBackgroundTransparent.isSelected());
						action.setFullsizeIcon(cbIconStretched.isSelected());
						action.setRoundedCorners(cbRoundedCorners.isSelected());
						action.setTextColor(textColor);
						action.setTextSize(textSize);
						action.setBackgroundDirection(backgroundDirection);
						// The list passed is this stage's own iconAdjustments object. Whether the
						// action keeps or copies it is up to setIconAdjustments.
						action.setIconAdjustments(iconAdjustments);

						// Only these two parent types receive the new action.
						if ( parent instanceof TouchButtonStage )
							( (TouchButtonStage) parent ).addAction(action);
						else if ( parent instanceof FlowEditorStage )
							( (FlowEditorStage) parent ).addAction(action);

					}

					// Runs after both branches, so the dialog hides whether it added a new action
					// or edited an existing one.
					thisStage.hide();
				}
		));

		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages
				.getString("AddChangeButtonVisualsAction.Title"));

		// Only the title bar gets the drag handlers, so presses elsewhere in the window do not
		// move it.
		setDraggable(titleBar);
		root.setTop(titleBar);

		root.setLeft(getLeftControls());
		// All property controls live in the left region; the centre and right regions receive
		// empty boxes.
		root.setCenter(getMiddelControls());
		root.setRight(getRightControls());

		stageContainer.getChildren().add(root);
		Scene scene = new Scene(stageContainer, WINDOW_WIDTH,
				WINDOW_HEIGHT);

		scene.setFill(javafx.scene.paint.Color.valueOf("#1e1e1e"));
		setScene(scene);

		// Escape hides the dialog without running the OK handler, so no action is added or
		// changed. Every key press that reaches this scene handler is consumed, whether it is
		// Escape or not.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if ( event.getCode() == KeyCode.ESCAPE )
					thisStage.hide();

				event.consume();
			}

		});
	}

	// --------------------------------------------------------------
	// -------------- Controls & interactions -----------------------
	// --------------------------------------------------------------

	private BorderPane getLeftControls() {

		BorderPane box = new BorderPane();
		BorderPane.setMargin(box, new Insets(BASE_MARGIN, BASE_MARGIN, BASE_MARGIN,
				BASE_MARGIN));

		// ----- Text color picker -----

		colorPickerText = new ColorPicker();
		colorPickerText.setLayoutX(130);
		if ( OSUtils.isMacOs() )
			colorPickerText.setLayoutX(144);

		// Press and release are consumed so they stop bubbling to the containers that hold the
		// picker.
		colorPickerText.setOnMousePressed(event -> event.consume());
		colorPickerText.setOnMouseReleased(event -> event.consume());

		// Right clicks build a new menu on every click. It holds a Copy item followed by one paste
		// item for each recently copied color.
		colorPickerText.setOnMouseClicked(event -> {
			if ( event.getButton() == MouseButton.SECONDARY ) {
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(menuItemEvent -> {
					// Copy hands the picker's current color to ColorUtil. All three pickers build
					// their paste items from ColorUtil.getLast10CopiedColors, so any of them can
					// paste it later.
					ColorUtil.storeColor(colorPickerText.getValue());
				});

				menu.getItems().add(menuCopy);

				final int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				// With no copied colors, the menu holds only Copy and no separator.
				if ( copiedColorSize > 0 ) {
					menu.getItems().add(new SeparatorMenuItem());

					for ( final javafx.scene.paint.Color c : ColorUtil
							.getLast10CopiedColors() ) {
						// The same hex string serves as the item label suffix and as the CSS
						// background of the 16 by 16 swatch.
						String hex = ColorUtil.colorWithAlphaToRgbaHex(c);

						MenuItem menuColor = new MenuItem();
						menuColor.setText(Messages
								.getString(
										"General" +
												".paste") + " " + hex);

						HBox colorIcon = new HBox();
						JavaFXUtils.setControlSize(colorIcon, 16, 16);
						colorIcon
								.setStyle("-fx-background-color: " + hex);
						menuColor.setGraphic(colorIcon);

						// Each item captures its own c, so choosing it pastes exactly that color
						// into the text picker.
						menuColor.setOnAction(menuItemEvent -> {
							colorPickerText.setValue(c);
						});

						// Inserting at index 1 puts each color directly under Copy, so colors
						// appear in reverse list order and the separator ends up last. With colors
						// A then B the items go [Copy, Sep], then [Copy, A, Sep], then [Copy, B,
						// A, Sep].
						menu.getItems().add(1, menuColor);
					}
				}

				// The position comes from the AWT pointer location in screen coordinates rather
				// than from the JavaFX event.
				menu.show(thisStage,
						MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);
				// Only right clicks are consumed here; other clicks are left unconsumed.
				event.consume();
			}
		});

		// The three value checkboxes are created before the rows, so the row code further down can
		// place each one next to its chkChange... flag.
		cbBackgroundTransparent = new CheckBox(Messages.getString(
				"TouchObjectFrame" + ".Checkbox_label_transparent_background"));
		JavaFXUtils.setNodeExactHeight(cbBackgroundTransparent, CB_HEIGHT);

		cbRoundedCorners = new CheckBox(Messages.getString(
				"TouchObjectFrame" + ".Checkbox_label_rounded_corner"));
		JavaFXUtils.setNodeExactHeight(cbRoundedCorners, CB_HEIGHT);

		cbIconStretched = new CheckBox(Messages.getString(
				"TouchObjectFrame" + ".Checkbox_label_icon_full_button_size"));
		JavaFXUtils.setNodeExactHeight(cbIconStretched, CB_HEIGHT);

		// ------------ On top info label ------------

		Label info = new Label(Messages
				.getString("AddChangeButtonVisualsAction.Label_Full_explanation"));
		info.getStyleClass().add("StandardLabel");
		info.setWrapText(true);
		// The explanation text wraps within 760 pixels, and its 40-pixel bottom margin separates
		// it from the first row.
		info.setMaxWidth(760);
		box.setTop(info);
		BorderPane.setMargin(info, new Insets(0, 0, 40, 0));

		// ------------ Expose all controls
		// ------------

		VBox chkContainer = new VBox(20);

		HBox boxTitle = new HBox();
		boxTitle.setAlignment(Pos.TOP_LEFT);
		chkTitle = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction.Label_title_change"));
		chkTitle.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkTitle, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkTitle, CB_HEIGHT);

		// getTitleEditOptions assigns titleChangeTextfield and btnAddTag as a side effect. Each
		// row helper assigns fields the OK handler and setData read, so each must run once during
		// construction.
		boxTitle.getChildren().addAll(chkTitle, getTitleEditOptions());

		HBox boxBgColor = new HBox();
		boxBgColor.setAlignment(Pos.TOP_LEFT);
		chkBgColor = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction.Label_bgcolor_change"));
		chkBgColor.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkBgColor, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkBgColor, CB_HEIGHT);

		boxBgColor.getChildren().addAll(chkBgColor, getBackgroundColors());

		HBox boxBgDirection = new HBox();
		boxBgDirection.setAlignment(Pos.TOP_LEFT);
		chkChangeBackgroundDirection = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction.Label_bgdirection_change"));
		chkChangeBackgroundDirection.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeBackgroundDirection, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeBackgroundDirection, CB_HEIGHT);

		boxBgDirection.getChildren().addAll(chkChangeBackgroundDirection, getBackgroundDirection());


		HBox boxIcon = new HBox();
		boxIcon.setAlignment(Pos.TOP_LEFT);
		chkIcon = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction.Label_icon_change"));
		chkIcon.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkIcon, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkIcon, CB_HEIGHT);

		boxIcon.getChildren().addAll(chkIcon, getIconChange());

		HBox boxTrans = new HBox();
		boxTrans.setAlignment(Pos.TOP_LEFT);
		chkChangeTransparentBg = new CheckBox(Messages.getString(
				"AddChangeButtonVisualsAction" + ".Label_transparent_background"));
		chkChangeTransparentBg.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeTransparentBg, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeTransparentBg, CB_HEIGHT);

		boxTrans.getChildren().addAll(chkChangeTransparentBg, cbBackgroundTransparent);

		HBox boxRC = new HBox();
		boxRC.setAlignment(Pos.TOP_LEFT);
		chkChangeRoundedCorners = new CheckBox(Messages.getString(
				"AddChangeButtonVisualsAction" + ".Label_rounded_corners"));
		chkChangeRoundedCorners.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeRoundedCorners, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeRoundedCorners, CB_HEIGHT);

		boxRC.getChildren().addAll(chkChangeRoundedCorners, cbRoundedCorners);

		HBox boxFullSizeIcons = new HBox();
		boxFullSizeIcons.setAlignment(Pos.TOP_LEFT);
		chkChangeFullSizeIcons = new CheckBox(Messages.getString(
				"AddChangeButtonVisualsAction" + ".Label_full_size_icons"));
		chkChangeFullSizeIcons.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeFullSizeIcons, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeFullSizeIcons, CB_HEIGHT);

		boxFullSizeIcons.getChildren().addAll(chkChangeFullSizeIcons, cbIconStretched);

		HBox boxTextColor = new HBox();
		boxTextColor.setAlignment(Pos.TOP_LEFT);
		chkChangeTextColor = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction" + ".Label_text_color"));
		chkChangeTextColor.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeTextColor, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeTextColor, CB_HEIGHT);

		boxTextColor.getChildren().addAll(chkChangeTextColor, colorPickerText);

		HBox boxTAV = new HBox();
		boxTAV.setAlignment(Pos.TOP_LEFT);
		chkChangeTextAlignemtVert = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction" + ".Label_text_alignment_vert"));
		chkChangeTextAlignemtVert.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeTextAlignemtVert, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeTextAlignemtVert, CB_HEIGHT);

		boxTAV.getChildren().addAll(chkChangeTextAlignemtVert, getVerticalOptions());

		HBox boxTAH = new HBox();
		boxTAH.setAlignment(Pos.TOP_LEFT);
		chkChangeTextAlignemtHor = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction" + ".Label_text_alignment_hor"));
		chkChangeTextAlignemtHor.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeTextAlignemtHor, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeTextAlignemtHor, CB_HEIGHT);

		boxTAH.getChildren().addAll(chkChangeTextAlignemtHor, getHorizontalOptions());

		HBox boxTS = new HBox();
		boxTS.setAlignment(Pos.TOP_LEFT);
		chkChangeTextSize = new CheckBox(Messages
				.getString("AddChangeButtonVisualsAction" + ".Label_text_size"));
		chkChangeTextSize.getStyleClass().add("StandardLabel");
		JavaFXUtils.setNodeExactWidth(chkChangeTextSize, CB_WIDTH);
		JavaFXUtils.setNodeExactHeight(chkChangeTextSize, CB_HEIGHT);

		boxTS.getChildren().addAll(chkChangeTextSize, getTextSize());

		// Rows are displayed in this order, not in the order they are built. Reordering this list
		// moves rows on screen without changing what is saved.
		chkContainer.getChildren().addAll(boxTitle, boxTextColor, boxTAV, boxTAH, boxBgColor, boxBgDirection,
				boxTrans, boxRC, boxIcon, boxFullSizeIcons, boxTS);

		box.setLeft(chkContainer);

		return box;
	}

	/**
	 * Holds the title text area and the "+" button that inserts dynamic-variable codes into it.
	 */
	private HBox getTitleEditOptions() {
		HBox box = new HBox();

		titleChangeTextfield = new TextArea();

		titleChangeTextfield.getStyleClass().add("StandardTextfield");
		titleChangeTextfield.setMaxWidth(300);
		titleChangeTextfield.setPrefRowCount(3);

		VBox.setMargin(titleChangeTextfield, new Insets(0, 0, 0, 0));
		box.getChildren().add(titleChangeTextfield);

		btnAddTag = new Button("+");
		btnAddTag.getStyleClass().add("StandardButtonDarker");
		btnAddTag.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The chosen variable's code is appended to the end of the whole text, not at the
				// caret. Example: with the text "Level: " the code lands directly after the space.
				ContextMenu popup = DynamicTextCollection.createStateContextMenu(new DynamicVar.TagOptionListener() {

					@Override
					public void onClickedOption(DynamicVar value) {
						String currentValue = titleChangeTextfield.getText();
						titleChangeTextfield.setText(currentValue + value.getCode());
					}
				}, true);

				// The menu opens at the pointer, on the window that contains the "+" button.
				popup.show(btnAddTag.getScene().getWindow(),
						MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);
			}
		});

		box.getChildren().add(btnAddTag);

		return box;
	}

	// Text Align horizontal Getter
	private HBox getHorizontalOptions() {

		HBox textAlignContainer = new HBox(10);

		btnTextAlignLeft = new Button("");
		btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");
		btnTextAlignLeft.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// This early return stops a second click on the selected button from removing an
				// absent plain class and adding the Selected class a second time. Style class
				// lists allow duplicate entries.
				if ( textAlignHorizontal == 4 )
					return;

				// The clicked button gets its Selected class and the other two get their plain
				// class back. Removing a class that is not present leaves the list unchanged.
				btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeft");
				btnTextAlignLeft.getStyleClass().add("btnTextAlignLeftSelected");

				btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
				btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

				btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
				btnTextAlignRight.getStyleClass().add("btnTextAlignRight");

				// The stored code is read by the OK handler; the styling above only mirrors it.
				textAlignHorizontal = 4;

			}
		});
		textAlignContainer.getChildren().add(btnTextAlignLeft);

		btnTextAlignCenter = new Button("");
		btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");
		btnTextAlignCenter.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				if ( textAlignHorizontal == 5 )
					return;

				btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
				btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

				btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenter");
				btnTextAlignCenter.getStyleClass().add("btnTextAlignCenterSelected");

				btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
				btnTextAlignRight.getStyleClass().add("btnTextAlignRight");

				textAlignHorizontal = 5;

			}
		});
		textAlignContainer.getChildren().add(btnTextAlignCenter);

		btnTextAlignRight = new Button("");
		btnTextAlignRight.getStyleClass().add("btnTextAlignRight");
		btnTextAlignRight.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				if ( textAlignHorizontal == 6 )
					return;

				btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
				btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

				btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
				btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

				btnTextAlignRight.getStyleClass().remove("btnTextAlignRight");
				btnTextAlignRight.getStyleClass().add("btnTextAlignRightSelected");

				textAlignHorizontal = 6;
			}
		});
		textAlignContainer.getChildren().add(btnTextAlignRight);

		return textAlignContainer;
	}

	// Text Size Getter
	private HBox getTextSize() {

		HBox textSizeBox = new HBox();

		comboTextSize = new ComboBox<String>();
		comboTextSize.getStyleClass().add("StandardComboBox");
		comboTextSize.setPrefWidth(95);
		comboTextSize.setMaxWidth(95);
		comboTextSize.setMinWidth(95);

		comboTextSize.getItems().add("Auto");
		// The bound is exclusive, so the sizes run from 6 to 100 inclusive: 95 numbers plus "Auto"
		// make 96 entries.
		for ( int i = 6; i < 101; i ++ )
			comboTextSize.getItems().add(i + "");

		textSizeBox.getChildren().add(comboTextSize);

		return textSizeBox;
	}


	// Background Direction Getter
	private HBox getBackgroundDirection() {

		HBox bgDirectoinContainer = new HBox(10);

		btnBgDirectionVertical = new Button("");
		btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");
		btnBgDirectionVertical.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Uses the same class swapping as the alignment buttons. backgroundDirection
				// becomes 1 here, 2 for horizontal and 3 for diagonal.
				btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVertical");
				btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVerticalSelected");

				btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
				btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

				btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
				btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

				backgroundDirection = 1;

			}
		});
		bgDirectoinContainer.getChildren().add(btnBgDirectionVertical);

		btnBgDirectionHorizontal = new Button("");
		btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");
		btnBgDirectionHorizontal.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
				btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

				btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontal");
				btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontalSelected");

				btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
				btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

				backgroundDirection = 2;
			}
		});
		bgDirectoinContainer.getChildren().add(btnBgDirectionHorizontal);

		btnBgDirectionDiagonal = new Button("");
		btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");
		btnBgDirectionDiagonal.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
				btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

				btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
				btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

				btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonal");
				btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonalSelected");

				backgroundDirection = 3;
			}
		});
		bgDirectoinContainer.getChildren().add(btnBgDirectionDiagonal);

		return bgDirectoinContainer;
	}

	// Text Align Vertical Getter
	private HBox getVerticalOptions() {
		HBox textContainer = new HBox(10);

		btnTextAlignTop = new Button("");
		btnTextAlignTop.getStyleClass().add("btnTextAlignTop");
		btnTextAlignTop.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// Guarded for the same duplicate-class reason as the horizontal buttons; the codes
				// here are 1, 2 and 3.
				if ( textAlignVertical == 1 )
					return;

				btnTextAlignTop.getStyleClass().remove("btnTextAlignTop");
				btnTextAlignTop.getStyleClass().add("btnTextAlignTopSelected");

				btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
				btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

				btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
				btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

				textAlignVertical = 1;

			}
		});
		textContainer.getChildren().add(btnTextAlignTop);

		btnTextAlignMiddle = new Button("");
		btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");
		btnTextAlignMiddle.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				if ( textAlignVertical == 2 )
					return;

				btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
				btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

				btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddle");
				btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddleSelected");

				btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
				btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

				textAlignVertical = 2;
			}
		});
		textContainer.getChildren().add(btnTextAlignMiddle);

		btnTextAlignBottom = new Button("");
		btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");
		btnTextAlignBottom.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				if ( textAlignVertical == 3 )
					return;


				btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
				btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

				btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
				btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

				btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottom");
				btnTextAlignBottom.getStyleClass().add("btnTextAlignBottomSelected");
				textAlignVertical = 3;
			}
		});
		textContainer.getChildren().add(btnTextAlignBottom);

		return textContainer;
	}

	private VBox getMiddelControls() {
		// An empty VBox with spacing BASE_MARGIN / 2, which is 10 pixels; nothing is added to it.
		VBox box = new VBox(BASE_MARGIN / 2);

		return box;
	}

	private VBox getRightControls() {
		VBox box = new VBox(BASE_MARGIN / 2);

		return box;
	}

	/**
	 * Builds the row of start picker, end picker and Sync button, spaced 10 pixels apart. Both
	 * pickers get the same copy and paste menu as the text picker.
	 */
	private HBox getBackgroundColors() {
		HBox row = new HBox(BASE_MARGIN / 2);

		colorPickerBackground = new ColorPicker();

		row.getChildren().add(colorPickerBackground);

		// As with the text picker, consuming press and release keeps these events from bubbling to
		// the row and its ancestors.
		colorPickerBackground.setOnMousePressed(event -> event.consume());
		colorPickerBackground.setOnMouseReleased(event -> event.consume());

		colorPickerBackground.setOnMouseClicked(event -> {
			if ( event.getButton() == MouseButton.SECONDARY ) {
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(menuItemEvent -> {
					ColorUtil.storeColor(colorPickerBackground.getValue());
				});

				menu.getItems().add(menuCopy);

				final int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				if ( copiedColorSize > 0 ) {
					menu.getItems().add(new SeparatorMenuItem());

					for ( final javafx.scene.paint.Color c : ColorUtil
							.getLast10CopiedColors() ) {
						String hex = ColorUtil.colorWithAlphaToRgbaHex(c);

						MenuItem menuColor = new MenuItem();
						menuColor.setText(Messages
								.getString(
										"General" +
												".paste") + " " + hex);

						HBox colorIcon = new HBox();
						JavaFXUtils.setControlSize(colorIcon, 16, 16);
						colorIcon
								.setStyle("-fx-background-color: " + hex);
						menuColor.setGraphic(colorIcon);

						menuColor.setOnAction(menuItemEvent -> {
							colorPickerBackground.setValue(c);
						});

						// Same index-1 insertion as in the text picker, so the newest-listed color
						// sits directly under Copy.
						menu.getItems().add(1, menuColor);
					}
				}

				menu.show(thisStage,
						MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);
				event.consume();
			}
		});

		colorPickerBackgroundGradient = new ColorPicker();
		colorPickerBackgroundGradient.setLayoutX(130);
		if ( OSUtils.isMacOs() )
			colorPickerBackgroundGradient.setLayoutX(144);

		row.getChildren().add(colorPickerBackgroundGradient);

		// The end picker repeats the consumption and context menu of the start picker, but reads
		// from and writes to itself.
		colorPickerBackgroundGradient.setOnMousePressed(event -> event.consume());
		colorPickerBackgroundGradient.setOnMouseReleased(event -> event.consume());

		colorPickerBackgroundGradient.setOnMouseClicked(event -> {
			if ( event.getButton() == MouseButton.SECONDARY ) {
				ContextMenu menu = new ContextMenu();
				menu.getStyleClass().add("GenericContextMenu");
				menu.setStyle(AppThemeManager.get().getCurrentColorScheme());

				MenuItem menuCopy = new MenuItem();
				menuCopy.setText("Copy");
				menuCopy.setOnAction(menuItemEvent -> {
					ColorUtil.storeColor(colorPickerBackgroundGradient.getValue());
				});

				menu.getItems().add(menuCopy);

				final int copiedColorSize = ColorUtil.getLast10CopiedColors().size();
				if ( copiedColorSize > 0 ) {
					menu.getItems().add(new SeparatorMenuItem());

					for ( final javafx.scene.paint.Color c : ColorUtil
							.getLast10CopiedColors() ) {
						String hex = ColorUtil.colorWithAlphaToRgbaHex(c);

						MenuItem menuColor = new MenuItem();
						menuColor.setText(Messages
								.getString(
										"General" +
												".paste") + " " + hex);

						HBox colorIcon = new HBox();
						JavaFXUtils.setControlSize(colorIcon, 16, 16);
						colorIcon
								.setStyle("-fx-background-color: " + hex);
						menuColor.setGraphic(colorIcon);

						menuColor.setOnAction(menuItemEvent -> {
							colorPickerBackgroundGradient.setValue(c);
						});

						menu.getItems().add(1, menuColor);
					}
				}

				menu.show(thisStage,
						MouseInfo.getPointerInfo().getLocation().x,
						MouseInfo.getPointerInfo().getLocation().y);
				event.consume();
			}
		});

		Button btnSyncColors = new Button(Messages.getString("Button.Sync_colors"));
		btnSyncColors.getStyleClass().add("StandardButtonDarker");
		btnSyncColors.setMaxWidth(80);
		btnSyncColors.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Makes the end color equal to the start color, which gives a single-color
				// background; no button copies the end color into the start picker.
				colorPickerBackgroundGradient.setValue(colorPickerBackground.getValue());
			}
		});

		row.getChildren().add(btnSyncColors);

		return row;
	}

	/**
	 * Builds the icon row: a 200-pixel path field, a button that opens the pick menu and a button
	 * that opens the icon editor.
	 */
	private HBox getIconChange() {
		HBox row = new HBox(BASE_MARGIN / 2);

		iconChangeTextfield = new TextField();
		iconChangeTextfield.getStyleClass().add("StandardTextfield");
		iconChangeTextfield.setPrefWidth(200);
		iconChangeTextfield.setMaxWidth(200);

		Button openFile = new Button(Messages.getString("Button.Change_Image"));
		openFile.getStyleClass().add("StandardButtonDarker");
		openFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The menu position is computed from the stage origin plus the layout offsets of
				// the button, its parent and its grandparent, plus fixed pixel offsets. Moving
				// this row into another container shifts where the menu appears.
				ContextMenu menu = createOpenMenu();
				menu.show(thisStage,
						thisStage.getX() + openFile.getParent()
								.getLayoutX() + openFile.getParent()
										.getParent().getLayoutX() + 210,
						thisStage.getY() + openFile.getHeight() + 36 + 72 + openFile.getLayoutY() + openFile.getParent()
								.getLayoutY() + openFile.getParent()
										.getParent().getLayoutY());
			}
		});

		row.getChildren().add(iconChangeTextfield);
		row.getChildren().add(openFile);

		Button editIcon = new Button(
				Messages.getString("TouchObjectFrame" + ".MenuItem_edit_icon") + "...");
		editIcon.getStyleClass().add("StandardButtonDarker");
		editIcon.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				// The editor only opens when imageFilename contains ".png" or ".jpg". A GIF or an
				// unset name does nothing, and the test is a substring match on the name.
				if ( imageFilename != null && ( imageFilename.contains(".png") || imageFilename.contains(".jpg") ) ) {
					int hasUpgradeResult = UpgradePopup.showWarning(
							2,
							IconEditorGraphicsUpgradeModel.getUpgradeWarningInfo(), true, true);
					// The editor opens only when the upgrade warning returns RESULT_CONTINUE.
					if ( hasUpgradeResult == UpgradePopup.RESULT_CONTINUE ) {
						// The editor receives the full path inside the icons directory plus the
						// stage's current adjustment list, and is owned by this stage.
						IconEditStage stage = new IconEditStage(Api.getIconsDir() + File.separator + imageFilename, thisStage, null, null);

						stage.setIconAdjustments(iconAdjustments);
						stage.initOwner(thisStage);
						stage.show();
					}
				}
			}
		});

		row.getChildren().add(editIcon);

		return row;
	}

	/**
	 * A new menu is built on each click, with one entry that opens a file chooser and one that
	 * opens the icon pack picker.
	 */
	private ContextMenu createOpenMenu() {
		ContextMenu popup = new ContextMenu();

		MenuItem itemFromFile = new MenuItem();
		itemFromFile
				.setText(Messages.getString("TouchObjectFrame" + ".MenuItem_from_file"));
		itemFromFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				actionAddIconFile();
			}
		});

		popup.getItems().add(itemFromFile);

		MenuItem itemFromIconPack = new MenuItem();
		itemFromIconPack.setText(
				Messages.getString("TouchObjectFrame" + ".MenuItem_from_icon_pack"));
		itemFromIconPack.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				actionOpenIconPackFile(event);
			}
		});

		popup.getItems().add(itemFromIconPack);

		return popup;
	}

	protected void actionAddIconFile() {

		String lastPath = Pref.get().getLastPathIcon();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(
				Messages.getString("TouchObjectFrame" + ".open_file_image_title"));
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter(
						Messages.getString("TouchObjectFrame" + ".open_file_image_title"),
						"*.jpg", "*.png", "*.gif"));

		// Setting the initial directory only when it still exists keeps the chooser from being
		// pointed at a folder that has been removed.
		File lastDir = new File(lastPath);
		if ( lastDir.exists() )
			fileChooser.setInitialDirectory(lastDir);

		// showOpenDialog blocks until the user picks a file or cancels. On cancel it returns null,
		// leaving the field and imageFilename unchanged.
		File chosenFile = fileChooser.showOpenDialog(this);
		if ( chosenFile != null ) {
			// The preference stores the folder of the chosen file, not the file itself, so the
			// next dialog opens in that folder.
			Pref.get().setLastPathIcon(chosenFile.getParent());
			iconChangeTextfield.setText(chosenFile.getAbsolutePath());
			// The field shows the original path, while imageFilename holds the generated name of
			// the copy inside the icons directory.
			imageFilename = addImage(chosenFile.getAbsolutePath());
		}
	}

	protected void actionOpenIconPackFile(ActionEvent e) {

		// This stage is passed to the icon pack picker; the picked icon is not received here.
		// setImage is the public route for storing a given file.
		SelectIconFromIconPackStage stage = new SelectIconFromIconPackStage(this);
		stage.show();

	}

	/**
	 * Copies the chosen image into the icons directory under a new name built from the current
	 * time in milliseconds plus an extension, and returns only that bare file name, or an empty
	 * name when the copy fails. For example, a
	 * file picked at 1700000000000 ms with a ".jpg" in its path is stored as "1700000000000.jpg".
	 * The extension is picked by substring match on the lowercased path, so ".gif" wins over
	 * ".jpg" when both appear, and anything else becomes ".png".
	 */
	private String addImage(String fromFile) {
		boolean resizeIcon = true;

		String extension = ".png";
		// The extension checks look at the lowercased full path. "C:/pics/Logo.JPG" becomes
		// ".jpg", while "photo.jpeg" contains neither ".jpg" nor ".gif", so it gets ".png" and is
		// resized.
		if ( fromFile.toLowerCase().contains(".jpg") )
			extension = ".jpg";
		if ( fromFile.toLowerCase().contains(".gif") ) {
			extension = ".gif";
			resizeIcon = false; // do not resize the gif
		}

		// Date.getTime gives milliseconds since the epoch, so the name depends only on when the
		// copy is made, not on the source file name.
		String filename = new Date().getTime() + extension;
		String destinationPath = Api.getIconsDir() + File.separator + filename;

		// Save files in the icons folder
		try {

			if ( resizeIcon ) {

				// Thumbnailator fits the image within 128 by 128 pixels, keeping its aspect ratio,
				// with an ARGB buffer. The output format follows the extension of destinationPath.
				Thumbnails.of(fromFile).size(128, 128)
						.imageType(BufferedImage.TYPE_INT_ARGB).toFile(destinationPath);

			} else {
				// Copy the gif instead
				Files.copy(new File(fromFile), new File(destinationPath));
			}

		} catch (IOException error) {
			// Problem, reset: no file was written, so no name is returned either
			destinationPath = "";
			filename = "";
		}

		return filename;
	}

	/**
	 * Stores a file the same way a file pick does, for a file supplied by a caller. A null file
	 * throws NullPointerException at getAbsolutePath.
	 */
	public void setImage(File file) {
		iconChangeTextfield.setText(file.getAbsolutePath());
		imageFilename = addImage(file.getAbsolutePath());
	}

	/**
	 * Loads an existing action into the controls and switches the stage to edit mode for the rest
	 * of its life. It must run after the constructor, and before OK, for that action to be
	 * updated.
	 */
	public void setData(BaseAction editAction) {
		this.editAction = editAction;

		isEditing = true;

		chkTitle.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeTitle() );
		chkIcon.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeIcon() );
		chkBgColor.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeBackgroundColors() );
		chkChangeTextColor.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeTextColor() );
		chkChangeFullSizeIcons.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeIsFullIcon() );
		chkChangeRoundedCorners.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeIsRounded() );
		chkChangeTextAlignemtHor.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeAlignHor() );
		chkChangeTextAlignemtVert.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeAlignVert() );
		chkChangeTransparentBg.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeIsTransparent() );
		chkChangeTextSize.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeTextSize() );
		chkChangeBackgroundDirection.setSelected( ( (ChangeButtonVisualsAction) editAction ).isChangeBackgroundDirection() );
		titleChangeTextfield.setText(( (ChangeButtonVisualsAction) editAction ).getNewTitle() );
		iconChangeTextfield.setText(( (ChangeButtonVisualsAction) editAction ).getFilename() );
		// The stored name is reused as it is, with no new copy made, so the icon editor and OK
		// both work with the file already in the icons directory.
		imageFilename = ( (ChangeButtonVisualsAction) editAction ).getFilename();

		// Load into our current icon adjustments model
		iconAdjustments.clear();
		// Clearing and refilling keeps the same list object that OK and the icon editor use, while
		// its contents come from the action.
		iconAdjustments.addAll(( (ChangeButtonVisualsAction) editAction ).getIconAdjustments());

		cbBackgroundTransparent.setSelected( ( (ChangeButtonVisualsAction) editAction ).isBackgroundTransparent());
		cbIconStretched.setSelected( ( (ChangeButtonVisualsAction) editAction ).isFullsizeIcon() );
		cbRoundedCorners.setSelected( ( (ChangeButtonVisualsAction) editAction ).isRoundedCorners() );

		// Passing true tells AWT to read the top byte as alpha, mirroring getRGB on save. Example:
		// -65536 becomes opaque pure red in the picker.
		colorPickerBackground.setValue(ColorUtil.convertAwtColorToJavaFXColor(
				new java.awt.Color(( (ChangeButtonVisualsAction) editAction )
						.getStartColor(), true)));
		colorPickerBackgroundGradient.setValue(ColorUtil.convertAwtColorToJavaFXColor(
				new java.awt.Color(( (ChangeButtonVisualsAction) editAction )
						.getEndColor(), true)));
		colorPickerText.setValue(ColorUtil.convertAwtColorToJavaFXColor(
				new java.awt.Color(( (ChangeButtonVisualsAction) editAction )
						.getTextColor(), true)));

		textAlignVertical = ( (ChangeButtonVisualsAction) editAction ).getTextAlignmentVertical();
		textAlignHorizontal = ( (ChangeButtonVisualsAction) editAction ).getTextAlignmentHorizontal();

		// -1 shows "Auto" and any other number shows as text, so 18 becomes "18".
		// ComboBox.setValue also accepts a value that is not among the items.
		int textSize = ( (ChangeButtonVisualsAction) editAction ).getTextSize();
		if ( textSize == -1 )
			comboTextSize.setValue("Auto");
		else
			comboTextSize.setValue(textSize + "");

		// Set preview options on the right align buttons

		switch ( textAlignVertical ) {

		// Mirrors the button handlers so the loaded vertical alignment looks selected. A value
		// outside 1 to 3, such as the default 0, leaves all three buttons plain.
		case 1: {

			btnTextAlignTop.getStyleClass().remove("btnTextAlignTop");
			btnTextAlignTop.getStyleClass().add("btnTextAlignTopSelected");

			btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
			btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

			btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
			btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

			break;
		}
		case 2: {

			btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
			btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

			btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddle");
			btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddleSelected");

			btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottomSelected");
			btnTextAlignBottom.getStyleClass().add("btnTextAlignBottom");

			break;
		}
		case 3: {


			btnTextAlignTop.getStyleClass().remove("btnTextAlignTopSelected");
			btnTextAlignTop.getStyleClass().add("btnTextAlignTop");

			btnTextAlignMiddle.getStyleClass().remove("btnTextAlignMiddleSelected");
			btnTextAlignMiddle.getStyleClass().add("btnTextAlignMiddle");

			btnTextAlignBottom.getStyleClass().remove("btnTextAlignBottom");
			btnTextAlignBottom.getStyleClass().add("btnTextAlignBottomSelected");
			break;
		}

		}

		switch ( textAlignHorizontal ) {

		// The same styling for horizontal alignment. Values other than 4, 5 and 6 leave the left,
		// center and right buttons plain.
		case 4: {

			btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeft");
			btnTextAlignLeft.getStyleClass().add("btnTextAlignLeftSelected");

			btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
			btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

			btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
			btnTextAlignRight.getStyleClass().add("btnTextAlignRight");

			break;
		}
		case 5: {

			btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
			btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

			btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenter");
			btnTextAlignCenter.getStyleClass().add("btnTextAlignCenterSelected");

			btnTextAlignRight.getStyleClass().remove("btnTextAlignRightSelected");
			btnTextAlignRight.getStyleClass().add("btnTextAlignRight");
			break;
		}
		case 6: {

			btnTextAlignLeft.getStyleClass().remove("btnTextAlignLeftSelected");
			btnTextAlignLeft.getStyleClass().add("btnTextAlignLeft");

			btnTextAlignCenter.getStyleClass().remove("btnTextAlignCenterSelected");
			btnTextAlignCenter.getStyleClass().add("btnTextAlignCenter");

			btnTextAlignRight.getStyleClass().remove("btnTextAlignRight");
			btnTextAlignRight.getStyleClass().add("btnTextAlignRightSelected");
			break;
		}

		}

		// The loaded direction is kept even if it is not 1, 2 or 3; such a value only leaves all
		// three direction buttons unstyled.
		backgroundDirection = ( (ChangeButtonVisualsAction) editAction ).getBackgroundDirection();
		switch (backgroundDirection) {
		case 1: {
			btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVertical");
			btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVerticalSelected");

			btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
			btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

			btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
			btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

			break;
		}
		case 2: {
			btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
			btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

			btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontal");
			btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontalSelected");

			btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonalSelected");
			btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonal");

			break;
		}
		case 3: {
			btnBgDirectionVertical.getStyleClass().remove("btnBgDirectionVerticalSelected");
			btnBgDirectionVertical.getStyleClass().add("btnBgDirectionVertical");

			btnBgDirectionHorizontal.getStyleClass().remove("btnBgDirectionHorizontalSelected");
			btnBgDirectionHorizontal.getStyleClass().add("btnBgDirectionHorizontal");

			btnBgDirectionDiagonal.getStyleClass().remove("btnBgDirectionDiagonal");
			btnBgDirectionDiagonal.getStyleClass().add("btnBgDirectionDiagonalSelected");

			break;
		}
		}
	}

	// ----------------------------------------------
	// ------ Setters and Getters for sub panels ----
	// ----------------------------------------------

	public void setImageAdjustmentInfo(javafx.scene.paint.Color color, ArrayList<ImageAdjustmentModel> adjustments) {
		// Converts the JavaFX color to an AWT color and keeps it in iconPreviewBackgroundColor.
		iconPreviewBackgroundColor = ColorUtil.convertFromJavaFXColor(color);

		// Store a shallow clone
		iconAdjustments.clear();
		// Replaces the contents of the shared list rather than the list itself. If a caller passes
		// this stage's own iconAdjustments object, clear() empties it first and addAll adds
		// nothing, leaving it empty.
		iconAdjustments.addAll(adjustments);
	}
}
