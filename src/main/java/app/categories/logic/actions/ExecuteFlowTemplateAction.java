/*
 * Holds the id of a flow template and, when run, looks the template up in TemplateManager and
 * hands its flow to ExecuteFlowThread along with the current page's path and name. The id is the
 * only data kept, written to and read from JSON under the key kFI. The layout row shows a prefix
 * label and a drop-down. Clicking the drop-down opens a FlowSelectorStage, whose callback stores
 * the chosen flow's id and updates the drop-down text. A template that no longer exists is logged
 * when the action runs and reported as gone in the text views.
 */
package app.categories.logic.actions;

import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.flows.stages.FlowSelectorStage;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.pages.PageManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.flows.FlowTemplate;
import app.section.flows.TemplateManager;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.awt.Color;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ExecuteFlowTemplateAction extends BaseAction {

	private static final long serialVersionUID = 2564443539885130466L;

	public static final String TYPE = "EXECUTE_TEMPLATE_ACTION";

	private static final String PRETTY_TYPE = "Execute Template";

	public static final int THEME_COLOR_INDEX = 9;

	// Json keys
	private static final String KEY_FLOW_ID = "kFI";

	// data
	private int flowId = -1;

	// UI
	private ComboBox<FlowTemplate> valueCombobox;
	private DropDownMultiLevel flowSelector = null;

	@Override
	public void clearVisuals() {
		// The combo box is torn down only if one was built; the superclass clear runs in either
		// case.
		if (valueCombobox != null) {
			valueCombobox.getItems().clear();
			valueCombobox.setCellFactory(null);
			valueCombobox = null;
		}
		super.clearVisuals();
	}

	@Override
	public void doAction(LocalStates localStates) {
		// Entry point without a grid location. It logs that flows are not meant to be triggered
		// this way, then runs with a null location and a false initial state.
		Logger.get().logError("Action Flow",
				"A flow should not be triggered directly. Button specific functionality may not function properly.");
		doAction(null, false, localStates);
	}

	public void doAction(GridLocation loc, boolean initialBooleanState, LocalStates localStates) {

		String pageId = StateStore.getInstance().getSession().getCurrentPagePath();
		String pageName = PageManager.get().getPageNameFromPath(pageId);

		FlowTemplate flow = TemplateManager.get().getFlowById(flowId);

		// A missing template only produces a log entry; nothing runs and the caller gets no
		// exception.
		if (flow != null) {

			ExecuteFlowThread thread = new ExecuteFlowThread(flow.getFlow(), pageId, loc, initialBooleanState, pageName,
					localStates);
			thread.run();
		} else {
			Logger.get().logError("Actions", "Cannot run template flow with id " + flowId + " as it does not exist.");
		}

	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {

		JSONObject jsonObject = new JSONObject();

		// For id 3 the object holds KEY_TYPE set to EXECUTE_TEMPLATE_ACTION and kFI set to 3.
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_FLOW_ID, flowId);

		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);

		// If kFI is absent, the current id is kept, which is -1 for a new action. getInt throws if
		// the value cannot be read as a number.
		if (jsonObject.has(KEY_FLOW_ID)) {
			flowId = jsonObject.getInt(KEY_FLOW_ID);
		}

	}

	@Override
	public String toDetailedString() {
		return "Executing flow: " + getUserDataString();
	}

	public int getFlowId() {
		return flowId;
	}

	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		FlowTemplate flow = TemplateManager.get().getFlowById(flowId);

		// For a removed template with id 7 this returns "Flow with id 7 (does not exist anymore)".
		if (flow == null) {
			return "Flow with id " + flowId + " (does not exist anymore)";
		}

		return flow.getName();
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom, Hyperlink errorLabel, int level) {

		// The level is set before the cache check, so it is updated even when the cached row is
		// returned.
		this.setLevel(level);

		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());

		// The row is built once and then reused; margins and radii passed on later calls have no
		// effect.
		if (line != null) {
			return line;
		}

		line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("ExecuteTemplateAction.prefix"));
		// The left corners take the override radii and the right corners are square where the
		// value container continues.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: " + overrideRadiusLeftTop
				+ " 0 0 " + overrideRadiusLeftBottom + ";" + " -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");

		line.getChildren().add(ifPrefix);

		StackPane valueContainer = new StackPane();

		valueContainer.setStyle("-fx-background-color: " + color + ";" + "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;" + "-fx-background-radius: 0 10 10 0;" + "-fx-text-fill: #ffffff;");

		FlowTemplate flow = TemplateManager.get().getFlowById(flowId);

		// Clicking the drop-down opens the flow menu. Its text is set here only when the stored id
		// still resolves to a template.
		flowSelector = new DropDownMultiLevel((view) -> showFlowMenu());

		flowSelector.setColor(colorSecond, color);

		if (flow != null) {
			flowSelector.setText(flow.getName());
		}

		flowSelector.fit();

		valueContainer.getChildren().add(flowSelector);

		line.getChildren().add(valueContainer);

		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));

		return line;
	}

	private void showFlowMenu() {

		// colors
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));

		// The callback stores the chosen flow's id and shows its name in the drop-down, so the row
		// updates without being rebuilt.
		FlowSelectorStage select = new FlowSelectorStage(400, 400, colorLight, colorDark, true, (value) -> {

			String prettyName = value.getFlow().getName();
			int id = value.getFlow().getId();

			setFlowId(id);

			flowSelector.setText(prettyName);

		});

		// Places the 400 by 400 stage on screen relative to the drop-down, with the main stage as
		// its owner.
		Tools.setLocationStageInScreen(select, 400, 400,flowSelector);

		select.initOwner(MainStage.ref);
		select.show();

	}

}
