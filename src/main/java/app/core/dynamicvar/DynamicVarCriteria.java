package app.core.dynamicvar;

/**
 * Filters the dynamic variables offered by a menu.
 */
public class DynamicVarCriteria {

	/**
	 * Only variables with a text code, for inserting into text.
	 */
	public static final int INSERTABLE = 1;
	/**
	 * Every variable that has a current state, for comparing.
	 */
	public static final int COMPARABLE = 2;

	private final int mode;

	public DynamicVarCriteria(int mode) {
		this.mode = mode;
	}

	/**
	 * @return true when the variable belongs in a menu built with this criteria
	 */
	public boolean accepts(DynamicVar var) {
		if (var == null) {
			return false;
		}
		if (mode == INSERTABLE) {
			// A blank code counts as none: a code of "  " is not insertable.
			return var.getCode() != null && !var.getCode().isBlank();
		}
		// COMPARABLE, and any other mode, accepts every non-null variable.
		return true;
	}
}
