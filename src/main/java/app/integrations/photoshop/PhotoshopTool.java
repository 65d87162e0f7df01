package app.integrations.photoshop;

import java.util.ArrayList;

/**
 * A Photoshop tool. The name is what the current-tool state holds and what flows compare with.
 */
public class PhotoshopTool {

	/** The tools that can be chosen in flows. */
	public static final ArrayList<PhotoshopTool> toolsList = new ArrayList<PhotoshopTool>();
	static {
		// Order matters: the first entry is the fallback of getToolByName and the default of
		// PhotoShopOnToolChangedEvent. The layout choice lists the tools in this order.
		toolsList.add(new PhotoshopTool("moveTool", "Move Tool"));
		toolsList.add(new PhotoshopTool("marqueeRectTool", "Rectangular Marquee Tool"));
		toolsList.add(new PhotoshopTool("lassoTool", "Lasso Tool"));
		toolsList.add(new PhotoshopTool("magicWandTool", "Magic Wand Tool"));
		toolsList.add(new PhotoshopTool("cropTool", "Crop Tool"));
		toolsList.add(new PhotoshopTool("eyedropperTool", "Eyedropper Tool"));
		toolsList.add(new PhotoshopTool("spotHealingBrushTool", "Spot Healing Brush Tool"));
		toolsList.add(new PhotoshopTool("paintbrushTool", "Brush Tool"));
		toolsList.add(new PhotoshopTool("cloneStampTool", "Clone Stamp Tool"));
		toolsList.add(new PhotoshopTool("historyBrushTool", "History Brush Tool"));
		toolsList.add(new PhotoshopTool("eraserTool", "Eraser Tool"));
		toolsList.add(new PhotoshopTool("gradientTool", "Gradient Tool"));
		toolsList.add(new PhotoshopTool("blurTool", "Blur Tool"));
		toolsList.add(new PhotoshopTool("dodgeTool", "Dodge Tool"));
		toolsList.add(new PhotoshopTool("penTool", "Pen Tool"));
		toolsList.add(new PhotoshopTool("typeCreateOrEditTool", "Horizontal Type Tool"));
		toolsList.add(new PhotoshopTool("pathComponentSelectTool", "Path Selection Tool"));
		toolsList.add(new PhotoshopTool("rectangleTool", "Rectangle Tool"));
		toolsList.add(new PhotoshopTool("handTool", "Hand Tool"));
		toolsList.add(new PhotoshopTool("zoomTool", "Zoom Tool"));
	}

	private final String id;
	private final String name;

	private PhotoshopTool(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The tool with the given name (ignoring case), or the first tool when no tool has that name.
	 */
	public static PhotoshopTool getToolByName(String name) {
		// Matches on the display name, not the id. A null or unknown name returns the first tool,
		// Move Tool, so the result is never null.
		for (PhotoshopTool tool : toolsList) {
			if (tool.name.equalsIgnoreCase(name)) {
				return tool;
			}
		}
		return toolsList.get(0);
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Returns the display name, which is the value PhotoShopOnToolChangedEvent stores as its
		// default.
		return name;
	}
}
