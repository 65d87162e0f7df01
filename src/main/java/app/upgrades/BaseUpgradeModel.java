package app.upgrades;

import app.core.logging.Logger;
import app.frames.Messages;
import app.upgrades.msg.SaveGraphicsUpgradeSettingsMessage;
import app.utils.PubSub;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A graphics upgrade: a set of styles (options) with settings, the selected style and its
 * settings, the editor controls for them, and their JSON form
 * {"optionId":n,"data":{"array":[{"kT":5},{"kC":"#AARRGGBB"},...]}}.
 */
public abstract class BaseUpgradeModel {

	private static final String TAG = "Graphics Upgrade";

	protected ArrayList<GraphicsUpgradeOption> options = new ArrayList<GraphicsUpgradeOption>();

	private GraphicsUpgradeOption selectedOption = null;
	/**
	 * This holds the type passed to the last createSettingsVisuals call. The chooser listener
	 * looks up options of this type.
	 */
	private int visualsType = 1;
	private ComboBox<String> optionChooser;
	private VBox settingsContainer;
	/**
	 * This flag is set while updateVisuals writes the model into the controls, so the listeners do
	 * not take those changes as user edits or post save messages.
	 */
	private boolean isUpdatingVisuals = false;

	/** Id of the upgrade (the purchase id, e.g. 101). */
	public abstract int getId();

	/** Title shown in the upgrade list. */
	public abstract String getTitle();

	/** A new model of the same upgrade with its own options. */
	public abstract BaseUpgradeModel newInstance();

	/** What to show when the upgrade is not bought. */
	public abstract UpgradeWarningInfo getUpgradeWarningInfo();

	/**
	 * True when the upgrade offers styles of the given type (1 button, 2 page).
	 */
	boolean hasOptionsOfType(int type) {
		for (GraphicsUpgradeOption option : options) {
			if (option.getType() == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deselects the style and puts all settings back to their defaults.
	 */
	public void clearSettings() {
		// The settings of every option are reset, not only those of the selected one.
		selectedOption = null;
		for (GraphicsUpgradeOption option : options) {
			option.resetSettings();
		}
	}

	/**
	 * Fills the container (cleared first) with a chooser for the styles of the given type and the
	 * controls for the settings of the selected style.
	 */
	public void createSettingsVisuals(VBox container, int type, Stage owner) {
		container.getChildren().clear();
		visualsType = type;

		optionChooser = new ComboBox<String>();
		optionChooser.getStyleClass().add("StandardComboBox");
		optionChooser.setPrefWidth(180);
		optionChooser.setPromptText(Messages.getString("GraphicsUpgrade.choose_style"));
		for (GraphicsUpgradeOption option : options) {
			if (option.getType() == type) {
				optionChooser.getItems().add(option.getName());
			}
		}
		optionChooser.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (isUpdatingVisuals) {
				return;
			}
			// The style is looked up by name within the shown type only. A cleared chooser gives
			// null, which deselects.
			GraphicsUpgradeOption option = getOptionByName(newValue, visualsType);
			// Picking the style that is already selected neither rebuilds the controls nor posts a
			// save.
			if (option != selectedOption) {
				selectedOption = option;
				buildSettingsControls();
				postSettingsChanged();
			}
		});

		settingsContainer = new VBox(5);
		container.getChildren().add(optionChooser);
		container.getChildren().add(settingsContainer);

		// The new controls are filled from the current selection without posting a save.
		updateVisuals();
	}

	/**
	 * Loads the selected style and its settings from the JSON form; empty or unreadable data
	 * deselects the style.
	 */
	public void loadData(String data) {
		// Clearing first means keys missing from the data keep their defaults, and data without a
		// known optionId leaves no style selected.
		clearSettings();
		if (data == null || data.trim().isEmpty()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(data);
			int optionId = json.optInt("optionId", -1);
			GraphicsUpgradeOption option = getOptionById(optionId);
			if (option == null) {
				return;
			}
			// The style is selected before its settings are read, so data without an "array" keeps
			// the style with default settings.
			selectedOption = option;
			JSONObject dataObject = json.optJSONObject("data");
			JSONArray array = dataObject == null ? null : dataObject.optJSONArray("array");
			if (array == null) {
				return;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				if (item == null) {
					continue;
				}
				Iterator<String> keys = item.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// Keys the style does not know are ignored. One array item may hold several
					// keys.
					GraphicsUpgradeOptionSetting setting = option.getSetting(key);
					if (setting != null) {
						setting.setValue(item.get(key));
					}
				}
			}
		} catch (JSONException e) {
			// The selection made above is undone as well, so partly read data never stays.
			Logger.get().logError(TAG, "Could not read the graphics upgrade settings of " + getTitle());
			clearSettings();
		}
	}

	/**
	 * Shows the selected style and its current settings in the controls made by
	 * createSettingsVisuals.
	 */
	public void updateVisuals() {
		if (optionChooser == null) {
			return;
		}
		// The finally block resets the flag even when building the controls fails. Otherwise every
		// later edit would go unsaved.
		isUpdatingVisuals = true;
		try {
			// A selected style of a type other than the shown one leaves the chooser empty.
			if (selectedOption != null && selectedOption.getType() == visualsType) {
				optionChooser.setValue(selectedOption.getName());
			} else {
				optionChooser.setValue(null);
			}
			buildSettingsControls();
		} finally {
			isUpdatingVisuals = false;
		}
	}

	/**
	 * The JSON form of the selected style and its settings, or "" when no style is selected.
	 */
	public String toJsonString() {
		if (selectedOption == null) {
			return "";
		}
		JSONArray array = new JSONArray();
		for (GraphicsUpgradeOptionSetting setting : selectedOption.getSettings()) {
			JSONObject item = new JSONObject();
			// Each setting becomes its own one-key object, in the order of getSettings.
			item.put(setting.getKey(), setting.getValue());
			array.put(item);
		}
		JSONObject data = new JSONObject();
		data.put("array", array);
		JSONObject json = new JSONObject();
		json.put("optionId", selectedOption.getId());
		json.put("data", data);
		return json.toString();
	}

	private void buildSettingsControls() {
		if (settingsContainer == null) {
			return;
		}
		// The old controls and their listeners are dropped on every rebuild.
		settingsContainer.getChildren().clear();
		if (selectedOption == null) {
			return;
		}
		for (GraphicsUpgradeOptionSetting setting : selectedOption.getSettings()) {
			Label label = new Label(setting.getLabel());
			label.getStyleClass().add("StandardLabel");
			settingsContainer.getChildren().add(label);

			if (GraphicsUpgradeOptionSetting.TYPE_INT.equals(setting.getType())) {
				// A value that is not an Integer starts the spinner at the minimum.
				int value = setting.getValue() instanceof Integer ? (Integer) setting.getValue() : setting.getMin();
				Spinner<Integer> spinner = new Spinner<Integer>(setting.getMin(), setting.getMax(), value);
				spinner.setPrefWidth(180);
				// Every spinner step stores the value and posts a save.
				spinner.valueProperty().addListener((observable, oldValue, newValue) -> {
					setting.setValue(newValue);
					postSettingsChanged();
				});
				settingsContainer.getChildren().add(spinner);
			} else if (GraphicsUpgradeOptionSetting.TYPE_COLOR.equals(setting.getType())) {
				ColorPicker picker = new ColorPicker(toColor(String.valueOf(setting.getValue())));
				picker.setPrefWidth(180);
				picker.setOnAction(event -> {
					setting.setValue(GraphicsUpgradeOptionSetting.toStoredColor(picker.getValue()));
					postSettingsChanged();
				});
				settingsContainer.getChildren().add(picker);
			} else {
				ComboBox<String> choice = new ComboBox<String>();
				choice.getStyleClass().add("StandardComboBox");
				choice.setPrefWidth(180);
				choice.getItems().addAll(setting.getChoices());
				// The value is set before the listener is attached, so showing it posts nothing.
				choice.setValue(String.valueOf(setting.getValue()));
				choice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
					// Null selections, which happen when the chooser is cleared, are not stored.
					if (newValue != null) {
						setting.setValue(newValue);
						postSettingsChanged();
					}
				});
				settingsContainer.getChildren().add(choice);
			}
		}
	}

	private void postSettingsChanged() {
		if (!isUpdatingVisuals) {
			PubSub.get().post(new SaveGraphicsUpgradeSettingsMessage());
		}
	}

	private GraphicsUpgradeOption getOptionById(int id) {
		for (GraphicsUpgradeOption option : options) {
			if (option.getId() == id) {
				return option;
			}
		}
		return null;
	}

	private GraphicsUpgradeOption getOptionByName(String name, int type) {
		if (name == null) {
			return null;
		}
		for (GraphicsUpgradeOption option : options) {
			if (option.getType() == type && option.getName().equals(name)) {
				return option;
			}
		}
		return null;
	}

	private static Color toColor(String storedColor) {
		try {
			// An unreadable stored colour shows as white instead of failing.
			return Color.web(GraphicsUpgradeOptionSetting.toCssColor(storedColor));
		} catch (IllegalArgumentException e) {
			return Color.WHITE;
		}
	}
}
