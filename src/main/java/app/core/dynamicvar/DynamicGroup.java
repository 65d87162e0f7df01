package app.core.dynamicvar;

import java.util.ArrayList;

/**
 * A named group of dynamic variables, shown as one sub menu (values, audio sources, a plugin).
 */
public class DynamicGroup {

	private final String name;
	private final ArrayList<DynamicVar> vars = new ArrayList<>();

	public DynamicGroup(String name) {
		this.name = name;
	}

	public void add(DynamicVar var) {
		// Nulls are skipped so the menus built from this list never see one.
		if (var != null) {
			vars.add(var);
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The live list, not a copy.
	 */
	public ArrayList<DynamicVar> getVars() {
		return vars;
	}
}
