/*
 * Models a trigger that fires when a watched state changes, storing which state (stateId), the
 * value it is compared with (state), an is/is-not flag, a numeric compare type and two mode flags.
 * toJson and fromJsonString round-trip those fields, and the string getters turn them into
 * readable summaries. getActionLayout builds one JavaFX editor row for the kind of state the id or
 * mode flags select, and the handlers on its controls write the user's choices straight back into
 * the fields. The built row is cached in lineContainer, so the mode flags and stateId must be set
 * before the first getActionLayout call, and clearVisuals must run before a rebuild.
 */
package app.categories.logic.events;

import app.core.api.actions.BaseAction;
import app.core.audio.WindowsAudioApi;
import app.core.audio.WindowsAudioSource;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.integrations.slobs.v2.StreamlabsOBS;
import app.integrations.slobs.v2.StreamlabsObsNode;
import app.mainscreen.MainStage;
import app.sdk.Sdk;
import app.section.values.ValueManager;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * The event does no work when run (doAction is empty) and reports isEvent true. All of its
 * behaviour lies in the stored condition and in the editor rows that change it.
 */
public class OnStateAwarenessChangedEvent extends BaseAction {
	
	/**
	 * Fixed serial id, so Java serialization of this class stays compatible while its fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = -3815736616317417117L;
	
	/**
	 * Written under "KEY_TYPE" by toJson and returned by getActionType, so saved data and the
	 * action registry must agree on this exact text.
	 */
	public static final String TYPE = "ON_STATE_AWARENESS_CHANGE";
	/**
	 * Used both as the default description and as the last fallback of getTypeString when neither
	 * the state manager nor the description yields a name.
	 */
	public static final String PRETTY_TYPE = "On state changes to";
	/**
	 * Palette slot passed to the current theme by the colour getters and by showStateMenu, so
	 * every row and popup of this event uses the same pair of colours.
	 */
	public static final int THEME_COLOR_INDEX = 0;
	
	/**
	 * These codes are saved as plain ints under KEY_CUSTOM_STATE_COMPARE. Renumbering them would
	 * silently change the meaning of stored events. getCompareText shows any other number as
	 * equals.
	 */
	public static final int CUSTOM_STATE_COMPARE_EQUALS = 0;
	public static final int CUSTOM_STATE_COMPARE_NOT_EQUALS = 1;
	public static final int CUSTOM_STATE_COMPARE_HIGHER = 2;
	public static final int CUSTOM_STATE_COMPARE_LOWER = 3;
	
	public static final int AUDIO_TYPE_OUTPUT = 0;
	public static final int AUDIO_TYPE_INPUT = 1;
	
	/**
	 * Keys of the persisted JSON. Three use short forms. Renaming any of them means fromJsonString
	 * no longer finds it in older data and quietly keeps that field's default.
	 */
	private static final String KEY_STATE = "KEY_STATE";
	private static final String KEY_STATE_ID = "KEY_STATE_ID";
	private static final String KEY_IS_NOT_EQUAL = "KEY_IS_NOT_EQUAL";
	private static final String KEY_STATE_DESCRIPTION = "KEY_STATE_DESCRIPTION";
	private static final String KEY_IS_CUSTOM_STATE_MODE = "kICustom";
	private static final String KEY_CUSTOM_STATE_COMPARE = "kCSC";
	private static final String KEY_IS_PLUGIN_STATE_MODE = "kPSC";
	
	/**
	 * Value the watched state is compared with. It holds a state option, a typed number or text,
	 * or a show/hide word, depending on which layout edits it.
	 */
	private String state = "";
	/**
	 * Identifies the watched state. For Windows audio it is a type prefix plus the source name,
	 * and for source visibility it is the visibility state id followed by the source id. The
	 * layout dispatch inspects it as a string.
	 */
	private String stateId = "";
	/**
	 * Only the is/is-not rows (Streamlabs streaming/recording and XSplit recording) change this.
	 * getUserDataString reads it to add the "IS NOT" prefix.
	 */
	private boolean doesNotEqual = false;
	/**
	 * Fallback label for getTypeString when StateAwarenessManager cannot resolve stateId. It
	 * starts as PRETTY_TYPE until a setter or the JSON replaces it.
	 */
	private String description = PRETTY_TYPE;
	/**
	 * Mode flags checked first in getActionLayout, with custom ahead of plugin. In this class only
	 * the one-way setters and fromJsonString change them.
	 */
	private boolean isCustomStateMode = false;
	private boolean isPluginStateMode = false;
	/**
	 * One of the CUSTOM_STATE_COMPARE_* codes. It is set from the compare combobox text through
	 * getCompareTypeFromString and shown again through getCompareText.
	 */
	private int compareType = CUSTOM_STATE_COMPARE_EQUALS;
	
	/**
	 * Filled synchronously by loadWindowsSource and read later on the FX thread by the runnable
	 * that loadWindowsSource posts. The list is shared between those two steps.
	 */
	private ArrayList<WindowsAudioSource> winAudioSources = new ArrayList<>();
	
	/**
	 * valueCombobox is reused by several layouts with different content: state options in the
	 * generic and recording rows, audio source names in the Windows audio row.
	 */
	private ComboBox<String> valueCombobox;
	private ComboBox<String> compareCombobox;
	private ComboBox<String> isOrIsNotCombobox;
	private ComboBox<String> scenesCombobox;
	private ComboBox<String> sourceTypeCombobox;
	
	private DropDownMultiLevel pluginStateSelector;
	private TextField valueField;
	
	private HBox line;
	/**
	 * Cached root of the editor row. While non-null, every layout method returns it untouched, so
	 * later changes to stateId or the mode flags do not show until clearVisuals resets it.
	 */
	private VBox lineContainer;
	
	// state control to map out states to values
	private DropDownMultiLevel stateControl = null;
	
	// for textfield listener on value
	private ChangeListener<String> valueChangeListener = (o, oldValue, newValue) -> {
		// Skips events whose text did not really change. When text does change, for example from
		// "" to "42", the field is copied into state and the field is resized to fit the new text.
		if (!oldValue.equals(newValue)) {
			setStateValue(newValue);
			Tools.autoResizeTextField(valueField);
		}
	};
	
	/**
	 * Leaves all fields at their declared defaults. Callers fill them through fromJsonString or
	 * the setters before asking for a layout.
	 */
	public OnStateAwarenessChangedEvent() {
	}
	
	// don't forget to clear all visual items
	@Override
	public void clearVisuals() {
		// Removes the listener before dropping the field, so a shared valueChangeListener is not left
		// attached to a discarded TextField.
		winAudioSources.clear();
		
		if (valueField != null) {
			valueField.textProperty().removeListener(valueChangeListener);
		}
		valueField = null;
		
		// Emptying the items drops the option strings held by the discarded combobox before the
		// reference is released.
		if (valueCombobox != null) {
			valueCombobox.getItems().clear();
			valueCombobox = null;
		}
		
		compareCombobox = null;
		isOrIsNotCombobox = null;
		scenesCombobox = null;
		sourceTypeCombobox = null;
		
		if (line != null) {
			line.getChildren().clear();
			line = null;
		}
		
		// Nulling lineContainer is what makes the next getActionLayout build a fresh row. Without
		// it the stale cached row would be returned again.
		if (lineContainer != null) {
			lineContainer.getChildren().clear();
			lineContainer = null;
		}
	}

	@Override
	public void doAction(LocalStates localStates) {
	}

	@Override
	public String getActionType() {
		return TYPE;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("KEY_TYPE", TYPE);
		jsonObject.put(KEY_STATE, state);
		jsonObject.put(KEY_IS_NOT_EQUAL, doesNotEqual);
		jsonObject.put(KEY_STATE_ID, stateId);
		jsonObject.put(KEY_STATE_DESCRIPTION, description);
		jsonObject.put(KEY_IS_CUSTOM_STATE_MODE, isCustomStateMode);
		jsonObject.put(KEY_IS_PLUGIN_STATE_MODE, isPluginStateMode);
		jsonObject.put(KEY_CUSTOM_STATE_COMPARE, compareType);
		
		return jsonObject;
	}

	@Override
	public void fromJsonString(String jsonString) {
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has(KEY_STATE)) {
			state = jsonObject.getString(KEY_STATE);
		}
		
		if (jsonObject.has(KEY_STATE_ID)) {
			stateId = jsonObject.getString(KEY_STATE_ID);
		}
		
		if (jsonObject.has(KEY_IS_NOT_EQUAL)) {
			doesNotEqual = jsonObject.getBoolean(KEY_IS_NOT_EQUAL);
		}
		
		if (jsonObject.has(KEY_STATE_DESCRIPTION)) {
			description = jsonObject.getString(KEY_STATE_DESCRIPTION);
		}
		
		if (jsonObject.has(KEY_IS_CUSTOM_STATE_MODE)) {
			isCustomStateMode = jsonObject.getBoolean(KEY_IS_CUSTOM_STATE_MODE);
		}
		
		if (jsonObject.has(KEY_IS_PLUGIN_STATE_MODE)) {
			isPluginStateMode = jsonObject.getBoolean(KEY_IS_PLUGIN_STATE_MODE);
		}
		
		if (jsonObject.has(KEY_CUSTOM_STATE_COMPARE)) {
			compareType = jsonObject.getInt(KEY_CUSTOM_STATE_COMPARE);
		}
	}

	@Override
	public String toDetailedString() {
		return "[" + getTypeString() + "] " + getUserDataString();
	}

	@Override
	public String getTypeString() {
		StateAwareness<?> state = StateAwarenessManager.getInstance().getStateById(stateId);
		if (state != null) {
			return "When " + state.getStateInfo().prettyName + " " + getCompareText() + " '" + this.state + "'";
		}
		
		if (description != null && !description.isEmpty()) {
			return "When " + description + " " + getCompareText() + " '" + this.state + "'";
		}
		
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		if (doesNotEqual) {
			return "IS NOT " + state;
		}
		
		return state;
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}
	
	public String getStateValue() {
		return state;
	}
	
	/**
	 * Stores the compared value.
	 */
	public void setStateValue(String value) {
		state = value;
	}
	
	public boolean isDoesNotEqual() {
		return doesNotEqual;
	}

	public void setDoesNotEqual(boolean doesNotEqual) {
		this.doesNotEqual = doesNotEqual;
	}
	
	public String getStateId() {
		return stateId;
	}
	
	public void setStateId(String stateId) {
		this.stateId = stateId;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isCustomStateMode() {
		return isCustomStateMode;
	}
	
	public boolean isPluginStateMode() {
		return isPluginStateMode;
	}
	
	/**
	 * Uses contains rather than startsWith, so either type prefix anywhere in the id counts. For
	 * example "(Windows Audio Source IN) - Mic" yields true.
	 */
	public boolean isWindowsAudioSourceVolumeChangeEvent() {
		if (stateId.contains("(Windows Audio Source OUT) - ")
				|| stateId.contains("(Windows Audio Source IN) - ")) {
			return true;
		}
		
		return false;
	}
	
	public int getCompareType() {
		return compareType;
	}
	
	/**
	 * Stores any int. Values outside the four codes load, save and display as equals through
	 * getCompareText's default branch.
	 */
	public void setCompareType(int compareType) {
		this.compareType = compareType;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public VBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {		
		// return custom state layout
		if (isCustomStateMode) {
			return getCustomStateLayout(topMargin, bottomMargin);
		}
		
		// return plugin state layout
		if (isPluginStateMode) {
			return getPluginStateLayout(topMargin, bottomMargin);
		}
		
		// return slobs stream recording layout
		if (stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id) || stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)) {
			return getSlobsStreamingAndRecordingLayout(topMargin, bottomMargin);
		}
		
		// return windows input/speaker volume layout
		if (isWindowsAudioSourceVolumeChangeEvent()) {
			return getWindowsAudioLayout(topMargin, bottomMargin);
		}
		
		// return xsplit recording layout
		if (stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)) {
			return getXSplitRecordingLayout(topMargin, bottomMargin);
		}
		
		// return slobs source visibility layout
		if (stateId.contains(States.STATE_SLOBS_SOURCE_VISIBILITY.id)) {
			return getSlobsSourceVisibilityLayout(topMargin, bottomMargin);
		}
		
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// The colours are computed before this cache check, but a cached row is returned as first
		// built.
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(getPrefix());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// create state value selector container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 0 0;"
				+ "-fx-text-fill: #ffffff;");
		
		// create new state values combobox
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// for item color
    	valueCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	
    	valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			// Writes the picked option into state immediately, with no separate save step in
    			// the row.
    			setStateValue(valueCombobox.getValue());
    		}
    	});
    	
    	// The current value is set before the options are added, so a stored value that is not
    	// among the options still shows.
    	valueCombobox.setValue(getStateValue());
    	// Adds the option list matching stateId. An unlisted id leaves the dropdown empty.
    	fillStates();
    	
    	// set value selector in its container
    	valueContainer.getChildren().add(valueCombobox);
    	
    	// add pieces to line object
    	line.getChildren().add(valueContainer);
    	
    	// set margin on line objects
    	HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(valueContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
    	
    	// lets add the whole line to the whole vbox action container object
    	lineContainer.getChildren().add(line);
    	
    	// let's return it so it's shown on the screen!
    	return lineContainer;
	}
	
	/**
	 * Builds a row of source type, source name, compare type and free value. The chosen type and
	 * name together form stateId, for example "(Windows Audio Source OUT) - Speakers".
	 */
	private VBox getWindowsAudioLayout(int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(Messages.getString("LogicEventWindowsSourceVolumeAction.id_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// possible source types to choose from
		ArrayList<String> sourceTypesList = new ArrayList<>();
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_output"));
		sourceTypesList.add(Messages.getString("WindowsAudio.source_type_input"));
		
		// create source type selector container
		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// create new source type combobox
		sourceTypeCombobox = new ComboBox<>();
		sourceTypeCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// for item color
		sourceTypeCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	
		// Changing the type only reloads the source names. stateId keeps its old prefix until a
		// source is picked from valueCombobox.
		sourceTypeCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			loadWindowsSource();
    		}
    	});
		
		// fill with source types
		sourceTypeCombobox.getItems().addAll(sourceTypesList);
		
		// getActionLayout routes here only when stateId holds one of the two prefixes, so one
		// branch always preselects a type. loadWindowsSource below relies on that value being
		// present.
		if (getStateId().contains("(Windows Audio Source IN) - ")) {
			sourceTypeCombobox.setValue(Messages.getString("WindowsAudio.source_type_input"));
		} else if (getStateId().contains("(Windows Audio Source OUT) - ")) {
			sourceTypeCombobox.setValue(Messages.getString("WindowsAudio.source_type_output"));
		}
    	
    	// set source type selector in its container
		idContainer.getChildren().add(sourceTypeCombobox);
		
		// add source type container to line
		line.getChildren().add(idContainer);
				
    	// create windows sources selector container
    	StackPane sourceContainer = new StackPane();
    	sourceContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
    			
    	// create new windows sources combobox
    	valueCombobox = new ComboBox<>();
    	valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
    			+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// for item color
    	valueCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	// set dropdown change listener
    	valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			// Rebuilds the id from the selected type and name. For example input type and
    			// "Mic" gives "(Windows Audio Source IN) - Mic". A null selection, for example
    			// while the list is being refilled, leaves stateId unchanged.
    			String sourceName = valueCombobox.getValue();
    			if (sourceName != null) {
    				
    				String prefix = getSourceTypeIdPrefixByString(sourceTypeCombobox.getValue());
    				
    				String id = prefix + sourceName;
    				
    				// The id is only stored when it carries one of the two type prefixes, which
    				// keeps isWindowsAudioSourceVolumeChangeEvent true for it.
    				if (id.contains("(Windows Audio Source IN) - ") ||
    						id.contains("(Windows Audio Source OUT) - ")) {
    					setStateId(id);
    				}
    			}
    		}
    	});
    	
    	// fill with sources
    	loadWindowsSource();
    	
    	// just to make sure
    	valueCombobox.setValue(this.getStateId().replace("(Windows Audio Source IN) - ", "")
				.replace("(Windows Audio Source OUT) - ", ""));
    	
    	// set source selector in its container
    	sourceContainer.getChildren().add(valueCombobox);
    	
    	// add source container to line
    	line.getChildren().add(sourceContainer);
		
		// create compare container
    	StackPane compareContainer = new StackPane();
    	compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
				
		// create new compare combobox
		compareCombobox = new ComboBox<>();
		compareCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
		        + "-fx-border-width: 0px;"
		        + "-fx-text-fill: #ffffff;");
		// for item color
		compareCombobox.setCellFactory(param -> new ListCell<String>() {
		    @Override
		    protected void updateItem(String item, boolean empty) {
		        super.updateItem(item, empty);

		        if (empty || item == null) {
		            setText(null);
		            setStyle(null);
		        } else {
		            setText(item);
		            setStyle("-fx-background-color: " + colorSecond + ";");
		        }
		    }
		});
		
		// update compare type on change
		compareCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Skips null selections, then maps the text back to a code. reEvaluateErrorLabel
				// and errorLabel come from the superclass chain and refresh the error display for
				// the new compare type.
				if (compareCombobox.getValue() != null) {
					setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		
		// set compare type
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		
		// set default (just to be sure)
		compareCombobox.setValue(getCompareText());
		
		// set compare selector in its container
		compareContainer.getChildren().add(compareCombobox);
		
		// add compare container to line
		line.getChildren().add(compareContainer);
				
		// create value container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
					+ "-fx-pref-height: 36px;"
			        + "-fx-background-radius: 0 10 0 0;"
			        + "-fx-padding: 0 10 0 10;"
			        + "-fx-text-fill: #ffffff;");
				
		// create new value field
		valueField = new TextField();
		valueField.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
			    + "-fx-border-width: 0px;"
			    + "-fx-text-fill: #ffffff;");
		
		// Attached before setText so that the initial value also passes through
		// valueChangeListener and sizes the field. clearVisuals removes it again.
		valueField.textProperty().addListener(valueChangeListener);
		
		// just to make sure
		valueField.setText(getStateValue());
		
		// auto resize value field
		Tools.autoResizeTextField(valueField);
    	
		// set value field in its container
		valueContainer.getChildren().add(valueField);
			
		// add pieces to line object
		line.getChildren().add(valueContainer);
		
		// set margin on line objects
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(idContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(sourceContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		
		// lets add the whole line to the whole vbox action container object
		lineContainer.getChildren().add(line);
		
		// let's return it so it's shown on the screen!
		return lineContainer;
	}
	
	/**
	 * Builds a read-only row of labels with no inputs. The source id is whatever follows the
	 * visibility state id in stateId, for example that id followed by "abc" yields "abc".
	 */
	private VBox getSlobsSourceVisibilityLayout(int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(Messages.getString("ObsSourceVisibilityAction.prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// add slobs source name
		String sourceId = this.getStateId().substring(States.STATE_SLOBS_SOURCE_VISIBILITY.id.length());
		// Asks the Streamlabs integration for the node's display name. When it has none, the raw
		// source id is shown instead.
		StreamlabsObsNode node = StreamlabsOBS.get().getSourceById(sourceId);
		String sourceName = sourceId;
		if (node != null) {
			sourceName = node.getName();
		}
		
		// if part (source part) - source name
		Label ifSource = new Label(sourceName);
				
		ifSource.setStyle("-fx-background-color: " + colorSecond + ";" 
				+ "-fx-background-radius: " + 0 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// visibility state (source name)
		line.getChildren().add(ifSource);
		
		// if part
		Label ifSourcePostfix = new Label(Messages.getString("ObsSourceVisibilityAction.source_postfix"));
		ifSourcePostfix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 0 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// visibility state (postfix)
		line.getChildren().add(ifSourcePostfix);
		
		// add state (show/hide)
		Label ifVisibilityState = new Label(this.getStateValue());
		ifVisibilityState.setStyle("-fx-background-color: " + colorSecond + ";" 
				+ "-fx-background-radius: " + 0 + " 10 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// visibility state (show/hide)
		line.getChildren().add(ifVisibilityState);
		
    	// set margin on line objects
    	HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(ifSource, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(ifSourcePostfix, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(ifVisibilityState, new Insets(topMargin, 0d, bottomMargin, 0d));
    	
    	// lets add the whole line to the whole vbox action container object
    	lineContainer.getChildren().add(line);
    	
    	// let's return it so it's shown on the screen!
    	return lineContainer;
	}
	
	@SuppressWarnings("unchecked")
	private VBox getSlobsStreamingAndRecordingLayout(int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(getPrefix());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// create is/is not selector container
		StackPane isOrIsNotContainer = new StackPane();
		isOrIsNotContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");
		
		// create new is/is not combobox
		isOrIsNotCombobox = new ComboBox<>();
		isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// Set item colour
		isOrIsNotCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	
	    isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			// Compares with the literal "is not", ignoring case. These two item strings are
    			// fixed English, not taken from Messages.
    			setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
    		}
    	});
    	
    	// get any values and set them
	    isOrIsNotCombobox.setValue(doesNotEqual ? "is not" : "is");
	    
	    // Clears the fresh combobox and then adds exactly the two choices, so the list is never
	    // doubled.
	    isOrIsNotCombobox.getItems().clear();
	    isOrIsNotCombobox.getItems().add("is");
	    isOrIsNotCombobox.getItems().add("is not");
		
		// set it all
		isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
		
		// add is/is not container to line
		line.getChildren().add(isOrIsNotContainer);
		
		// create state value selector container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 0 0;"
				+ "-fx-text-fill: #ffffff;");
		
		// create new state values combobox
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// for item color
    	valueCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	
    	valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			setStateValue(valueCombobox.getValue());
    		}
    	});
    	
    	valueCombobox.setValue(getStateValue());
    	fillStates();
    	
    	// set value selector in its container
    	valueContainer.getChildren().add(valueCombobox);
    	
    	// add pieces to line object
    	line.getChildren().add(valueContainer);
    	
    	// set margin on line objects
    	HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(valueContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
    	
    	// lets add the whole line to the whole vbox action container object
    	lineContainer.getChildren().add(line);
    	
    	// let's return it so it's shown on the screen!
    	return lineContainer;
	}
	
	@SuppressWarnings("unchecked")
	private VBox getXSplitRecordingLayout(int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(getPrefix());
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// create is/is not selector container
		StackPane isOrIsNotContainer = new StackPane();
		isOrIsNotContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;");
		
		// create new is/is not combobox
		isOrIsNotCombobox = new ComboBox<>();
		isOrIsNotCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// Set item colour
		isOrIsNotCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	
		isOrIsNotCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			setDoesNotEqual(isOrIsNotCombobox.getValue().equalsIgnoreCase("is not"));
    		}
    	});
    	
    	// get any values and set them
		isOrIsNotCombobox.setValue(doesNotEqual ? "is not" : "is");
	    
	    isOrIsNotCombobox.getItems().clear();
	    isOrIsNotCombobox.getItems().add("is");
	    isOrIsNotCombobox.getItems().add("is not");
		
		// set it all
		isOrIsNotContainer.getChildren().add(isOrIsNotCombobox);
		
		// add is/is not container to line
		line.getChildren().add(isOrIsNotContainer);
		
		// create state value selector container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-background-radius: 0 10 0 0;"
				+ "-fx-text-fill: #ffffff;");
		
		// create new state values combobox
		valueCombobox = new ComboBox<>();
		valueCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
				+ "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");
    	// for item color
    	valueCombobox.setCellFactory(param -> new ListCell<String>() {
    	    @Override
    	    protected void updateItem(String item, boolean empty) {
    	        super.updateItem(item, empty);

    	        if (empty || item == null) {
    	            setText(null);
    	            setStyle(null);
    	        } else {
    	            setText(item);
    	            setStyle("-fx-background-color: " + colorSecond + ";");
    	        }
    	    }
    	});
    	
    	valueCombobox.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(ActionEvent event) {
    			setStateValue(valueCombobox.getValue());
    		}
    	});
    	
    	valueCombobox.setValue(getStateValue());
    	fillStates();
    	
    	// set value selector in its container
    	valueContainer.getChildren().add(valueCombobox);
    	
    	// add pieces to line object
    	line.getChildren().add(valueContainer);
    	
    	// set margin on line objects
    	HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(valueContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
    	HBox.setMargin(isOrIsNotContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
    	
    	// lets add the whole line to the whole vbox action container object
    	lineContainer.getChildren().add(line);
    	
    	// let's return it so it's shown on the screen!
    	return lineContainer;
	}
	
	/**
	 * Builds the row for custom states. A dropdown opens the value selector to pick the state id,
	 * followed by the compare picker and a free-text value.
	 */
	private VBox getCustomStateLayout(int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(Messages.getString("LogicEventCustomStateAction.id_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// create id selector container
		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// Clicking the control opens showStateMenu. Its text starts as ValueManager's pretty name
		// for the stored id.
		stateControl = new DropDownMultiLevel(e -> showStateMenu());
		stateControl.setColor(colorSecond, color);
		stateControl.setText(ValueManager.get().getPrettyNameFromId(getStateId()));
		stateControl.fit();
		
		idContainer.getChildren().add(stateControl);
		
		// add id container to line
		line.getChildren().add(idContainer);
		
		// create compare container
    	StackPane compareContainer = new StackPane();
    	compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
				
		// create new compare combobox
		compareCombobox = new ComboBox<>();
		compareCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
		        + "-fx-border-width: 0px;"
		        + "-fx-text-fill: #ffffff;");
		// for item color
		compareCombobox.setCellFactory(param -> new ListCell<String>() {
		    @Override
		    protected void updateItem(String item, boolean empty) {
		        super.updateItem(item, empty);

		        if (empty || item == null) {
		            setText(null);
		            setStyle(null);
		        } else {
		            setText(item);
		            setStyle("-fx-background-color: " + colorSecond + ";");
		        }
		    }
		});
		
		// update compare type on change
		compareCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (compareCombobox.getValue() != null) {
					setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
					// Same refresh as in the audio row, so a compare type that does not suit the
					// chosen state can be flagged at once.
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		
		// set compare type
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		
		// set default (just to be sure)
		compareCombobox.setValue(getCompareText());
		
		// set compare selector in its container
		compareContainer.getChildren().add(compareCombobox);
				
		// add compare container to line
		line.getChildren().add(compareContainer);
		
		// create value container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-pref-height: 36px;"
		        + "-fx-background-radius: 0 10 0 0;"
		        + "-fx-padding: 0 10 0 10;"
		        + "-fx-text-fill: #ffffff;");
				
		// create new value field
		valueField = new TextField();
		valueField.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
			    + "-fx-border-width: 0px;"
			    + "-fx-text-fill: #ffffff;");
		
		// Attached before setText, so the initial text passes through valueChangeListener too.
		valueField.textProperty().addListener(valueChangeListener);
		
		// just to make sure
		valueField.setText(getStateValue());
		
		// auto resize value field
		Tools.autoResizeTextField(valueField);
    	
		// set value field in its container
		valueContainer.getChildren().add(valueField);
		
		// add value container to line
		line.getChildren().add(valueContainer);
		
		// set margin on line objects
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(idContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		
		// lets add the whole line to the whole vbox action container object
		lineContainer.getChildren().add(line);
		
		// let's return it so it's shown on the screen!
		return lineContainer;
	}
	
	/**
	 * Opens a 400 by 400 selector placed near stateControl and owned by the main stage. The
	 * callback stores the picked id, relabels the control and refreshes the error label, leaving
	 * compareType and state as they were.
	 */
	private void showStateMenu() {
		String colorLight = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX));
		String colorDark = ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX));
		
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, false, value -> {
			String prettyName = value.getStateObject().getPrettyName();
			String id = value.getStateObject().getId();
			
			setStateId(id);
			stateControl.setText(prettyName);
			
			reEvaluateErrorLabel(errorLabel);
		});
		
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		
		select.initOwner(MainStage.ref);
		select.show();
	}
	
	/**
	 * Builds the same three-part row as the custom layout, but the state picker lists plugin
	 * states from Sdk, and its label comes from Sdk's pretty name for the id.
	 */
	private VBox getPluginStateLayout(int topMargin, int bottomMargin) {
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		if (lineContainer != null) {
			return lineContainer;
		}
		
		lineContainer = new VBox(0d);
		
		// the line
		HBox line = new HBox(0d);
		
		// if part
		Label ifPrefix = new Label(Messages.getString("LogicEventPluginStateAction.id_prefix"));
		ifPrefix.setStyle("-fx-background-color: " + color + ";" 
				+ "-fx-background-radius: " + 10 + " 0 0 0;"
				+ " -fx-pref-height: 36px;"
				+ "-fx-padding: 0 0 0 20;"
				+ "-fx-text-fill: #ffffff;");
		// add to the line
		line.getChildren().add(ifPrefix);
		
		// create id selector container
		StackPane idContainer = new StackPane();
		idContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
		
		// The click handler opens showPluginsStatesTree, which needs pluginStateSelector already
		// placed in a scene.
		pluginStateSelector = new DropDownMultiLevel(e -> showPluginsStatesTree());
		pluginStateSelector.setColor(colorSecond, color);
		pluginStateSelector.setText(Sdk.get().getPrettyNameFromStateId(getStateId()));
		pluginStateSelector.fit();
		
		idContainer.getChildren().add(pluginStateSelector);
		
		// add id container to line
		line.getChildren().add(idContainer);
		
		// create compare container
    	StackPane compareContainer = new StackPane();
    	compareContainer.setStyle("-fx-background-color: " + color + ";"
				+ "	-fx-pref-height: 36px;"
				+ "-fx-padding: 0 10 0 10;"
				+ "-fx-text-fill: #ffffff;");
				
		// create new compare combobox
		compareCombobox = new ComboBox<>();
		compareCombobox.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
		        + "-fx-border-width: 0px;"
		        + "-fx-text-fill: #ffffff;");
		// for item color
		compareCombobox.setCellFactory(param -> new ListCell<String>() {
		    @Override
		    protected void updateItem(String item, boolean empty) {
		        super.updateItem(item, empty);

		        if (empty || item == null) {
		            setText(null);
		            setStyle(null);
		        } else {
		            setText(item);
		            setStyle("-fx-background-color: " + colorSecond + ";");
		        }
		    }
		});
		
		// update compare type on change
		compareCombobox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (compareCombobox.getValue() != null) {
					setCompareType(getCompareTypeFromString(compareCombobox.getValue()));
					reEvaluateErrorLabel(errorLabel);
				}
			}
		});
		
		// set compare type
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_equals"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_higher"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_lower"));
		compareCombobox.getItems().add(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"));
		
		// set default (just to be sure)
		compareCombobox.setValue(getCompareText());
		
		// set compare selector in its container
		compareContainer.getChildren().add(compareCombobox);
				
		// add compare container to line
		line.getChildren().add(compareContainer);
		
		// create value container
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";"
				+ "-fx-pref-height: 36px;"
		        + "-fx-background-radius: 0 10 0 0;"
		        + "-fx-padding: 0 10 0 10;"
		        + "-fx-text-fill: #ffffff;");
				
		// create new value field
		valueField = new TextField();
		valueField.setStyle("-fx-background-color: " + colorSecond + ";"
				+ "-fx-background-radius: 10 10 10 10;"
			    + "-fx-border-width: 0px;"
			    + "-fx-text-fill: #ffffff;");
		
		// Attached before setText, so the initial text passes through valueChangeListener too.
		valueField.textProperty().addListener(valueChangeListener);
		
		// just to make sure
		valueField.setText(getStateValue());
		
		// auto resize value field
		Tools.autoResizeTextField(valueField);
    	
		// set value field in its container
		valueContainer.getChildren().add(valueField);
		
		// add value container to line
		line.getChildren().add(valueContainer);
		
		// set margin on line objects
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(idContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		HBox.setMargin(compareContainer, new Insets(topMargin, 0d, bottomMargin, 0d));
		
		// lets add the whole line to the whole vbox action container object
		lineContainer.getChildren().add(line);
		
		// let's return it so it's shown on the screen!
		return lineContainer;
	}
	
	/**
	 * Shows a context menu of plugin states capped at 500 px tall. Picking an entry stores its id
	 * and relabels the selector through Sdk's pretty-name lookup.
	 */
	private void showPluginsStatesTree() {
		MaxSizedContextMenu popup = new MaxSizedContextMenu();
		popup.setMaxHeight(500);
		popup.getItems().addAll(Sdk.get().getMenusForStatesPerPlugin(new Sdk.OnPluginMenuItemSelectionListener() {
			@Override
			public void onSelected(String id) {
				setStateId(id);
				pluginStateSelector.setText(Sdk.get().getPrettyNameFromStateId(getStateId()));
			}
		}));
		// Opens at the pointer, shifted left by the width of the selector's text part. For example
		// a pointer at x 800 with a 120 px text part opens at x 680.
		popup.show(pluginStateSelector.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x - pluginStateSelector.getTextFieldPart().getWidth(), MouseInfo.getPointerInfo().getLocation().y);
	}
	
	/**
	 * Matches the localized option texts ignoring case, checking not-equals, then lower, then
	 * higher. Any other text, including the equals text, gives CUSTOM_STATE_COMPARE_EQUALS, and
	 * callers check for null before calling.
	 */
	protected int getCompareTypeFromString(String value) {
		if (value.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_not_equals"))) {
			return CUSTOM_STATE_COMPARE_NOT_EQUALS;
		} else if (value.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_lower"))) {
			return CUSTOM_STATE_COMPARE_LOWER;
		} else if (value.equalsIgnoreCase(Messages.getString("LogicEventCustomStateAction.compare_option_higher"))) {
			return CUSTOM_STATE_COMPARE_HIGHER;
		}
		
		return CUSTOM_STATE_COMPARE_EQUALS;
	}
	
	/**
	 * Inverse of getCompareTypeFromString. The default branch handles both code 0 and any unknown
	 * number.
	 */
	private String getCompareText() {
		switch (compareType) {
			case CUSTOM_STATE_COMPARE_NOT_EQUALS: {
				return Messages.getString("LogicEventCustomStateAction.compare_option_not_equals");
			}
			case CUSTOM_STATE_COMPARE_HIGHER: {
				return Messages.getString("LogicEventCustomStateAction.compare_option_higher");
			}
			case CUSTOM_STATE_COMPARE_LOWER: {
				return Messages.getString("LogicEventCustomStateAction.compare_option_lower");
			}
			default: {
				return Messages.getString("LogicEventCustomStateAction.compare_option_equals");
			}
		}
	}
	
	/**
	 * Only these four ids get a "When <name> becomes" prefix. Every other id, including those
	 * reaching the generic layout, gets "".
	 */
	private String getPrefix() {
		if (stateId.equalsIgnoreCase(States.STATE_OBS_REPLAY_BUFFER_STATES.id)) {
			return "When " + States.STATE_OBS_REPLAY_BUFFER_STATES.prettyName + " becomes";
		} else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id)) {
			return "When " + States.STATE_SLOBS_RECORDING.prettyName + " becomes";
		} else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)) {
			return "When " + States.STATE_SLOBS_STREAMING.prettyName + " becomes";
		} else if (stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)) {
			return "When " + States.STATE_XSPLIT_RECORDING.prettyName + " becomes";
		} else {
			return "";
		}
	}
	
	/**
	 * Appends the options for the matching state and never clears first. It is only called on a
	 * newly created combobox, so entries are not repeated.
	 */
	private void fillStates() {
		if (stateId.equalsIgnoreCase(States.STATE_OBS_REPLAY_BUFFER_STATES.id)) {
			valueCombobox.getItems().addAll(States.STATE_OBS_REPLAY_BUFFER_STATES.options);
		} else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_RECORDING.id)) {
			valueCombobox.getItems().addAll(States.STATE_SLOBS_RECORDING.options);
		} else if (stateId.equalsIgnoreCase(States.STATE_SLOBS_STREAMING.id)) {
			valueCombobox.getItems().addAll(States.STATE_SLOBS_STREAMING.options);
		} else if (stateId.equalsIgnoreCase(States.STATE_XSPLIT_RECORDING.id)) {
			valueCombobox.getItems().addAll(States.STATE_XSPLIT_RECORDING.options);
		}
	}
	
	/**
	 * One-way switch, with no matching setter to turn it off. It must be called before the first
	 * getActionLayout, which reads the flag only when building.
	 */
	public void setIsCustomStateMode() {
		this.isCustomStateMode = true;
	}
	
	/**
	 * One-way switch, as for custom mode. If custom mode is also set, custom mode wins in
	 * getActionLayout.
	 */
	public void setIsPluginStateMode() {
		this.isPluginStateMode = true;
	}
	
	/**
	 * Load windows sources and fill combobox
	 */
	private void loadWindowsSource() {
		winAudioSources.clear();
		
		// add all sources depending on the current selected state type
		if (sourceTypeCombobox.getValue().equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			winAudioSources.addAll(WindowsAudioApi.get().getSourcesIn());
		} else {
			winAudioSources.addAll(WindowsAudioApi.get().getSourcesOut());
		}
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Clearing before adding means several queued runs each leave just the current
				// contents of winAudioSources, not a stacked list.
				valueCombobox.getItems().clear();
				for (WindowsAudioSource source : winAudioSources) {
					valueCombobox.getItems().add(source.getName());
				}
			}
		});
	}
	
	/**
	 * Produces the same prefixes that isWindowsAudioSourceVolumeChangeEvent looks for. Any text
	 * other than the input option maps to the OUT prefix.
	 */
	private String getSourceTypeIdPrefixByString(String value) {
		if (value.equalsIgnoreCase(Messages.getString("WindowsAudio.source_type_input"))) {
			return "(Windows Audio Source IN) - ";
		}
		
		return "(Windows Audio Source OUT) - ";
	}
}
