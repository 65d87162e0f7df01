package app.section.pages.autonav.processlist;

/**
 * Asks for the list of running processes and their window titles; the answer comes as a
 * ListOfProcInfoAvailableMsg. Posted on the event bus (PubSub).
 */
public class RequestProcInfoListMsg {

	/**
	 * Carries no data; posting it is the whole request.
	 */
	public RequestProcInfoListMsg() {
	}
}
