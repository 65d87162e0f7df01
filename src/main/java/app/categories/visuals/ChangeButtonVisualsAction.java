/*
 * Describes a set of visual changes for one button on a named page, and can send those changes to
 * a device, persist them as JSON and draw a summary of them. Eleven boolean "change" flags each
 * gate one value: doAction turns every enabled flag into a JSON package on a single
 * DeviceUpdateWithPackageThread and then starts it. toJson and fromJsonString save and restore all
 * flags and values under fixed keys. getActionLayout builds a JavaFX summary row with one sub-row
 * per enabled change and caches it in the line field until setIsDirty or clearVisuals.
 * getSizeOfActionLayout adds up the same row heights, and recreateImages moves the icon to a fresh
 * timestamped file and reapplies the icon adjustments to it.
 */
package app.categories.visuals;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.DeviceUpdateWithPackageThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.themes.ThemeUtil;
import app.frames.Messages;
import app.upgrades.model.adjustments.ImageAdjustmentModel;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.ImageUtils;
import app.utils.ProcessingListener;
import app.utils.StateStore;
import app.utils.Tools;

import com.google.common.io.Files;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action that fires to change visual attributes of a button.
 */
public class ChangeButtonVisualsAction extends BaseAction {

	private static final long serialVersionUID = -6757460736726060473L;

	/**
	 * Written under "KEY_TYPE" by toJson and returned by getActionType.
	 */
	public static final String TYPE = "CHANGE_BUTTON_VISUALS_ACTION";

	private static final String PRETTY_TYPE = "Visuals";

	/**
	 * Index passed to the current theme for both the primary and the dark color, so the summary
	 * row's colors follow whichever theme is active when the layout is built.
	 */
	public static final int THEME_COLOR_INDEX = 7;

	/**
	 * The string values, not the constant names, are what appear in saved JSON, so they must stay
	 * unchanged for fromJsonString to read previously saved actions; two of these keys are short
	 * strings rather than long names.
	 */
	private static final String KEY_IS_CHANGE_TITLE = "KEY_IS_CHANGE_TITLE";
	private static final String KEY_IS_CHANGE_ICON = "KEY_IS_CHANGE_ICON";
	private static final String KEY_IS_CHANGE_BG_COLOR = "KEY_IS_CHANGE_BG_COLOR";
	private static final String KEY_IS_CHANGE_TEXT_COLOR = "KEY_IS_CHANGE_TEXT_COLOR";
	private static final String KEY_IS_CHANGE_IS_TRANSPARENT = "KEY_IS_CHANGE_IS_TRANSPARENT";
	private static final String KEY_IS_CHANGE_IS_ROUNDED = "KEY_IS_CHANGE_IS_ROUNDED";
	private static final String KEY_IS_CHANGE_IS_FULL_ICON = "KEY_IS_CHANGE_IS_FULL_ICON";
	private static final String KEY_IS_CHANGE_ALIGN_VERT = "KEY_IS_CHANGE_ALIGN_VERT";
	private static final String KEY_IS_CHANGE_ALIGN_HOR = "KEY_IS_CHANGE_ALIGN_HOR";
	private static final String KEY_IS_CHANGE_TEXT_SIZE = "kC";
	private static final String KEY_IS_CHANGE_BACKGROUND_DIRECTION = "kiBD";

	/**
	 * Keys for the values paired with the flags above; like the flag keys, their strings are the
	 * persisted names and must stay stable.
	 */
	private static final String KEY_TITLE = "KEY_TITLE";
	private static final String KEY_START_COLOR = "KEY_START_COLOR";
	private static final String KEY_END_COLOR = "KEY_END_COLOR";
	private static final String KEY_FILENAME = "KEY_FILENAME";
	private static final String KEY_IS_TRANSPARENT = "KEY_IS_TRANSPARENT";
	private static final String KEY_IS_ROUNDED = "KEY_IS_ROUNDED";
	private static final String KEY_IS_FULL_ICON = "KEY_IS_FULL_ICON";
	private static final String KEY_TEXT_COLOR = "KEY_TEXT_COLOR";
	private static final String KEY_ALIGN_VERT = "KEY_ALIGN_VERT";
	private static final String KEY_ALIGN_HOR = "KEY_ALIGN_HOR";
	private static final String KEY_TEXT_SIZE = "kTS";
	private static final String KEY_BACKGROUND_DIRECTION = "kBD";

	/**
	 * Key of a JSON array holding one serialized ImageAdjustmentModel per element of
	 * iconAdjustments.
	 */
	private static final String KEY_ICON_ADJUSTMENTS = "kIAs";

	/**
	 * Each flag decides whether doAction sends its package and whether getActionLayout shows its
	 * sub-row; toJson saves all values whether or not their flag is set, so disabled values
	 * survive a save and load.
	 */
	private boolean isChangeTitle = false;
	private boolean isChangeIcon = false;
	private boolean isChangeBackgroundColors = false;
	private boolean isChangeTextColor = false;
	private boolean isChangeIsTransparent = false;
	private boolean isChangeIsRounded = false;
	private boolean isChangeIsFullIcon = false;
	private boolean isChangeAlignVert = false;
	private boolean isChangeAlignHor = false;
	private boolean isChangeTextSize = false;
	private boolean isChangeBackgroundDirection = false;

	/**
	 * New title to set
	 */
	private String newTitle = "";

	/**
	 * Start color of the background gradient.
	 */
	private int startColor = -1;

	/**
	 * End color of the background gradient.
	 */
	private int endColor = -1;

	/**
	 * Name of the file to use as icon
	 */
	private String filename = "";

	/**
	 * Should the button's background be made transparent?
	 */
	private boolean isBackgroundTransparent = false;

	/**
	 * Should the background use rounded corners?
	 */
	private boolean isRoundedCorners = false;

	/**
	 * Should the background image be sized to match the full button size?
	 */
	private boolean isFullsizeIcon = false;

	/**
	 * Color of the button text.
	 */
	private int textColor = -1;

	/**
	 * Align the text horizontally
	 */
	private int textAlignmentHorizontal = -1;

	/**
	 * Align the text vertically
	 */
	private int textAlignmentVertical = -1;

	/**
	 * Text size. -1 = automatic
	 */
	private int textSize = -1;

	/**
	 * Button background direction
	 */
	private int backgroundDirection = 1;

	/**
	 * The list object in this field is never replaced in the shown code, only cleared and refilled
	 * by fromJsonString and setIconAdjustments, so references obtained from getIconAdjustments
	 * stay live.
	 */
	private ArrayList<ImageAdjustmentModel> iconAdjustments = new ArrayList<>();

	/**
	 * Index of the button to edit
	 */
	private GridLocation buttonIndex = GridLocation.EMPTY;

	/**
	 * Page name in which the [buttonIndex] exists.
	 */
	private String pageName = "";

	/**
	 * When true, the next getActionLayout rebuilds the row instead of returning the cached line;
	 * setIsDirty sets it and a rebuild clears it.
	 */
	private boolean isDirty = false;

	/**
	 * Container for the action layout.
	 */
	private HBox line;

	/**
	 * Releases the cached summary: images are detached first, then the children are removed, and
	 * nulling line makes the next getActionLayout build a new row.
	 */
	@Override
	public void clearVisuals() {
		if (line != null) {
			emptyImageViews(line);
			line.getChildren().clear();
			line = null;
		}

	}

	/**
	 * Walks the node tree depth-first, clearing every ImageView found directly in a Pane or in
	 * nested Panes (HBox and VBox are Panes). Nodes that are neither, such as Labels, are not
	 * searched.
	 */
	private void emptyImageViews(Pane root) {
		for (Node node : root.getChildren()) {
			if (node instanceof ImageView) {
				ImageView iv = (ImageView) node;
				iv.setImage(null);
			} else if (node instanceof Pane) {
				emptyImageViews((Pane) node);
			}
		}
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * Normal execution: no temporary store and no restore, so only the enabled changes are sent.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		doAction(false, false, localStates);
	}

	/**
	 * Builds the packages for one button and sends them on a new thread. Every package carries
	 * btnX and btnY from buttonIndex and pageTitle from pageName, so those must be set before
	 * calling. Restore mode sends a single package and ignores every flag.
	 */
	public void doAction(boolean shouldTemporaryStore, boolean shouldRestore, LocalStates localStates) {

		// One thread collects all packages of this call and is started once at the end of each
		// path.
		DeviceUpdateWithPackageThread updateThread = new DeviceUpdateWithPackageThread(null);

		// The early return means a restore never combines with a temporary store or with any
		// change package.
		if (shouldRestore) {
			// No other actions are applied if we just want to restore the
			// visuals.
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "restoreButtonVisuals");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);

			updateThread.start();
			return;
		}

		// Queued before every change package, so a device that honours the order stores the
		// current visuals before they are altered.
		if (shouldTemporaryStore) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "tempStoreButtonVisuals");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// The title is sent after StateStore replacement against localStates, so the sent text may
		// differ from newTitle; the stored newTitle is left unchanged.
		if (isChangeTitle) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonTitle");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnTitle", StateStore.formatWithStateReplacement(newTitle, localStates));
			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// This package always sends btnTransparency false alongside the gradient colors; a
		// transparency set by isChangeIsTransparent is sent in its own later package.
		if (isChangeBackgroundColors) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonBackground");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);

			changeObject.put("btnBgStart", startColor);
			changeObject.put("btnBgEnd", endColor);
			changeObject.put("btnTransparency", false);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// Sends the file name as currently stored, which recreateImages may have replaced with a
		// timestamped name.
		if (isChangeIcon) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonIcon");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnIcon", this.filename);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// Horizontal alignment values are shown by getActionLayout as 4 left, 5 center and 6
		// right; they are sent as stored, without range checks.
		if (isChangeAlignHor) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonTextAlignement");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnTextAlignment", textAlignmentHorizontal);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// Vertical alignment values are shown by getActionLayout as 1 top, 2 middle and 3 bottom;
		// they are also sent unchecked.
		if (isChangeAlignVert) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonTextPosition");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnTextPosition", textAlignmentVertical);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		if (isChangeIsTransparent) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonTransparency");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnTransparency", isBackgroundTransparent);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		if (isChangeIsFullIcon) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonBgStretched");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnBgStretched", isFullsizeIcon);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		if (isChangeIsRounded) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateButtonCorners");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnHasRoundedCorners", isRoundedCorners);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		if (isChangeTextColor) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateTextColor");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnTextColor", textColor);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// textSize -1 is sent as is; the layout shows it as automatic.
		if (isChangeTextSize) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateTextSize");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnTextSize", textSize);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// backgroundDirection is sent as stored; the layout draws 2 as horizontal, 3 as diagonal
		// and any other value as vertical.
		if (isChangeBackgroundDirection) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("type", "updateBgDirection");
			changeObject.put("btnX", buttonIndex.x);
			changeObject.put("btnY", buttonIndex.y);
			changeObject.put("btnBgDirection", backgroundDirection);

			changeObject.put("pageTitle", pageName);
			updateThread.addPackage(changeObject);
		}

		// Runs even when no flag is set and no temporary store was requested, in which case the
		// thread starts with no packages queued.
		updateThread.start();

	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Writes every flag and value whether or not it is enabled, so fromJsonString on this output
	 * restores the full state. Button location and page name are not part of this JSON.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);

		jsonObject.put(KEY_IS_CHANGE_TITLE, isChangeTitle);
		jsonObject.put(KEY_IS_CHANGE_ICON, isChangeIcon);
		jsonObject.put(KEY_IS_CHANGE_BG_COLOR, isChangeBackgroundColors);
		jsonObject.put(KEY_IS_CHANGE_BACKGROUND_DIRECTION, isChangeBackgroundDirection);
		jsonObject.put(KEY_IS_CHANGE_TEXT_COLOR, isChangeTextColor);
		jsonObject.put(KEY_IS_CHANGE_IS_TRANSPARENT, isChangeIsTransparent);
		jsonObject.put(KEY_IS_CHANGE_IS_ROUNDED, isChangeIsRounded);
		jsonObject.put(KEY_IS_CHANGE_IS_FULL_ICON, isChangeIsFullIcon);
		jsonObject.put(KEY_IS_CHANGE_ALIGN_VERT, isChangeAlignVert);
		jsonObject.put(KEY_IS_CHANGE_ALIGN_HOR, isChangeAlignHor);
		jsonObject.put(KEY_IS_CHANGE_TEXT_SIZE, isChangeTextSize);

		jsonObject.put(KEY_TITLE, newTitle);
		jsonObject.put(KEY_START_COLOR, startColor);
		jsonObject.put(KEY_END_COLOR, endColor);
		jsonObject.put(KEY_FILENAME, filename);
		jsonObject.put(KEY_TEXT_COLOR, textColor);
		jsonObject.put(KEY_IS_TRANSPARENT, isBackgroundTransparent);
		jsonObject.put(KEY_IS_ROUNDED, isRoundedCorners);
		jsonObject.put(KEY_IS_FULL_ICON, isFullsizeIcon);
		jsonObject.put(KEY_ALIGN_VERT, textAlignmentVertical);
		jsonObject.put(KEY_ALIGN_HOR, textAlignmentHorizontal);
		jsonObject.put(KEY_TEXT_SIZE, textSize);
		jsonObject.put(KEY_BACKGROUND_DIRECTION, backgroundDirection);

		// Each adjustment is serialized, parsed back through ImageAdjustmentModel.fromJson and
		// serialized again, so the array holds what fromJson produces from each model.
		JSONArray jsonArrayIconAdjustments = new JSONArray();
		for (ImageAdjustmentModel model : iconAdjustments) {
			jsonArrayIconAdjustments.put(ImageAdjustmentModel.fromJson(model.toJson()).toJson());
		}
		jsonObject.put(KEY_ICON_ADJUSTMENTS, jsonArrayIconAdjustments);

		return jsonObject;
	}

	/**
	 * Reads only the keys present, so a missing key leaves that field at its current value; on a
	 * fresh object that is the field default, for example backgroundDirection 1 and colors -1.
	 */
	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		if (jsonObject.has(KEY_IS_CHANGE_TITLE))
			isChangeTitle = jsonObject.getBoolean(KEY_IS_CHANGE_TITLE);

		if (jsonObject.has(KEY_IS_CHANGE_ICON))
			isChangeIcon = jsonObject.getBoolean(KEY_IS_CHANGE_ICON);

		if (jsonObject.has(KEY_IS_CHANGE_BG_COLOR))
			isChangeBackgroundColors = jsonObject.getBoolean(KEY_IS_CHANGE_BG_COLOR);

		if (jsonObject.has(KEY_IS_CHANGE_BACKGROUND_DIRECTION))
			isChangeBackgroundDirection = jsonObject.getBoolean(KEY_IS_CHANGE_BACKGROUND_DIRECTION);

		if (jsonObject.has(KEY_IS_CHANGE_TEXT_COLOR))
			isChangeTextColor = jsonObject.getBoolean(KEY_IS_CHANGE_TEXT_COLOR);

		if (jsonObject.has(KEY_IS_CHANGE_IS_TRANSPARENT))
			isChangeIsTransparent = jsonObject.getBoolean(KEY_IS_CHANGE_IS_TRANSPARENT);

		if (jsonObject.has(KEY_IS_CHANGE_IS_ROUNDED))
			isChangeIsRounded = jsonObject.getBoolean(KEY_IS_CHANGE_IS_ROUNDED);

		if (jsonObject.has(KEY_IS_CHANGE_IS_FULL_ICON))
			isChangeIsFullIcon = jsonObject.getBoolean(KEY_IS_CHANGE_IS_FULL_ICON);

		if (jsonObject.has(KEY_IS_CHANGE_ALIGN_VERT))
			isChangeAlignVert = jsonObject.getBoolean(KEY_IS_CHANGE_ALIGN_VERT);

		if (jsonObject.has(KEY_IS_CHANGE_ALIGN_HOR))
			isChangeAlignHor = jsonObject.getBoolean(KEY_IS_CHANGE_ALIGN_HOR);

		if (jsonObject.has(KEY_IS_CHANGE_TEXT_SIZE))
			isChangeTextSize = jsonObject.getBoolean(KEY_IS_CHANGE_TEXT_SIZE);

		if (jsonObject.has(KEY_TITLE))
			newTitle = jsonObject.getString(KEY_TITLE);

		if (jsonObject.has(KEY_START_COLOR))
			startColor = jsonObject.getInt(KEY_START_COLOR);

		if (jsonObject.has(KEY_END_COLOR))
			endColor = jsonObject.getInt(KEY_END_COLOR);

		if (jsonObject.has(KEY_FILENAME))
			filename = jsonObject.getString(KEY_FILENAME);

		if (jsonObject.has(KEY_TEXT_COLOR))
			textColor = jsonObject.getInt(KEY_TEXT_COLOR);

		if (jsonObject.has(KEY_ALIGN_HOR))
			textAlignmentHorizontal = jsonObject.getInt(KEY_ALIGN_HOR);

		if (jsonObject.has(KEY_ALIGN_VERT))
			textAlignmentVertical = jsonObject.getInt(KEY_ALIGN_VERT);

		if (jsonObject.has(KEY_IS_TRANSPARENT))
			isBackgroundTransparent = jsonObject.getBoolean(KEY_IS_TRANSPARENT);

		if (jsonObject.has(KEY_IS_FULL_ICON))
			isFullsizeIcon = jsonObject.getBoolean(KEY_IS_FULL_ICON);

		if (jsonObject.has(KEY_IS_ROUNDED))
			isRoundedCorners = jsonObject.getBoolean(KEY_IS_ROUNDED);

		if (jsonObject.has(KEY_TEXT_SIZE))
			textSize = jsonObject.getInt(KEY_TEXT_SIZE);

		if (jsonObject.has(KEY_BACKGROUND_DIRECTION))
			backgroundDirection = jsonObject.getInt(KEY_BACKGROUND_DIRECTION);

		// Entries are parsed into a temporary list; the field's list is replaced only when the key
		// exists, and an empty or fully unreadable array still clears the existing adjustments.
		if (jsonObject.has(KEY_ICON_ADJUSTMENTS)) {
			ArrayList<ImageAdjustmentModel> tmpAdjustments = new ArrayList<ImageAdjustmentModel>();
			JSONArray iconAdjustmentsArray = jsonObject.getJSONArray(KEY_ICON_ADJUSTMENTS);
			for (int i = 0; i < iconAdjustmentsArray.length(); i++) {
				try {
					JSONObject ia = iconAdjustmentsArray.getJSONObject(i);
					if (ia != null) {
						ImageAdjustmentModel iam = ImageAdjustmentModel.fromJson(ia);
						if (iam != null) {
							tmpAdjustments.add(iam);
						}
					}
				} catch (Exception e) {
					// Any exception from a single entry is logged and that entry is skipped, so
					// one bad layer does not stop the others from loading.
					Logger.get().logError("", "Could not load the image adjustment layer. Unknown error");
				}
			}
			// Clearing and refilling keeps the same list object that getIconAdjustments may
			// already have handed out.
			iconAdjustments.clear();
			iconAdjustments.addAll(tmpAdjustments);
		}

	}

	/**
	 * Example: with only the title flag set this returns "[Visuals] Change visuals for the Title".
	 */
	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	/**
	 * Only the title, icon and background-color flags are named here, in that order; the other
	 * flags do not change this text.
	 */
	@Override
	public String getUserDataString() {
		String output = "Change visuals for the ";
		ArrayList<String> items = new ArrayList<String>();

		if (isChangeTitle)
			items.add("Title");
		if (isChangeIcon)
			items.add("Icon");
		if (isChangeBackgroundColors)
			items.add("Background colors");

		// Joins the names as "A", "A and B" or "A, B and C"; with title and icon set the result is
		// "Change visuals for the Title and Icon".
		if (items.size() == 0) {
			output = "No change...";
		} else if (items.size() == 1) {
			output += items.get(0);
		} else if (items.size() == 2) {
			output += items.get(0) + " and " + items.get(1);
		} else if (items.size() == 3) {
			output += items.get(0) + ", " + items.get(1) + " and " + items.get(2);
		}

		return output;
	}

	/**
	 * Read from ThemeUtil.currentTheme on each call, so the color follows a theme change the next
	 * time the layout is built.
	 */
	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public boolean isChangeTitle() {
		return isChangeTitle;
	}

	public void setChangeTitle(boolean isChangeTitle) {
		this.isChangeTitle = isChangeTitle;
	}

	public boolean isChangeIcon() {
		return isChangeIcon;
	}

	public void setChangeIcon(boolean isChangeIcon) {
		this.isChangeIcon = isChangeIcon;
	}

	public boolean isChangeBackgroundColors() {
		return isChangeBackgroundColors;
	}

	public void setChangeBackgroundColors(boolean isChangeBackgroundColors) {
		this.isChangeBackgroundColors = isChangeBackgroundColors;
	}

	public boolean isChangeTextColor() {
		return isChangeTextColor;
	}

	public void setChangeTextColor(boolean isChangeTextColor) {
		this.isChangeTextColor = isChangeTextColor;
	}

	public boolean isChangeIsTransparent() {
		return isChangeIsTransparent;
	}

	public void setChangeIsTransparent(boolean isChangeIsTransparent) {
		this.isChangeIsTransparent = isChangeIsTransparent;
	}

	public boolean isChangeIsRounded() {
		return isChangeIsRounded;
	}

	public void setChangeIsRounded(boolean isChangeIsRounded) {
		this.isChangeIsRounded = isChangeIsRounded;
	}

	public boolean isChangeIsFullIcon() {
		return isChangeIsFullIcon;
	}

	public void setChangeIsFullIcon(boolean isChangeIsFullIcon) {
		this.isChangeIsFullIcon = isChangeIsFullIcon;
	}

	public boolean isChangeAlignVert() {
		return isChangeAlignVert;
	}

	public void setChangeAlignVert(boolean isChangeAlignVert) {
		this.isChangeAlignVert = isChangeAlignVert;
	}

	public boolean isChangeAlignHor() {
		return isChangeAlignHor;
	}

	public void setChangeAlignHor(boolean isChangeAlignHor) {
		this.isChangeAlignHor = isChangeAlignHor;
	}

	public boolean isChangeTextSize() {
		return isChangeTextSize;
	}

	public void setChangeTextSize(boolean isChangeTextSize) {
		this.isChangeTextSize = isChangeTextSize;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public String getNewTitle() {
		return newTitle;
	}

	public void setNewTitle(String newTitle) {
		this.newTitle = newTitle;
	}

	public int getStartColor() {
		return startColor;
	}

	public void setStartColor(int startColor) {
		this.startColor = startColor;
	}

	public int getEndColor() {
		return endColor;
	}

	public void setEndColor(int endColor) {
		this.endColor = endColor;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isBackgroundTransparent() {
		return isBackgroundTransparent;
	}

	public void setBackgroundTransparent(boolean isBackgroundTransparent) {
		this.isBackgroundTransparent = isBackgroundTransparent;
	}

	public boolean isRoundedCorners() {
		return isRoundedCorners;
	}

	public void setRoundedCorners(boolean isRoundedCorners) {
		this.isRoundedCorners = isRoundedCorners;
	}

	public boolean isFullsizeIcon() {
		return isFullsizeIcon;
	}

	public void setFullsizeIcon(boolean isFullsizeIcon) {
		this.isFullsizeIcon = isFullsizeIcon;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getTextAlignmentHorizontal() {
		return textAlignmentHorizontal;
	}

	public void setTextAlignmentHorizontal(int textAlignmentHorizontal) {
		this.textAlignmentHorizontal = textAlignmentHorizontal;
	}

	public int getTextAlignmentVertical() {
		return textAlignmentVertical;
	}

	public void setTextAlignmentVertical(int textAlignmentVertical) {
		this.textAlignmentVertical = textAlignmentVertical;
	}

	public GridLocation getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(GridLocation buttonIndex) {
		this.buttonIndex = buttonIndex;
	}

	public String getPageName() {
		return pageName;
	}

	/**
	 * Set the title of the page including path.
	 * 
	 * @param pageName
	 *            Title of the page including the path. For backwards
	 *            compatibility this can be a naked filename of a page.
	 */
	public void setPageName(String pageName) {
		// The stored value is the helper's result, so getPageName can return something other than
		// the string passed in.
		this.pageName = Tools.backwardsCompatiblePageTitleWithoutPath(pageName);
	}

	/**
	 * Returns the live list, not a copy: changes made through it affect toJson, recreateImages and
	 * any later setIconAdjustments.
	 */
	public ArrayList<ImageAdjustmentModel> getIconAdjustments() {
		return iconAdjustments;
	}

	/**
	 * Predicts the pixel height of the row from getActionLayout using the same heights: 52 is the
	 * 36 px header plus the 16 px footer. Example: a one-line title plus an icon gives 52 + 36 +
	 * 72 = 160.
	 */
	public int getSizeOfActionLayout() {
		int size = 52;

		if (isChangeTitle) {
			size += 36;
			// A title with a line break of any style (\r\n, \r or \n) takes a 72 px row, matching
			// the height chosen in getActionLayout; three or more lines still count as 72.
			if (getNewTitle().split("\r\n|\r|\n").length > 1) {
				size += 36;
			}
		}

		if (isChangeIcon) {
			size += 72;
		}

		if (isChangeAlignHor || isChangeAlignVert) {
			size += 36;
		}

		// The attributes row is 36 px for one attribute and 72 px when at least two are set,
		// because getActionLayout joins them with line breaks. For example, full icon plus rounded
		// gives 72.
		if (isChangeIsFullIcon || isChangeIsTransparent || isChangeIsRounded) {
			size += 36;

			if ((isChangeIsFullIcon && isChangeIsTransparent) || (isChangeIsRounded && isChangeIsTransparent)
					|| (isChangeIsFullIcon && isChangeIsRounded)) {
				size += 36;
			}
		}

		if (isChangeBackgroundColors) {
			size += 36;
		}

		if (isChangeBackgroundDirection) {
			size += 36;
		}

		if (isChangeTextColor) {
			size += 36;
		}

		if (isChangeTextSize) {
			size += 36;
		}

		return size;
	}

	/**
	 * Builds or returns the cached summary row. Each enabled change adds a sub-row of a 200 px
	 * prefix label, a 280 px data cell in the dark color and a 20 px border, all placed between a
	 * header and a footer. The radius and bottomMargin arguments are not read here, and on a cache
	 * hit none of the arguments take effect.
	 */
	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {

		// Both colors are turned into hex strings because every node is styled through inline
		// JavaFX CSS strings.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		// CLOSER_WIDTH = 200 + 280 + 20 = 500, so the header and footer span exactly one full
		// sub-row.
		int PREFIX_WIDTH = 200;
		int BORDER_WIDTH = 20;
		int DATA_WIDTH = 280;
		int CLOSER_WIDTH = PREFIX_WIDTH + DATA_WIDTH + BORDER_WIDTH;

		// A cached row is reused only while not dirty; otherwise clearVisuals runs first so images
		// held by the old row are released before a new HBox replaces it.
		if (line != null && !isDirty) {
			return line;
		} else {
			clearVisuals();
			line = new HBox(0);
			isDirty = false;
		}

		VBox changesContainer = new VBox();
		line.getChildren().add(changesContainer);

		Label ifPrefix = new Label(Messages.getString("ChangeButtonVisualsAction.changes_prefix")); //$NON-NLS-1$
		// In CSS radius order (top-left, top-right, bottom-right, bottom-left) the header rounds
		// its top two corners with the override radii, and the footer later rounds its bottom two.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ " " + overrideRadiusLeftBottom + " 0 0;" + "	-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "-fx-pref-width: " + CLOSER_WIDTH + "px;" + "-fx-text-fill: #ffffff;" + "-fx-font-weight: bold;"); //$NON-NLS-1$//$NON-NLS-2$
		changesContainer.getChildren().add(ifPrefix);

		// TITLE
		if (isChangeTitle) {
			String newTitle = getNewTitle();

			// The same line-split rule as getSizeOfActionLayout, so the drawn height and the
			// predicted size agree.
			int count = newTitle.split("\r\n|\r|\n").length; //$NON-NLS-1$
			int height = 36;
			if (count > 1)
				height = 72;

			HBox titleContainer = new HBox();
			Label titlePrefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_title_to")); //$NON-NLS-1$
			titlePrefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			titleContainer.getChildren().add(titlePrefix);

			Label title = new Label(newTitle);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			titleContainer.getChildren().add(title);

			// Space next to text
			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			titleContainer.getChildren().add(border);

			changesContainer.getChildren().add(titleContainer);
		}

		// TEXT SIZE
		if (isChangeTextSize) {
			// Any textSize of -1 or lower shows the automatic text; 0 or above shows the number
			// itself, so 14 shows "14".
			String description = Messages.getString("ChangeButtonVisualsAction.text_size_automatic"); //$NON-NLS-1$
			if (textSize > -1) {
				description = "" + textSize; //$NON-NLS-1$
			}

			int height = 36;

			HBox titleContainer = new HBox();
			Label titlePrefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_text_size_to")); //$NON-NLS-1$
			titlePrefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			titleContainer.getChildren().add(titlePrefix);

			Label title = new Label(description);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			titleContainer.getChildren().add(title);

			// Space next to text
			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			titleContainer.getChildren().add(border);

			changesContainer.getChildren().add(titleContainer);
		}

		// TEXT COLOR
		if (isChangeTextColor) {
			HBox container = new HBox();
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_text_color_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" //$NON-NLS-1$ //$NON-NLS-2$
					+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
			);
			container.getChildren().add(prefix);

			HBox dataContainer = new HBox();
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + " -fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
					+ "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(dataContainer);

			// The int is read as ARGB with its alpha bits, so the default -1 (all bits set) shows
			// as opaque white.
			String hexColor1 = ColorUtil.getHexStringFromColor(new java.awt.Color(textColor, true));

			Label bgColor = new Label(""); //$NON-NLS-1$
			bgColor.setStyle("-fx-background-color: " + hexColor1 + ";" //$NON-NLS-1$//$NON-NLS-2$
					+ "-fx-padding: 0 20 0 20;" + " -fx-pref-height: " + "32px;" + " -fx-pref-width: " + "32px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ "-fx-background-radius: 10 10 10 10;" + "-fx-text-fill: #ffffff;");
			dataContainer.getChildren().add(bgColor);

			// Margin top to align with text
			HBox.setMargin(bgColor, new Insets(2, 0, 0, 0));

			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ "	-fx-pref-height: 36px;" + "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			container.getChildren().add(border);

			changesContainer.getChildren().add(container);
		}

		// ALIGN
		if (isChangeAlignHor || isChangeAlignVert) {
			HBox container = new HBox();
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_text_alignment_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" //$NON-NLS-1$ //$NON-NLS-2$
					+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
			);
			container.getChildren().add(prefix);

			// Builds "vertical horizontal" from the localized words, for example vertical 2 and
			// horizontal 4 give "middle left". A value outside 1–3 or 4–6 adds no word, and a
			// vertical-only change leaves a trailing space.
			String description = ""; //$NON-NLS-1$
			if (isChangeAlignVert) {
				// Vertical: 1 = top, 2 = middle, 3 = bottom
				if (textAlignmentVertical == 1) {
					description += Messages.getString("TextAlignment.top"); //$NON-NLS-1$
				} else if (textAlignmentVertical == 2) {
					description += Messages.getString("TextAlignment.middle"); //$NON-NLS-1$
				} else if (textAlignmentVertical == 3) {
					description += Messages.getString("TextAlignment.bottom"); //$NON-NLS-1$
				}
				description += " "; //$NON-NLS-1$
			}
			if (isChangeAlignHor) {
				// Horizontal: 4 = left, 5 = center, 6 = right
				if (textAlignmentHorizontal == 4) {
					description += Messages.getString("TextAlignment.left"); //$NON-NLS-1$
				} else if (textAlignmentHorizontal == 5) {
					description += Messages.getString("TextAlignment.center"); //$NON-NLS-1$
				} else if (textAlignmentHorizontal == 6) {
					description += Messages.getString("TextAlignment.right"); //$NON-NLS-1$
				}
			}

			Label title = new Label(description);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + " -fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			container.getChildren().add(title);

			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ "	-fx-pref-height: 36px;" + "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			container.getChildren().add(border);

			changesContainer.getChildren().add(container);
		}

		// ICON
		if (isChangeIcon) {
			HBox container = new HBox();
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_icon_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + "72px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			container.getChildren().add(prefix);

			HBox dataContainer = new HBox();
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ " -fx-pref-height: " + "72px;" + "-fx-padding: 0 20 0 20;" //$NON-NLS-1$//$NON-NLS-2$
					+ "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(dataContainer);

			ImageView preview = new ImageView();
			// The preview is loaded from the editable image path for the current filename, scaled
			// to fit 64x64 with its ratio kept, inside a 72 px row.
			File imgFile = new File(ImageUtils.getEditableImagePathForExport(filename));
			Image image = new Image(imgFile.toURI().toString(), 64, 64, true, true);
			preview.setImage(image);
			// Only the local reference is cleared; the ImageView keeps the image until
			// emptyImageViews sets it to null.
			image = null;

			preview.setPreserveRatio(true);
			dataContainer.getChildren().add(preview);

			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ "	-fx-pref-height: 72px;" + "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			container.getChildren().add(border);
			changesContainer.getChildren().add(container);
		}

		// CHANGE ATTRIBUTES
		if (isChangeIsFullIcon || isChangeIsTransparent || isChangeIsRounded) {
			// Each enabled attribute adds its set or unset message, separated by "\n", so the line
			// count below equals the number of enabled attributes.
			String description = ""; //$NON-NLS-1$
			if (isChangeIsFullIcon) {
				if (isFullsizeIcon) {
					description += Messages.getString("ChangeButtonVisualsAction.set_icon_full_size"); //$NON-NLS-1$
				} else {
					description += Messages.getString("ChangeButtonVisualsAction.unset_icon_full_size"); //$NON-NLS-1$
				}
			}
			if (isChangeIsTransparent) {
				if (description.length() > 0)
					description += "\n"; //$NON-NLS-1$
				if (isBackgroundTransparent) {
					description += Messages.getString("ChangeButtonVisualsAction.set_background_transparent"); //$NON-NLS-1$
				} else {
					description += Messages.getString("ChangeButtonVisualsAction.unset_background_transparent"); //$NON-NLS-1$
				}
			}

			if (isChangeIsRounded) {
				if (description.length() > 0)
					description += "\n"; //$NON-NLS-1$
				if (isRoundedCorners) {
					description += Messages.getString("ChangeButtonVisualsAction.set_button_uses_rounded_corners"); //$NON-NLS-1$
				} else {
					description += Messages.getString("ChangeButtonVisualsAction.unset_button_uses_rounded_corners"); //$NON-NLS-1$
				}
			}

			// One attribute gives 36 px and two or three give 72 px, the same rule as in
			// getSizeOfActionLayout.
			int height = 36;
			if (description.split("\r\n|\r|\n").length > 1) //$NON-NLS-1$
				height += 36;

			HBox container = new HBox();
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_attributes")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			container.getChildren().add(prefix);

			Label title = new Label(description);
			title.setStyle("-fx-background-color: " + colorSecond + ";" + " -fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			);
			container.getChildren().add(title);

			// Space next to text
			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + height + "px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			container.getChildren().add(border);
			changesContainer.getChildren().add(container);
		}

		// BACKGROUND COLOR
		if (isChangeBackgroundColors) {
			HBox container = new HBox();
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_background_color_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" //$NON-NLS-1$ //$NON-NLS-2$
					+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
			);
			container.getChildren().add(prefix);

			HBox dataContainer = new HBox();
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + " -fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
					+ "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(dataContainer);

			// Both ints are read as ARGB, as for the text color.
			String hexColor1 = ColorUtil.getHexStringFromColor(new java.awt.Color(startColor, true));
			String hexColor2 = ColorUtil.getHexStringFromColor(new java.awt.Color(endColor, true));

			Label bgColor = new Label(""); //$NON-NLS-1$
			// The swatch always draws a top-to-bottom gradient from start to end color; the chosen
			// backgroundDirection is shown only in the next sub-row.
			bgColor.setStyle("-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + hexColor1 + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ hexColor2 + ");" + "-fx-padding: 0 20 0 20;" + " -fx-pref-height: " + "32px;" //$NON-NLS-1$ //$NON-NLS-2$
					+ " -fx-pref-width: " + "32px;" + "-fx-background-radius: 10 10 10 10;" //$NON-NLS-1$ //$NON-NLS-2$
					+ "-fx-text-fill: #ffffff;");
			dataContainer.getChildren().add(bgColor);

			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ "	-fx-pref-height: 36px;" + "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			container.getChildren().add(border);
			// Margin top to align with text
			HBox.setMargin(bgColor, new Insets(2, 0, 0, 0));

			changesContainer.getChildren().add(container);
		}

		if (isChangeBackgroundDirection) {
			HBox container = new HBox();
			Label prefix = new Label(Messages.getString("ChangeButtonVisualsAction.change_background_direction_to")); //$NON-NLS-1$
			prefix.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" + "-fx-pref-width: " + PREFIX_WIDTH + "px;" //$NON-NLS-1$ //$NON-NLS-2$
					+ "-fx-text-fill: #ffffff;" //$NON-NLS-1$
			);
			container.getChildren().add(prefix);

			HBox dataContainer = new HBox();
			dataContainer.setStyle("-fx-background-color: " + colorSecond + ";" + " -fx-pref-height: " + "36px;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "-fx-padding: 0 20 0 20;" //$NON-NLS-1$
					+ "-fx-pref-width: " + DATA_WIDTH + "px;" + "-fx-text-fill: #ffffff;"); //$NON-NLS-1$ //$NON-NLS-2$
			container.getChildren().add(dataContainer);

			// 2 = horizontal, 3 = diagonal, anything else is shown as vertical
			String imagePath = "bg_gradient_vertical.png"; //$NON-NLS-1$
			if (backgroundDirection == 2) {
				imagePath = "bg_gradient_horizontal.png"; //$NON-NLS-1$
			} else if (backgroundDirection == 3) {
				imagePath = "bg_gradient_diagonal.png"; //$NON-NLS-1$
			}
			// The arrow image comes from ImagePool at 32x32 and gets a 2 px top margin to center
			// it in the 36 px row.
			ImageView iconRun = new ImageView(ImagePool.get().getImage(imagePath, 32, 32));
			dataContainer.getChildren().add(iconRun);

			Label border = new Label(""); //$NON-NLS-1$
			border.setStyle("-fx-background-color: " + color + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ "	-fx-pref-height: 36px;" + "-fx-pref-width: " + BORDER_WIDTH + "px;" //$NON-NLS-1$//$NON-NLS-2$
			);
			container.getChildren().add(border);

			// Margin top to align with text
			HBox.setMargin(iconRun, new Insets(2, 0, 0, 0));

			changesContainer.getChildren().add(container);
		}

		// END
		Label end = new Label(""); //$NON-NLS-1$
		// A 16 px footer closes the block; this height is part of the 52 px base in
		// getSizeOfActionLayout.
		end.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 " + overrideRadiusLeftTop //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
				+ " " + overrideRadiusLeftBottom + ";" + "  -fx-pref-height: 16px;" + "-fx-padding: 0 0 0 20;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ "-fx-pref-width: " + CLOSER_WIDTH + "px;" + "-fx-text-fill: #ffffff;" + "-fx-font-weight: bold;"); //$NON-NLS-1$//$NON-NLS-2$
		changesContainer.getChildren().add(end);
		// topMargin offsets the whole column of sub-rows inside line.
		HBox.setMargin(changesContainer, new Insets(topMargin, 0, 0, 0));

		return line;
	}

	/**
	 * Copy the icon of this action to a new timestamped file and use that
	 * file from now on.
	 */
	public void recreateImages() {

		// Runs only when the icon is changed. The current file is read from the icons directory
		// and written under a new name there, and filename switches to the new name only if
		// writing succeeds.
		if (isChangeIcon) {
			boolean resizeIcon = true;

			// filename is taken relative to Api.getIconsDir(), while the preview in
			// getActionLayout uses ImageUtils.getEditableImagePathForExport for the same name.
			String currentImagePath = Api.getIconsDir() + File.separator + getFilename();
			String extension = ".png"; //$NON-NLS-1$
			// The extension is chosen by a substring test on the whole path, and ".gif" wins over
			// ".jpg". For example "a.jpg" gives ".jpg", "a.gif" gives ".gif", and "a.jpeg" or
			// "a.webp" fall back to ".png".
			if (currentImagePath.toLowerCase().contains(".jpg")) { //$NON-NLS-1$
				extension = ".jpg"; //$NON-NLS-1$
			}
			if (currentImagePath.toLowerCase().contains(".gif")) { //$NON-NLS-1$
				// Gifs are copied as they are, not resized.
				extension = ".gif"; //$NON-NLS-1$
				resizeIcon = false;
			}

			// The name is the current time in milliseconds plus the extension; the loop retries
			// until no file with that name exists, so an existing icon is never overwritten.
			String filename = new Date().getTime() + extension;
			String destinationPath = Api.getIconsDir() + File.separator + filename;
			while (new File(destinationPath).exists()) {
				filename = new Date().getTime() + extension;
				destinationPath = Api.getIconsDir() + File.separator + filename;
			}

			boolean success = true;
			try {
				if (resizeIcon) {
					// Non-GIF icons are rewritten to fit within 128x128 as ARGB images, so a large
					// source is stored smaller; GIFs are copied byte for byte.
					Thumbnails.of(currentImagePath).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB)
							.toFile(destinationPath);
				} else {
					Files.copy(new File(currentImagePath), new File(destinationPath));
				}
			} catch (IOException error) {
				// Only IOException is caught; on failure the old filename is kept and the error is
				// logged below.
				success = false;
			}

			if (!success) {
				Logger.get().logError("Actions", //$NON-NLS-1$
						"Touch Portal could not recreate images. Button may not function proper anymore."); //$NON-NLS-1$
			} else {
				setFilename(filename);
			}

			// Adjustments are reapplied even if the copy failed, then using the old filename, from
			// the normal icon path to the altered icon path of the current name.
			if (getIconAdjustments().size() > 0) {
				ImageUtils.reApplyIconAdjustmentsToUpdateImageFile(new ProcessingListener() {
					@Override
					public void onFinished() {
						// Once the altered file exists it is sent with both coordinates -1 and
						// this action's current filename.
						ImageUtils.sendAlteredImage(-1, -1, ChangeButtonVisualsAction.this.getFilename());
					}

					@Override
					public void onFailed() {
					}
				}, Api.getNormalIconPath(getFilename()), Api.getAlteredIconPath(getFilename()), getIconAdjustments());
			}

		}

	}

	public boolean isChangeBackgroundDirection() {
		return isChangeBackgroundDirection;
	}

	public void setChangeBackgroundDirection(boolean isChangeBackgroundDirection) {
		this.isChangeBackgroundDirection = isChangeBackgroundDirection;
	}

	public int getBackgroundDirection() {
		return backgroundDirection;
	}

	public void setBackgroundDirection(int backgroundDirection) {
		this.backgroundDirection = backgroundDirection;
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	/**
	 * Call after changing any value shown in the summary; without it getActionLayout keeps
	 * returning the old row.
	 */
	public void setIsDirty() {
		isDirty = true;
	}

	/**
	 * The field keeps its own list object: it is cleared first and then filled from the argument,
	 * so the argument must not be the list returned by getIconAdjustments, or it is emptied before
	 * the copy.
	 */
	public void setIconAdjustments(ArrayList<ImageAdjustmentModel> iconAdjustments) {
		this.iconAdjustments.clear();
		this.iconAdjustments.addAll(iconAdjustments);
	}
}
