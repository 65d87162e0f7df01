/*
 * Runs one arithmetic step on two operands and stores the result in a chosen state. All settings
 * live in the action's data map: kS1 holds the target value as JSON, kS2 and kV hold the two
 * operand texts, and kC holds the operation code. doAction fills states into both operands and
 * first tries int math, then BigDecimal math, then string handling. The result is written to local
 * states when the target id contains "$local{", and to the global state manager otherwise.
 * getActionLayout builds an inline editor that writes each edit back into the data map, and
 * showStateMenu sets kS1.
 */
package app.categories.states.actions;

import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.themes.ThemeUtil;
import app.core.views.DropDownMultiLevel;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.section.values.model.Value;
import app.section.values.stages.ValueSelectorStage;
import app.utils.ColorUtil;
import app.utils.StateStore;
import app.utils.Tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

public class LogicCalculateStatesAction extends BaseAction{

	public static String TYPE = "CALCULATE_STATES_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>(); 
	

	 /**
	  * Created by getActionLayout. showStateMenu's callback writes the chosen name into it, so the
	  * layout must be built before the menu is used.
	  */
	 private DropDownMultiLevel stateControl = null;
	
        
        static{
                IS_ALLOWED_IN.add(0);
                IS_ALLOWED_IN.add(1); 
                IS_ALLOWED_IN.add(4);
                IS_ALLOWED_IN.add(5);
        }
	
	/**
	 * The defaults make a new action an addition (kC 1) with empty operands and no target, so
	 * doAction stops at the kS1 parse until a state is chosen.
	 */
	public LogicCalculateStatesAction() {

		setInfo("kActionType", TYPE);
		setInfo("kName", "Calculate and Store States");
		setInfo("kMN", Messages.getString("TouchObjectFrame.MenuItem_calculus_custom_state"));
		setInfo("kCI", 17);
		setInfo("kColorIndex", 1);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		addData("kS1", "");
		addData("kS2", "");
		addData("kC", 1);
		addData("kV", "");
	}
	
	@Override
	public void doAction(LocalStates localStates) {
            
            // Without upgrade 1 active, nothing is read or written; only an error is logged.
            if (Api.deviceConnected.getUpgradeState( 1 ).isActive() == false) {
                Logger.get().logError("Actions", "Could not run the State Calculus action, Pro Upgrade is required for custom state actions. If Pro upgrade active, press refresh on your mobile device.");
                return;
            }
            
            Value state1 = null;
            // kS1 holds the target value as JSON. Any exception while parsing it, including on the
            // empty default, logs an error and ends the action.
            try{
                state1 = Value.fromJsonString((String)getData("kS1"));
            }catch(Exception e){      
                    Logger.get().logError("Actions", "Could not run the State Calculus action, store state is undefined");
                    return;
            }
           
            // A missing local state set is swapped for a new one, so the local writes below have
            // an object to go to.
            if (localStates==null) localStates = new LocalStates();
            
            String val1_raw = (String) getData("kS2"); 
            String val2_raw = (String) getData("kV"); 
            // A null operand ends the action silently, with no log entry.
            if (val1_raw == null || val2_raw == null ) return;
            String val1 = StateStore.formatWithStateReplacement(val1_raw,localStates);
            String val2 = StateStore.formatWithStateReplacement(val2_raw,localStates);
            
            boolean isInts = false;
            int number1 = 0,number2 = 0;
            // Both operands must parse as int for the integer path. For "3" and "4.5" the second
            // parse fails, isInts stays false, and the decimal path is taken.
            try{
                    number1 = Integer.parseInt(val1);
                    number2 = Integer.parseInt(val2);
                    isInts = true;
            }catch (Exception e){}
            
            if (isInts) { 
                    int result = 0;
                    // Codes 1 to 3 add, subtract and multiply, and any other code divides. Int
                    // division truncates toward zero, so 7 and 2 give 3 and -7 and 2 give -3. A
                    // sum or product past the int range wraps around.
                    switch((int)getData("kC")){
                            case 1: //add
                                    result = number1 + number2;
                                    break;
                            case 2: //substract
                                    result = number1 - number2;
                                    break;
                            case 3: //multiply
                                    result = number1 * number2;
                                    break;
                            default: //divide					
                                    if (number2!=0) {
                                            result = number1 / number2;
                                    }else{ 
                                            Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
                                            return;
                                    }
                                    break;					
                    }
                    // An id containing "$local{" goes to the local state set and any other id to
                    // the global state manager. The same test is repeated in every branch below.
                    if (state1.getId().contains("$local{"))
                        localStates.set(state1.getId(),""+result);
                    else 
                        StateAwarenessManager.getInstance().updateState(state1.getId(),""+result);
                    return;
            }
            
                
            boolean isDoubles = false;
            BigDecimal decimal1 = new BigDecimal(0.0);
            BigDecimal decimal2 = new BigDecimal(0.0);
            try{
                    // The BigDecimal string constructor accepts forms like "1.5" or "1e3" but
                    // throws on surrounding spaces, so " 2" falls through to the string path.
                    decimal1 = new BigDecimal(val1);
                    decimal2 = new BigDecimal(val2);
                    isDoubles = true;
            }catch (Exception e){}
            
            if (isDoubles) { 
                    BigDecimal result = new BigDecimal(0.0);
                    switch((int)getData("kC")){
                            case 1: //add
                                    result = decimal1.add(decimal2);
                                    break;
                            case 2: //substract
                                    result = decimal1.subtract(decimal2);
                                    break;
                            case 3: //multiply
                                    result = decimal1.multiply(decimal2);
                                    break;
                            default: //divide					
                                    // compareTo is used rather than equals so that zeros of any
                                    // scale, such as 0.00, count as zero.
                                    if (decimal2.compareTo(new BigDecimal(0.0))!=0) { //not zero
                                            // The quotient is kept to 5 decimal places, rounding
                                            // half up: 2 divided by 3 gives 0.66667 and 1 divided
                                            // by 3 gives 0.33333.
                                            result = decimal1.divide(decimal2,5,RoundingMode.HALF_UP);
                                    }else{ 
                                            Logger.get().logError("Actions", "Could not run the State Calculus action, cannot divide by zero");
                                            return;
                                    }
                                    break;					
                    }
                    
                    if (state1.getId().contains("$local{")) 
                        localStates.set(state1.getId(),""+result.stripTrailingZeros().toPlainString());
                    else 
                        StateAwarenessManager.getInstance().updateState(state1.getId(),""+result.stripTrailingZeros().toPlainString());
                    return;
            }
            
            
            //string concatenation or removal
            String result = "";
            // Text that is not numeric is handled as a string. Add joins the texts ("ab" and "c"
            // give "abc"). Subtract removes every occurrence of the second text from the first
            // ("banana" minus "an" gives "ba"). Multiply and divide leave the target unchanged.
            switch((int)getData("kC")){
                    case 1: //add
                            if (state1.getId().contains("$local{")) 
                                localStates.set(state1.getId(),""+val1+val2);
                            else 
                                StateAwarenessManager.getInstance().updateState(state1.getId(),""+val1+val2);
                            break;
                    case 2: //substract
                        result = val1.replace(val2, "");
                        if (state1.getId().contains("$local{")) 
                            localStates.set(state1.getId(),result);
                        else 
                            StateAwarenessManager.getInstance().updateState(state1.getId(),result);
                            break;
                    default:
                            break;					
            }
        }


	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop, int overrideRadiusLeftBottom) {
		// The editor is built once and cached, so later calls return it and ignore the new size
		// and margin arguments.
		if(container!=null) return container;
		
		// The keys 1 to 4 match the kC codes that doAction switches on.
		ArrayList<Object> arithmetics = new ArrayList<Object>();
		arithmetics.add(new Pair<Integer, String>(1, Messages.getString("Calculus.add")));
		arithmetics.add(new Pair<Integer, String>(2, Messages.getString("Calculus.substract")));
		arithmetics.add(new Pair<Integer, String>(3, Messages.getString("Calculus.multiply")));
		arithmetics.add(new Pair<Integer, String>(4, Messages.getString("Calculus.divide")));
		
		Value state1 = null;
                try{
                    state1 = Value.fromJsonString((String)getData("kS1"));
                }catch(Exception e){} //invalid state
                

		container = new InlineActionContainer(this);	
                String name = "";
                if (state1!=null) name = state1.getPrettyName();
                stateControl = container.addMultiLevelSelector(InlineActionContainer.SECTION_START,name, (view) -> {
                        showStateMenu();			
                });
                  
                container.addLabel(InlineActionContainer.SECTION_MIDDLE, " = ");
                container.addText(InlineActionContainer.SECTION_MIDDLE, (String)getData("kS2"), (newvalue) -> {
                    updateData("kS2",newvalue);
		});
                // Only the pair's integer key is stored in kC; the label text is rebuilt from the
                // code by getPairFromId.
                container.addList(InlineActionContainer.SECTION_MIDDLE,  Pair.class, getPairFromId((int)getData("kC")), arithmetics, (newvalue) -> {
                    updateData("kC", (int)((Pair<Integer, String>) newvalue).getKey());
                });
                container.addText(InlineActionContainer.SECTION_END, (String)getData("kV"), (newvalue) -> {
                    updateData("kV",newvalue);
		} );

		return container;
	}

	/**
	 * Any code other than 1 to 3 is shown as divide, which matches doAction's default branch.
	 */
	private Pair<Integer, String> getPairFromId(int id) {
		switch(id){
			case 1: return new Pair<Integer, String>(1, Messages.getString("Calculus.add"));
			case 2: return new Pair<Integer, String>(2, Messages.getString("Calculus.substract"));
			case 3: return new Pair<Integer, String>(3, Messages.getString("Calculus.multiply"));
			default: return new Pair<Integer, String>(4, Messages.getString("Calculus.divide"));
		}
	}
        
        /**
         * Returns true when the stored target id equals the given id, ignoring case. Any
         * exception, such as an unreadable kS1 or a null argument, also returns true, so an action
         * with a broken target counts as referring to every value.
         */
        public boolean hasReferenceToValueId(Value value) {
            Value state1 = null;
            try{
                state1 = Value.fromJsonString((String)getData("kS1"));
                if (!state1.getId().equalsIgnoreCase(value.getId())) return false; 
                return true;
            }catch(Exception e){       
                    return true; //invalid json
            }
        }

	/**
	 * Opens a 400 by 400 value chooser in the theme colours for the kColorIndex info entry. On a
	 * choice it stores the state object's JSON in kS1, updates the selector label and re-checks
	 * the error label. It needs stateControl, so getActionLayout must have run first.
	 */
	private void showStateMenu() {
		
		String colorLight 	= ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor( (Integer)getInfo("kColorIndex") ) );
		String colorDark 	= ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor( (Integer)getInfo("kColorIndex") ) );
		
		ValueSelectorStage select = new ValueSelectorStage(400, 400, colorLight, colorDark, true, value -> { 
			updateData("kS1",value.getStateObject().getJson().toString());
                        String prettyName = value.getStateObject().getPrettyName();
			stateControl.setText(prettyName);	
			reEvaluateErrorLabel(errorLabel);
		});			
		
		// The chooser is placed beside the selector and owned by the main stage.
		Tools.setLocationStageInScreen(select, 400, 400, stateControl);
		select.initOwner(MainStage.ref);
		select.show();
                
	}
}
