package app.integrations.xsplit.actions;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Action: starts an XSplit broadcast on one of the configured streams.
 */
public class XSplitStartBroadcastAction extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "XSPLIT_START_BROADCAST_ACTION";

	/** Name of the broadcast stream. */
	private static final String KEY_STREAM = "kBS";

	public XSplitStartBroadcastAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "XSplit start broadcast");
		setInfo("kMN", Messages.getString("XSplitStartBroadcastAction.menu_name"));
		setInfo("kCI", 8);
		setInfo("kColorIndex", 3);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The stream starts empty until the user fills in the field.
		addData(KEY_STREAM, "");
	}

	/** Sets the broadcast stream to start. */
	public void setBroadCastStream(String stream) {
		// Null is stored as empty, so this setter never stores null.
		updateData(KEY_STREAM, stream == null ? "" : stream);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// Built once and reused after that. The size and radius arguments are never read.
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "XSplitStartBroadcastAction.prefix");
		IntegrationLayouts.field(container, this, KEY_STREAM, true);
		return container;
	}

	/**
	 * The stream name is logged as stored, without filling in states, and the local states are not
	 * read.
	 */
	@Override
	public void doAction(LocalStates localStates) {
		// The connection to XSplit is not part of this program, so the command only goes to the log.
		Logger.get().log("XSplit", "XSplit is not connected, cannot start broadcast " + getData(KEY_STREAM));
	}
}
