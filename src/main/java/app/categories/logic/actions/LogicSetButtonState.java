package app.categories.logic.actions;

import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.scene.layout.Pane;

/**
 * Sets the on/off state of the button that runs the flow; the flow runner applies it.
 */
public class LogicSetButtonState extends BaseAction {

	private static final long serialVersionUID = -4017395546287130352L;

	public static final String TYPE = "LOGIC_SET_BUTTON_STATE";

	private static final String KEY_VALUE = "kV";

	public LogicSetButtonState() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Set button state");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// Must stay a Boolean, because isValueSet and addOnOffList cast it and any other type
		// would throw.
		addData(KEY_VALUE, true);
	}

	@Override
	public void doAction(LocalStates localStates) {
		// applied by the flow runner, which knows the button
	}

	/**
	 * @return the state to set: true on, false off
	 */
	public boolean isValueSet() {
		// Unboxing throws if the data is missing.
		return (Boolean) getData(KEY_VALUE);
	}

	@Override
	public String getUserDataString() {
		return isValueSet() ? "ON" : "OFF";
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		if (container != null) {
			return container;
		}
		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("LogicSetButtonState.prefix"));
		addOnOffList(this, container, KEY_VALUE);
		return container;
	}

	/**
	 * Adds the on/off choice that writes a Boolean into the data key of the action.
	 */
	static void addOnOffList(BaseAction action, InlineActionContainer container, String key) {
		String on = Messages.getString("LogicSetButtonState.on");
		String off = Messages.getString("LogicSetButtonState.off");
		ArrayList<String> choices = new ArrayList<>();
		choices.add(on);
		choices.add(off);
		// The choice maps back by its text: anything other than the on label stores false.
		container.addList(InlineActionContainer.SECTION_END, String.class,
				((Boolean) action.getData(key)) ? on : off, choices,
				newValue -> action.updateData(key, on.equals(newValue)));
	}
}
