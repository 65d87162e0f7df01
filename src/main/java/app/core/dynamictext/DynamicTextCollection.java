package app.core.dynamictext;

import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;

import javafx.scene.control.ContextMenu;

/**
 * Builds the menus of codes that can be inserted into text (titles, file paths, values).
 */
public class DynamicTextCollection {

	/**
	 * Only static methods; never instantiated.
	 */
	private DynamicTextCollection() {
	}

	/**
	 * @param listener           receives the chosen variable; insert its getCode()
	 * @param includeLocalStates true to offer the local values of the running flow as well
	 * @return a context menu with values, states and plugin states that have a code
	 */
	public static ContextMenu createStateContextMenu(DynamicVar.TagOptionListener listener, boolean includeLocalStates) {
		ContextMenu popup = new ContextMenu();
		// INSERTABLE leaves out variables without a text code, and empty sub menus are not added,
		// so the popup can end up with no items.
		DynamicVarCriteria criteria = new DynamicVarCriteria(DynamicVarCriteria.INSERTABLE);
		// When included, local values come first in the popup.
		if (includeLocalStates) {
			DynamicVarManager.get().getMenuLocalStates(criteria, popup, listener);
		}
		DynamicVarManager.get().getMenuValues(criteria, popup, listener);
		DynamicVarManager.get().getMenuStates(criteria, popup, listener);
		DynamicVarManager.get().getMenuPluginStates(criteria, popup, listener);
		return popup;
	}
}
