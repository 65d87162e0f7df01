package app.utils;

import com.google.common.eventbus.EventBus;

/**
 * The event bus of the program: parts post events and the registered subscribers receive them.
 */
public class PubSub {

	/**
	 * Guava's EventBus calls subscribers on the thread that posts.
	 */
	private static final EventBus bus = new EventBus("app");

	private PubSub() {
	}

	public static EventBus get() {
		return bus;
	}
}
