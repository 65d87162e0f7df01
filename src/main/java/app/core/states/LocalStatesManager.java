package app.core.states;

import app.frames.Messages;

/**
 * The local states: values that live only during one run of a flow (in its LocalStates). Their
 * code, of the form $local{...}, is both the key in LocalStates and the text token replaced by
 * the value.
 */
public class LocalStatesManager {

	/**
	 * Each state gets id "local_state_N", a translated label with N, and code "$local{N}".
	 */
	public static final StateInfo LOCAL_STATE_1 = local(1);
	public static final StateInfo LOCAL_STATE_2 = local(2);
	public static final StateInfo LOCAL_STATE_3 = local(3);
	public static final StateInfo LOCAL_STATE_4 = local(4);
	public static final StateInfo LOCAL_STATE_5 = local(5);
	public static final StateInfo LOCAL_STATE_6 = local(6);
	public static final StateInfo LOCAL_STATE_7 = local(7);
	public static final StateInfo LOCAL_STATE_8 = local(8);
	public static final StateInfo LOCAL_STATE_9 = local(9);
	public static final StateInfo LOCAL_STATE_10 = local(10);

	/**
	 * Receives the output of a script started by StartApplicationAction.
	 */
	public static final StateInfo LOCAL_STATE_MAC_SCRIPT_RESULT = new StateInfo("local_state_script_result",
			Messages.getString("LocalStates.script_result"), "$local{scriptresult}");

	/**
	 * The ten numbered local states in order.
	 */
	public static final StateInfo[] LOCAL_STATES = { LOCAL_STATE_1, LOCAL_STATE_2, LOCAL_STATE_3, LOCAL_STATE_4,
			LOCAL_STATE_5, LOCAL_STATE_6, LOCAL_STATE_7, LOCAL_STATE_8, LOCAL_STATE_9, LOCAL_STATE_10 };

	/**
	 * Holds constants only and is never instantiated.
	 */
	private LocalStatesManager() {
	}

	/**
	 * Example: local(3) gives id "local_state_3" and code "$local{3}".
	 */
	private static StateInfo local(int number) {
		return new StateInfo("local_state_" + number, Messages.getString("LocalStates.local_value_prefix") + " " + number,
				"$local{" + number + "}");
	}
}
