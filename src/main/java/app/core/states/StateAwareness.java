package app.core.states;

/**
 * Holds the current value of one state together with its description.
 *
 * @param <T> String for text states, ArrayList&lt;String&gt; for choice lists
 */
public class StateAwareness<T> {

	/**
	 * volatile so a value set on one thread is seen on others without locking. Both fields are
	 * null until set.
	 */
	private volatile StateInfo stateInfo;
	private volatile T value;

	public StateAwareness() {
	}

	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public void setStateInfo(StateInfo stateInfo) {
		this.stateInfo = stateInfo;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
