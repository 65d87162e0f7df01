package app.core.tpcontrols.msg;

/**
 * Posted when the setup of an integration has finished, so that an action whose adding waited for
 * that setup can now be added.
 */
public class ContinueAddActionMsg {

	/**
	 * Carries no data; receiving the message is the whole signal.
	 */
	public ContinueAddActionMsg() {
	}
}
