package app.integrations.xsplit.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: the active XSplit scene changes to (or away from) a scene.
 */
public class XSplitOnSceneChangeEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "XSPLIT_ON_SCENE_CHANGE_EVENT";

	/** Name of the scene. */
	private static final String KEY_SCENE_NAME = "kSN";
	/** 1 to match every other scene. */
	private static final String KEY_NOT_EQUAL = "kNE";

	public XSplitOnSceneChangeEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When XSplit scene changes");
		setInfo("kMN", Messages.getString("XSplitOnSceneChangeEvent.menu_name"));
		setInfo("kCI", 8);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		addData(KEY_SCENE_NAME, "");
		// Stored as the Integer 0. isDoesNotEqual matches only the Integer 1, so any other number,
		// or a 1 held as a Long or a String, reads as "changes to".
		addData(KEY_NOT_EQUAL, 0);
	}

	/** Name of the scene. */
	public String getSceneName() {
		Object value = getData(KEY_SCENE_NAME);
		// A missing value reads as empty. The name is returned as stored, without state
		// replacement.
		return value == null ? "" : value.toString();
	}

	/** True when the event matches every scene but this one. */
	public boolean isDoesNotEqual() {
		return Integer.valueOf(1).equals(getData(KEY_NOT_EQUAL));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Built once and reused after that. The size and radius arguments are never read.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "Integration.when_scene");
		// Choice 0 ("changes to") and choice 1 ("changes away from") are the values isDoesNotEqual
		// tests.
		IntegrationLayouts.choice(container, this, KEY_NOT_EQUAL, false, 0, "Integration.changes_to", 1, "Integration.changes_away_from");
		IntegrationLayouts.field(container, this, KEY_SCENE_NAME, true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
