/*
 * Builds the nine edge options (each with typed, ranged settings) and turns option settings into
 * JavaFX inline CSS strings. Options created with a third argument of 1 are rendered from a live
 * GraphicsUpgradeOption through getBackgroundCssForOption. Options created with 2 (ids 5, 6, 9)
 * are rendered from stored JSON through getPageBackgroundCss. Both paths scale most size settings
 * as a percentage of the shorter side of the area being drawn. The option ids and the choice
 * strings set up in the constructor must match the switch labels in the CSS builders.
 */
package app.upgrades.model;

import app.frames.Messages;
import app.upgrades.BaseUpgradeModel;
import app.upgrades.GraphicsUpgradeOption;
import app.upgrades.GraphicsUpgradeOptionSetting;
import app.upgrades.UpgradeWarningInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EdgeGraphicsUpgradeModel extends BaseUpgradeModel {
	public EdgeGraphicsUpgradeModel() {
		// Empties the inherited options list first, so after construction it holds only the nine
		// options added below, in id order.
		options.clear();
		/**
		 * BORDER UPGRADES
		 */
		GraphicsUpgradeOption option = new GraphicsUpgradeOption(1, "Square Border", 1);

		// Each int setting carries its allowed range (kT here is 1 to 20). The CSS builders read
		// kT, kM and kR as percentages of the shorter side, not as pixels.
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));

		options.add(option);

		// Only this option defines kR. getCssBorderOption also serves id 1, which has no kR, so
		// for id 1 it reads the default 0 and draws square corners.
		option = new GraphicsUpgradeOption(2, "Rounded Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kR", "int", "Border Roundness", 1, 40));
		options.add(option);

		// No roundness setting is offered because getCssBorderCirculairOption always emits a fixed
		// radius of 500.
		option = new GraphicsUpgradeOption(3, "Max Rounded Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);

		// getBackgroundCssForOption has no case for id 4, so for this option it returns the empty
		// string.
		option = new GraphicsUpgradeOption(4, "Label Line Background", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Label Color"));
		options.add(option);

		// "Color Row or Column"
		option = new GraphicsUpgradeOption(5, "Color Rows or Colums", 2);
		// These strings must equal the case labels in getColumnsAndRowColoring character for
		// character. A stored value that matches no label yields only a border colour.
		ArrayList<String> rowColumnOptions = new ArrayList<String>();
		rowColumnOptions.add("Rows Bottom");
		rowColumnOptions.add("Rows Top");
		rowColumnOptions.add("Rows Top & Bottom");
		rowColumnOptions.add("Columns Left");
		rowColumnOptions.add("Columns Right");
		rowColumnOptions.add("Columns Left & Right");
		option.addSetting(new GraphicsUpgradeOptionSetting("kRC", "choice", "Color Row or Columm:", rowColumnOptions, "Rows Bottom"));
		// kCC is read as a plain count of rows or columns, not as a percentage, and is capped at
		// the grid's row or column count when rendered.
		option.addSetting(new GraphicsUpgradeOptionSetting("kCC", "int", "Row or Column count", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBC", "color", "Color"));
		options.add(option);

		// "Page Border"
		option = new GraphicsUpgradeOption(6, "Page Border", 2);
		// kBS becomes a percentage of the shorter field side in getBorderColoring; 0 gives a
		// zero-width border.
		option.addSetting(new GraphicsUpgradeOptionSetting("kBS", "int", "Border size", 0, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBC", "color", "Color"));
		options.add(option);

		option = new GraphicsUpgradeOption(7, "Circle Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);

		// The same list backs both single-sided options. Its entries must match the side switches
		// in getCssSingleSidedBorderOption and getPageSingleSidedBorder.
		ArrayList<String> sides = new ArrayList<String>();
		sides.add("Left");
		sides.add("Right");
		sides.add("Top");
		sides.add("Bottom");
		option = new GraphicsUpgradeOption(8, "Single Sided Border", 1);
		option.addSetting(new GraphicsUpgradeOptionSetting("kT", "int", "Border Thickness", 1, 20));
		option.addSetting(new GraphicsUpgradeOptionSetting("kC", "color", "Border Color"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Side:", sides, "Bottom"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kM", "int", "Outer Margin", 0, 20));
		options.add(option);

		// This page-level variant has a default side of Top and allows kBS up to 50 percent,
		// against 20 for the other percentage settings.
		option = new GraphicsUpgradeOption(9, "Single Side Border", 2);
		option.addSetting(new GraphicsUpgradeOptionSetting("kO", "choice", "Side", sides, "Top"));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBS", "int", "Size", 0, 50));
		option.addSetting(new GraphicsUpgradeOptionSetting("kBC", "color", "Color"));
		options.add(option);

	}

	@Override
	public String getTitle() {
		return "Edges Graphics Upgrade";
	}

	/**
	 * The same id, 101, is passed to UpgradeWarningInfo in getUpgradeWarningInfo.
	 */
	@Override
	public int getId() {
		return 101;
	}

	@Override
	public BaseUpgradeModel newInstance() {
		// Returns a fresh model whose constructor rebuilds its own option list rather than sharing
		// this instance's.
		return new EdgeGraphicsUpgradeModel();
	}

	/**
	 * Dispatches on option id to one of four builders; a null option or an id not listed (4, 5, 6,
	 * 9) yields "". maxRoundness is only used by the circle case, and rawSizeWidth/rawSizeHeight
	 * set the percentage base.
	 */
	public static String getBackgroundCssForOption(GraphicsUpgradeOption option, int rawSizeWidth, int rawSizeHeight, String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, double maxRoundness) {
		String result = "";

		if (option == null)
			return result;

		switch (option.getId()) {
		case 1: // BORDER
		case 2: // ROUNDED BORDER
			result = getCssBorderOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		case 3: // MAX ROUNDED BORDER
			result = getCssBorderCirculairOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;
		case 7: // CIRCLE BORDER
			result = getCssCircleBackgroundOption(option, bgColor1, bgColor2, bgDirection, isTransparent, maxRoundness, rawSizeWidth, rawSizeHeight);
			break;

		case 8: // Single Sided
			result = getCssSingleSidedBorderOption(option, bgColor1, bgColor2, bgDirection, isTransparent, rawSizeWidth, rawSizeHeight);
			break;

		default:
			break;
		}

		return result;
	}

	/**
	 * Emits an optional gradient background, then a solid border on one side only, by pairing a
	 * per-side border-style with a matching per-side width.
	 */
	private static String getCssSingleSidedBorderOption(GraphicsUpgradeOption option, String bgColor1,
			String bgColor2, int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";

		if (!isTransparent) {
			// Every builder in this group shares this mapping: direction 2 is left to right, 3 is
			// top-left to bottom-right, and any other value is top to bottom. When isTransparent
			// is true, no background rule is emitted at all.
			if (bgDirection == 2) { // HORIZONTAL LEFT->RIGHT
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) { // DIAGONAL LEFT_TOP->RIGHT_BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else { // default == VERTICAL TOP->BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}

		int size = option.getSettingsValue("kT", 1);
		// Thickness is a percentage of the shorter side, truncated. For example, a 300x400 area
		// with kT 4 gives 300 * 0.01 * 4 = 12 px.
		size = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * size);
		int margin = option.getSettingsValue("kM", 0);
		margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);

		String color = option.getSettingsValue("kC", "#ffffff");
		String side = option.getSettingsValue("kO", "Bottom");
		// A side value matching no case emits neither style nor width, leaving only the colour
		// rule.
		switch (side) {
		case "Left":
			css += "-fx-border-style: none none none solid;";
			css += "-fx-border-width: 0 0 0 " + size + ";";
			break;
		case "Right":
			css += "-fx-border-style: none solid none none;";
			css += "-fx-border-width: 0 " + size + " 0 0;";
			break;
		case "Top":
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: " + size + " 0 0 0;";
			break;
		case "Bottom":
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 " + size + " 0;";
			break;
		default:
			break;
		}

		css += "-fx-border-color: " + color + ";";

		return css;
	}

	/**
	 * Sizes the node to a circle of diameter twice the given roundness (less the margin) and
	 * rounds both border and background to that radius.
	 */
	private static String getCssCircleBackgroundOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, double maxRoundness, int rawSizeWidth, int rawSizeHeight) {
		String css = "";

		if (!isTransparent) {
			if (bgDirection == 2) { // HORIZONTAL LEFT->RIGHT
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) { // DIAGONAL LEFT_TOP->RIGHT_BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else { // default == VERTICAL TOP->BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}
		int size = option.getSettingsValue("kT", 1);
		size = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * size);
		int margin = option.getSettingsValue("kM", 0);
		margin = (int) (Math.min(rawSizeHeight, rawSizeWidth) * 0.01f * margin);

		// The margin shrinks the radius. For example, maxRoundness 60 on a 200x300 area with kM 5
		// gives a margin of 10 and a radius of 50, so the width rules become 100.0.
		maxRoundness = maxRoundness - margin;

		String color = option.getSettingsValue("kC", "#ffffff");

		// Only the width trio is pinned; no height rule is emitted here. Concatenating a double
		// prints a decimal, such as 100.0.
		css += "-fx-pref-width: " + (maxRoundness * 2) + ";";
		css += "-fx-min-width: " + (maxRoundness * 2) + ";";
		css += "-fx-max-width: " + (maxRoundness * 2) + ";";

		css += "-fx-border-radius: " + (maxRoundness) + ";";
		css += "-fx-background-radius: " + (maxRoundness) + ";";

		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + size + ";";

		return css;
	}

	/**
	 * Uses a fixed radius of 500 for both border and background instead of deriving one from the
	 * size. kM is not read in this builder.
	 */
	private static String getCssBorderCirculairOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";

		if (!isTransparent) {
			if (bgDirection == 2) { // HORIZONTAL LEFT->RIGHT
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) { // DIAGONAL LEFT_TOP->RIGHT_BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else { // default == VERTICAL TOP->BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}

		int size = option.getSettingsValue("kT", 1);
		String color = option.getSettingsValue("kC", "#ffffff");
		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		int lineSize = (int) ((lowestRibOfRectangle) * 0.01f * size);

		css += "-fx-border-radius: 500;";
		css += "-fx-background-radius: 500;";
		css += "-fx-border-color: " + color + ";";
		// Math.max keeps at least a 1 px border when truncation would give 0. For example, a 50 px
		// shorter side with kT 1 gives 0.5, which truncates to 0, so the width becomes 1.
		css += "-fx-border-width: " + Math.max(lineSize, 1) + ";";

		return css;
	}

	private static String getCssBorderOption(GraphicsUpgradeOption option, String bgColor1, String bgColor2, int bgDirection, boolean isTransparent, int rawSizeWidth, int rawSizeHeight) {
		String css = "";

		if (!isTransparent) {
			if (bgDirection == 2) { // HORIZONTAL LEFT->RIGHT
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + bgColor1 + ", " + bgColor2 + ");";
			} else if (bgDirection == 3) { // DIAGONAL LEFT_TOP->RIGHT_BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			} else { // default == VERTICAL TOP->BOTTOM
				css = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " + bgColor1 + ", " + bgColor2 + ");";
			}
		}

		int size = option.getSettingsValue("kT", 1);
		String color = option.getSettingsValue("kC", "#ffffff");
		int roundness = option.getSettingsValue("kR", 0);
		int lowestRibOfRectangle = Math.min(rawSizeWidth, rawSizeHeight);
		// The radius uses the same percentage rule as thickness. For example, a 200 px shorter
		// side with kR 10 gives a radius of 20.
		int radius = (int) (lowestRibOfRectangle * 0.01f * roundness);
		int lineSize = (int) (lowestRibOfRectangle * 0.01f * size);

		css += "-fx-border-radius: " + radius + ";";
		// The background is rounded 2 px more than the border, so a radius of 20 gives a
		// background radius of 22.
		css += "-fx-background-radius: " + (radius + 2) + ";";
		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + Math.max(lineSize, 1) + ";";

		return css;
	}

	/**
	 * Reads optionId with optInt, so a missing key gives 0 and falls through to "". Only ids 5, 6
	 * and 9 produce CSS here.
	 */
	public static String getPageBackgroundCss(JSONObject data, float columnCount, float rowCount, float fieldWidth, float fieldHeight) {
		int optionId = data.optInt("optionId");
		switch (optionId) {
		case 5:
			return getColumnsAndRowColoring(data, columnCount, rowCount, fieldWidth, fieldHeight);
		case 6:
			return getBorderColoring(data, fieldWidth, fieldHeight);
		case 9:
			return getPageSingleSidedBorder(data, fieldWidth, fieldHeight);
		}
		return "";
	}

	private static String getPageSingleSidedBorder(JSONObject data, float fieldWidth, float fieldHeight) {
		String css = "";
		String color = "#ffffff";
		int size = 1;
		String side = "Top";
		float onePercent = 0.01f * Math.min(fieldWidth, fieldHeight);

		// Expects data.data.array to be a list of objects, each holding one or more setting keys.
		// A missing "data" or "array" throws JSONException. When a key repeats, the last item
		// wins.
		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			if (item.has("kBS")) {
				size = item.getInt("kBS");
				// Percent to pixels uses the shorter field side. For example, fields of 250x500
				// with kBS 8 give 2.5 * 8 = 20.
				size = (int) (size * onePercent);
			}
			if (item.has("kBC")) {
				color = item.getString("kBC");
				// Keeps the stored string from its fourth character onward, then wraps it as "#" +
				// rest + "FF". A string shorter than three characters makes substring throw.
				color = "#" + color.substring(3) + "FF";
			}
			if (item.has("kO")) {
				side = item.getString("kO");
			}
		}

		switch (side) {
		case "Left":
			css += "-fx-border-style: none none none solid;";
			css += "-fx-border-width: 0 0 0 " + size + ";";
			break;
		case "Right":
			css += "-fx-border-style: none solid none none;";
			css += "-fx-border-width: 0 " + size + " 0 0;";
			break;
		case "Top":
			css += "-fx-border-style: solid none none none;";
			css += "-fx-border-width: " + size + " 0 0 0;";
			break;
		case "Bottom":
			css += "-fx-border-style: none none solid none;";
			css += "-fx-border-width: 0 0 " + size + " 0;";
			break;
		default:
			break;
		}

		css += "-fx-border-color: " + color + ";";

		return css;
	}

	/**
	 * Emits a uniform border on all four sides, using the page colour and a percentage-scaled
	 * width; without kBS the width stays 1 and the colour stays #ffffff.
	 */
	private static String getBorderColoring(JSONObject data, float fieldWidth, float fieldHeight) {
		String css = "";
		String color = "#ffffff";
		int size = 1;
		float onePercent = 0.01f * Math.min(fieldWidth, fieldHeight);

		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			if (item.has("kBS")) {
				size = item.getInt("kBS");
				size = (int) (size * onePercent);
			}
			if (item.has("kBC")) {
				color = item.getString("kBC");
				// Applies the same colour rewrite as getPageSingleSidedBorder; both rewrites must
				// stay in step.
				color = "#" + color.substring(3) + "FF";

			}
		}
		css += "-fx-border-color: " + color + ";";
		css += "-fx-border-width: " + size + ";";
		return css;

	}

	/**
	 * Paints whole rows or columns by giving the chosen edges a border as thick as that many grid
	 * cells, with defaults of one column on the right in white.
	 */
	private static String getColumnsAndRowColoring(JSONObject data, float columnCount, float rowCount, float fieldWidth, float fieldHeight) {
		String css = "";

		String color = "#ffffff";
		int count = 1;
		String type = "Columns Right";

		JSONArray dataArray = data.getJSONObject("data").getJSONArray("array");
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.getJSONObject(i);
			if (item.has("kRC")) {
				type = item.getString("kRC");
			}
			if (item.has("kCC")) {
				count = item.getInt("kCC");
			}
			if (item.has("kBC")) {
				color = item.getString("kBC");
				color = "#" + color.substring(3) + "FF";
			}
		}

		// One cell's height and width are derived from the field size and grid counts passed in.
		float rowSize = fieldHeight / rowCount;
		float columnSize = fieldWidth / columnCount;

		css += "-fx-border-color: " + color + ";";
		switch (type) {
		case "Rows Bottom":
			// The count is capped at rowCount. For example, fieldHeight 300 with 10 rows and kCC 3
			// gives 30 * 3 = 90.0; kCC 15 would cap at 10 rows, giving 300.0.
			css += "-fx-border-width: 0 0 " + (rowSize * Math.min(count, rowCount)) + " 0;";
			css += "-fx-border-style: none none solid none;";
			break;
		case "Rows Top":
			css += "-fx-border-width: " + (rowSize * Math.min(count, rowCount)) + " 0 0 0;";
			css += "-fx-border-style: solid none none none;";
			break;
		case "Rows Top & Bottom":
			css += "-fx-border-width: " + (rowSize * Math.min(count, rowCount)) + " 0 " + (rowSize * Math.min(count, rowCount)) + " 0;";
			css += "-fx-border-style: solid none solid none;";
			break;
		case "Columns Right":
			css += "-fx-border-width: 0 " + (columnSize * Math.min(count, columnCount)) + " 0 0;";
			css += "-fx-border-style: none solid none none;";
			break;
		case "Columns Left":
			css += "-fx-border-width: 0 0 0 " + (columnSize * Math.min(count, columnCount)) + ";";
			css += "-fx-border-style: none none none solid;";
			break;

		case "Columns Left & Right":
			css += "-fx-border-width: 0 " + (columnSize * Math.min(count, columnCount)) + " 0 " + (columnSize * Math.min(count, columnCount)) + ";";
			css += "-fx-border-style: none solid none solid;";
			break;
		}
		return css;
	}

	@Override
	public UpgradeWarningInfo getUpgradeWarningInfo() {
		// Builds a new warning object on each call, using the same id 101 as getId and looking up
		// its title and text by message key.
		return new UpgradeWarningInfo(101, -1, Messages.getString("EdgeGraphicsUpgrade.buy_on_mobile_warning_title"), Messages.getString("EdgeGraphicsUpgrade.buy_on_mobile_warning_text"), "/resources/promo_page_edge_gu.png", "https://www.app-vendor.example/faq.php?faqId=what-is-the-edge-graphics-upgrade");
	}
}
