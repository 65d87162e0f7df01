package app.integrations.twitch.events;

import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;
import app.integrations.IntegrationLayouts;

import javafx.scene.layout.Pane;

/**
 * Event: a viewer cheers an amount of bits between the two configured amounts (both included).
 */
public class OnNewTwitchBitsEvent extends BaseAction {

	private static final long serialVersionUID = 1L;

	public static String TYPE = "TWITCH_ON_BITS_EVENT";

	/** Lowest amount. */
	private static final String KEY_AMOUNT = "kA";
	/** Highest amount. */
	private static final String KEY_AMOUNT_END = "kAE";

	public OnNewTwitchBitsEvent() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "When someone cheers bits on Twitch");
		setInfo("kMN", Messages.getString("OnNewTwitchBitsEvent.menu_name"));
		setInfo("kCI", 11);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", true);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// The defaults span the full range the editor allows, 1 through 1,000,000.
		addData(KEY_AMOUNT, 1);
		addData(KEY_AMOUNT_END, 1000000);
	}

	/** Lowest amount that matches. */
	public int getAmount() {
		Object value = getData(KEY_AMOUNT);
		// A missing or non-Integer value falls back to 1.
		return value instanceof Integer ? (Integer) value : 1;
	}

	/** Highest amount that matches. */
	public int getAmountEnd() {
		Object value = getData(KEY_AMOUNT_END);
		// A missing or non-Integer value falls back to Integer.MAX_VALUE, which leaves no upper
		// bound. This is unlike the stored default of 1,000,000.
		return value instanceof Integer ? (Integer) value : Integer.MAX_VALUE;
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = IntegrationLayouts.start(this, "OnNewTwitchBitsEvent.prefix");
		// Each bound is edited on its own within 1 through 1,000,000. Nothing here keeps the
		// lowest at or below the highest.
		IntegrationLayouts.number(container, this, KEY_AMOUNT, 1, 1000000, false);
		IntegrationLayouts.text(container, "OnNewTwitchBitsEvent.and", false);
		IntegrationLayouts.number(container, this, KEY_AMOUNT_END, 1, 1000000, false);
		IntegrationLayouts.text(container, "OnNewTwitchBitsEvent.suffix", true);
		return container;
	}

	@Override
	public void doAction(LocalStates localStates) {
		// An event only starts the actions that follow it; it does nothing itself.
	}
}
