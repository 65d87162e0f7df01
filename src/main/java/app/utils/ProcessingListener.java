package app.utils;

/**
 * Called when a piece of work in the background has finished.
 */
public interface ProcessingListener {

	void onFinished();
}
