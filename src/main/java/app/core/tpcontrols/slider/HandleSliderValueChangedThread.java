package app.core.tpcontrols.slider;

import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

import org.json.JSONObject;

/**
 * Handles a slider moved on the device: every connector on the current page with the slider's
 * connector id gets the new value.
 * <p>
 * Data keys: "connectorId" (String) and "value" (int, 0 to 100).
 */
public class HandleSliderValueChangedThread extends Thread {

	private final JSONObject data;

	public HandleSliderValueChangedThread(JSONObject data) {
		this.data = data;
	}

	@Override
	public void run() {
		String connectorId = data.optString("connectorId", "");
		// has() is checked because optInt would turn a missing value into 0 and move every
		// matching connector to 0.
		if (connectorId.isEmpty() || !data.has("value")) {
			Logger.get().logError("Slider", "Slider message without connector id or value: " + data);
			return;
		}
		int value = data.optInt("value", 0);

		// The slider only affects the page shown now; connectors on other pages keep their values.
		String pagePath = StateStore.getInstance().getSession().getCurrentPagePath();
		TemplatePage page = PageManager.get().getPage(pagePath);
		if (page == null) {
			Logger.get().logError("Slider", "No current page for the slider " + connectorId);
			return;
		}

		// Every cell is visited and every match is updated, so several buttons sharing one
		// connector id all get the value.
		for (int c = 0; c < page.getColumns(); c++) {
			for (int r = 0; r < page.getRows(); r++) {
				TouchObject touchObject = page.getTouchObject(c, r);
				if (touchObject == null) {
					continue;
				}
				for (BaseAction connector : touchObject.getConnectors()) {
					if (connectorId.equals(connector.getConnectorId())) {
						connector.processConnectorValue(value);
					}
				}
			}
		}
	}
}
