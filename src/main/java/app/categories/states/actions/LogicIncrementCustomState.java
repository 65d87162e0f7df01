/*
 * Adds a whole number to a custom state that holds an integer as text. doAction looks the id up
 * among global states first; if it is not found there but contains "$local{", the local state set
 * is used instead. The id, increment text and display name are kept in fields and stored as JSON
 * under short keys. getActionLayout builds its own row with a state drop-down and an increment
 * text field, and a listener keeps the value field in sync as the user types. clearVisuals removes
 * that listener and drops the UI references.
 */
package app.categories.states.actions;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwareness;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.Tools;

import java.awt.Color;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class LogicIncrementCustomState extends BaseAction {


	private static final long serialVersionUID = -6675410236725820433L;
	
	public static final String TYPE = "INCREMENT_CUSTOM_STATE_ACTION";
	private static final String PRETTY_TYPE = "Increment Custom State";
	public static final int THEME_COLOR_INDEX = 1;

	private static final String KEY_STATE_ID = "kSI";	
	private static final String KEY_STATE_VALUE = "kSV";
	private static final String KEY_STATE_PRETTY_NAME = "kPN";
	
	/**
	 * id names the target state, value holds the increment as text, and prettyName is only shown
	 * to the user.
	 */
	private String id = "";
	private String value = "";
	private String prettyName = "";
	
	//UI stuff
	private TextField valueField;
	private ComboBox<String> valueCombobox = new ComboBox<String>();
	private DropDownMultiLevel stateControl = null;

	/**
	 * Kept as a field so that clearVisuals can remove this exact listener instance; removeListener
	 * with a new lambda would not match it.
	 */
	private ChangeListener<String> changeListener = (observable, oldValue, newValue) -> onValueChanged(observable, oldValue, newValue);
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void clearVisuals() {
		// The listener is removed before the field is dropped, so later edits in that text field
		// no longer change this action's value.
		if(valueField!=null) {
			valueField.textProperty().removeListener( changeListener );
			valueField = null;
		}
		
		if(valueCombobox!=null) {
			valueCombobox.getItems().clear();
			valueCombobox.setCellFactory( null );
			valueCombobox = null;
		}
		super.clearVisuals();
	}
	
	@Override
        public void doAction(LocalStates localStates) {
            // Without upgrade 1 active, only an error is logged and no state changes.
            if (Api.deviceConnected.getUpgradeState( 1 ).isActive()) {
                    int incrementValue = 0;
                    try{
                            // An increment that is not an integer is logged, then treated as 0, so
                            // the state is written back with its current integer value.
                            incrementValue = Integer.parseInt(value);
                    }catch(NumberFormatException e){
                            Logger.get().logError("Logic", "Values cannot be incremented by anything other than a integer number.");
                    }
                    
                    // Global states are checked first, so a global match wins even if the id
                    // contains "$local{".
                    StateAwareness state = StateAwarenessManager.getInstance().getStateById(id);
                    if (state!=null){
                       
                        String oldValString = (String)state.get();
                        int oldValue = 0;
                        try{
                                // A current value that is not an integer is logged and counted as
                                // 0, so "abc" incremented by 3 becomes "3".
                                oldValue = Integer.parseInt(oldValString);
                        }catch(NumberFormatException e){
                                Logger.get().logError("Logic", "Values cannot be incremented if the current value is not an integer number. ("+oldValString+")");
                        }

                        // For example, a current value of "5" with an increment of "-2" stores
                        // "3". A sum past the int range wraps around.
                        StateAwarenessManager.getInstance().updateState(id, ""+(oldValue+incrementValue));
                    
                    }else if (id.contains("$local{")){
                        
                        // A missing local state set is swapped for a new one, so the read and
                        // write below have an object to work on.
                        if (localStates==null) localStates = new LocalStates();
                       
                        // A null from get makes parseInt throw NumberFormatException too, so an
                        // unset local value counts as 0.
                        String oldValString = localStates.get(id);
                        int oldValue = 0;
                        try{
                                oldValue = Integer.parseInt(oldValString);
                        }catch(NumberFormatException e){
                                Logger.get().logError("Logic", "Values cannot be incremented if the current value is not an integer number. ("+oldValString+")");
                        }

                        localStates.set(id, ""+(oldValue+incrementValue));
                    
                    }else{ 
                        Logger.get().logError("Logic", "Could not increment Value as the id did not exist.");
                    }
            }else{
                    Logger.get().logError("Logic", "Values cannot be used when using the free base version of Touch Portal. To be able to use the custom states, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device to sync information.");

            }
        }
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		
		JSONObject jsonObject = new JSONObject();
		// The same keys are read back in fromJsonString, so they must not change independently.
		jsonObject.put( "KEY_TYPE",TYPE );
		jsonObject.put( KEY_STATE_ID, id );
		jsonObject.put( KEY_STATE_PRETTY_NAME, prettyName );
		jsonObject.put( KEY_STATE_VALUE, value );
		
		return jsonObject;
	}
	
	@Override
	public void fromJsonString(String jsonString) {
		
		JSONObject jsonObject = new JSONObject(jsonString);
		
		// A missing key leaves that field as it is; for a new action that is an empty string.
		if (jsonObject.has(KEY_STATE_ID))
			id = jsonObject.getString( KEY_STATE_ID );
		if (jsonObject.has(KEY_STATE_VALUE))
			value = jsonObject.getString( KEY_STATE_VALUE );
		if (jsonObject.has(KEY_STATE_PRETTY_NAME))
			prettyName = jsonObject.getString( KEY_STATE_PRETTY_NAME );
	}

	@Override
	public String toDetailedString() {
		return "Increment Value '" + prettyName + "' with " + value;
	}

	@Override
	public String getTypeString() {
		return PRETTY_TYPE;
	}

	@Override
	public String getUserDataString() {
		return "state error";
	}

	@Override
	public Color getColorPrimary() {
		return ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX);
	}

	@Override
	public Color getColorPrimaryDark() {
		return ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}
	
	@SuppressWarnings("unused")
	@Override	
	public HBox getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom){
		
		// Theme colours are read before the cache check, but only a newly built row uses them.
		String color = ColorUtil.getHexStringFromColor(getColorPrimary());
		String colorSecond = ColorUtil.getHexStringFromColor(getColorPrimaryDark());
		
		// The row is built once per action and then reused until clearVisuals runs in the base
		// class.
		if (line != null) return line;
		
		line = new HBox(0);

		Label ifPrefix = new Label(Messages.getString("LogicIncrementCustomState.id_prefix"));
		// The left-corner radii come from the override arguments, so the caller decides the outer
		// rounding.
		ifPrefix.setStyle("-fx-background-color: " + color + ";" +
						  "-fx-background-radius: " + overrideRadiusLeftTop + " 0 0 " + overrideRadiusLeftBottom + ";" +							  
						  " -fx-pref-height: 36px;" +
						  "-fx-padding: 0 0 0 20;" + 
						  "-fx-text-fill: #ffffff;");		
		line.getChildren().add(ifPrefix);
	
		StackPane stateContainer = new StackPane();
		stateContainer.setStyle("-fx-background-color: " + color + ";" +
						  	   "\t-fx-pref-height: 36px;" +
						 		"-fx-padding: 0 10 0 10;" + 
						 		"-fx-text-fill: #ffffff;");					
											
		stateControl = new DropDownMultiLevel((view) -> {
						showStateMenu();
											
		});	
		stateControl.setColor(colorSecond,color);
		stateControl.setText(getPrettyName());
		stateControl.fit();
		stateContainer.getChildren().add(stateControl);
		
		Label valuePrefix = new Label(Messages.getString("LogicIncrementCustomState.value_prefix"));
		valuePrefix.setStyle("-fx-background-color: " + color + ";" +
								   "-fx-pref-height: 36px;" +
								   "-fx-padding: 0 20 0 0;" + 
								   "-fx-text-fill: #ffffff;");		
		
		StackPane valueContainer = new StackPane();
		valueContainer.setStyle("-fx-background-color: " + color + ";" +
								   "-fx-pref-height: 36px;" +
								   "-fx-background-radius: 0 10 10 0;" + 
								   "-fx-padding: 0 10 0 10;" + 
								   "-fx-text-fill: #ffffff;");
			
		valueField = new TextField();
		valueField.setStyle("-fx-background-color: " + colorSecond + ";" +
						   "-fx-background-radius: 10 10 10 10;" + 
						   "-fx-border-width: 0px;" +	
						   "-fx-text-fill: #ffffff;");
		// The listener is attached before setText, so filling in the stored value already goes
		// through onValueChanged. An empty stored value is the exception, because old and new text
		// are equal.
		valueField.textProperty().addListener( changeListener );
		valueField.setText( getValue() );
		Tools.autoResizeTextField(valueField);
	
		valueContainer.getChildren().add(valueField);

		line.getChildren().add(stateContainer);
		line.getChildren().add(valuePrefix);
		line.getChildren().add(valueContainer);
		
		HBox.setMargin(ifPrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(stateContainer, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valuePrefix, new Insets(topMargin, 0, bottomMargin, 0));
		HBox.setMargin(valueContainer, new Insets(topMargin, 0, bottomMargin, 0));
		
		return line;
	}
	@Override
	public boolean isValid(){
		
		// parseInt also throws on null, so a null value fails here before the emptiness check.
		// Each check in isValid is repeated in the same order in getInvalidMessage, so the message
		// shown matches the first check that fails.
		try{
			Integer.parseInt(value);
		}catch(NumberFormatException e){
			return false;
		}
		if (id == null || id.trim().isEmpty()) return false;
		if (value == null || value.trim().isEmpty()) return false;
		
		// Validity asks whether upgrade 1 has been used, while doAction asks whether it is active.
		if (!Api.deviceConnected.getUpgradeState( 1 ).hasBeenUsed()) return false;
		
		return super.isValid();
	}

	@Override
	public String getInvalidMessage(){
		try{
			Integer.parseInt(value);
		}catch(NumberFormatException e){
			return Messages.getString("BadAction.the_value_is_not_a_number");
		}
		if (id == null || id.trim().isEmpty()) return Messages.getString("BadAction.custom_state_no_id");
		if (value == null || value.trim().isEmpty()) return Messages.getString("BadAction.custom_state_no_value");
		
		if (!Api.deviceConnected.getUpgradeState( 1 ).hasBeenUsed()) return Messages.getString("Logic.need_pro_upgrade_to_use_custom_states");
		
		return super.getInvalidMessage();
	}

	/**
	 * Opens a 400 by 400 value chooser in this action's theme colours. The choice sets the id and
	 * display name, the drop-down label and the error label. It needs stateControl from
	 * getActionLayout.
	 */
	private void showStateMenu() {
		
		String colorLight 	= ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor(THEME_COLOR_INDEX) );
		String colorDark 	= ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor(THEME_COLOR_INDEX) );
	
		// The lambda's value parameter is the chosen entry, which hides the value field. The id
		// and prettyName set here come from the chosen state object.
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> { 
            String prettyName = value.getStateObject().getPrettyName();
            String id = value.getStateObject().getId();
            
            setId(id);
            setPrettyName(prettyName);		
            stateControl.setText(prettyName);
            
            reEvaluateErrorLabel(errorLabel);			
		});			
		
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
		
	}
	
	/**
	 * Equal old and new text are ignored. Otherwise the field is stored, the text box is resized
	 * to fit, and validity is shown again.
	 */
	private void onValueChanged(ObservableValue observable, String oldValue, String newValue) {
		
		if (oldValue.equals(newValue)) return;
		
		setValue( newValue );
		Tools.autoResizeTextField(valueField);
		
		reEvaluateErrorLabel(errorLabel);
	}

			
}
