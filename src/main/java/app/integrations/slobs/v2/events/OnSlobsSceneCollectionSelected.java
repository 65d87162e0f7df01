package app.integrations.slobs.v2.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;
import app.integrations.slobs.v2.StreamlabsObsNode;

import javafx.scene.layout.Pane;

/**
 * Event: the active Streamlabs OBS scene collection changes to (or away from) a collection.
 */
public class OnSlobsSceneCollectionSelected extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "SLOBS_ON_SCENE_COLLECTION_SELECTED_EVENT";

	/** Id of the scene collection. */
	private static final String KEY_COLLECTION_ID = "kSCI";
	/** Name of the scene collection. */
	private static final String KEY_COLLECTION_NAME = "kSCN";
	/** 1 to match every other collection. */
	private static final String KEY_NOT_EQUAL = "kNE";

	public OnSlobsSceneCollectionSelected() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When Streamlabs OBS scene collection changes");
		setInfo("kMN", Messages.getString("OnSlobsSceneCollectionSelected.menu_name"));
		setInfo("kCI", 7);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Both the id and the name are stored, but the layout edits only the name.
		addData(KEY_COLLECTION_ID, "");
		addData(KEY_COLLECTION_NAME, "");
		// New events match the chosen collection itself (0).
		addData(KEY_NOT_EQUAL, 0);
	}

	/** The scene collection the event waits for. */
	public StreamlabsObsNode getSceneCollection() {
		// String.valueOf turns a missing value into the text "null", not an empty string. Each
		// call returns a new node.
		return new StreamlabsObsNode(String.valueOf(getData(KEY_COLLECTION_ID)), String.valueOf(getData(KEY_COLLECTION_NAME)));
	}

	/** True when the event matches every collection but this one. */
	public boolean isDoesNotEqual() {
		// Only an Integer equal to 1 counts; any other value, including null, matches the chosen
		// collection itself.
		return Integer.valueOf(1).equals(getData(KEY_NOT_EQUAL));
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnSlobsSceneCollectionSelected.prefix");
		// Stores 0 for "changes to" and 1 for "changes away from", the values isDoesNotEqual
		// reads.
		IntegrationLayouts.choice(container, this, KEY_NOT_EQUAL, false, 0, "Integration.changes_to", 1, "Integration.changes_away_from");
		IntegrationLayouts.field(container, this, KEY_COLLECTION_NAME, true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
