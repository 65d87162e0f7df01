package app.utils;

/**
 * Receives the text that a piece of work results in.
 */
public interface StringResultListener {

	/**
	 * Called with the text the work resulted in.
	 */
	void onResult(String result);
}
