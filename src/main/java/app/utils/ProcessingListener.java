package app.utils;

/**
 * Called when a piece of work in the background has finished or failed.
 */
public interface ProcessingListener {

	void onFinished();

	/**
	 * No cause is passed; the listener only learns that the work failed.
	 */
	void onFailed();
}
