package app.core.objects;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The local states of one flow run: values keyed by local state code (codes contain "$local{"),
 * shared by the actions of the flow and of the templates it runs.
 */
public class LocalStates implements Serializable {

	private static final long serialVersionUID = 2203125486412367281L;

	/**
	 * Each get and set is atomic on its own, but a get followed by a set is not. A state set to
	 * null reads like an unset one.
	 */
	private final Map<String, String> states = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * @return the value of the local state, or null when it is not set
	 */
	public String get(String code) {
		return states.get(code);
	}

	public void set(String code, String value) {
		states.put(code, value);
	}
}
