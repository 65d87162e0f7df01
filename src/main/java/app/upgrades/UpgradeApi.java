package app.upgrades;

import app.upgrades.model.EdgeGraphicsUpgradeModel;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;

/**
 * The graphics upgrades the program knows.
 */
public class UpgradeApi {

	private static final String NO_UPGRADE = "No Upgrade";

	/**
	 * Filled once when the class loads. The order here is the order of titles in
	 * fillGraphicsUpgradeList.
	 */
	private static final List<BaseUpgradeModel> MODELS = new ArrayList<BaseUpgradeModel>();
	static {
		MODELS.add(new EdgeGraphicsUpgradeModel());
	}

	/**
	 * A new model of the upgrade with the given id, or null when there is none.
	 */
	public static BaseUpgradeModel getUpgradeModel(int id) {
		for (BaseUpgradeModel model : MODELS) {
			if (model.getId() == id) {
				// Returns newInstance(), not the registered model, which stays in the list.
				return model.newInstance();
			}
		}
		return null;
	}

	/**
	 * A new model of the upgrade with the given title, or null (also for "No Upgrade").
	 */
	public static BaseUpgradeModel getUpgradeModel(String title) {
		if (title == null) {
			return null;
		}
		for (BaseUpgradeModel model : MODELS) {
			// Exact, case-sensitive title match.
			if (model.getTitle().equals(title)) {
				return model.newInstance();
			}
		}
		return null;
	}

	/**
	 * Fills the list with "No Upgrade" and the titles of the upgrades that have styles of the given
	 * type (1 button, 2 page).
	 */
	public static void fillGraphicsUpgradeList(ComboBox<String> list, int type) {
		// Cleared first so repeated calls do not add the titles twice. "No Upgrade" is always at
		// index 0.
		list.getItems().clear();
		list.getItems().add(NO_UPGRADE);
		for (BaseUpgradeModel model : MODELS) {
			if (model.hasOptionsOfType(type)) {
				list.getItems().add(model.getTitle());
			}
		}
	}
}
