/*
 * Stores an ordered list of condition lines, each holding a dynamic variable, a comparator id, a
 * value and a connector id, and saves them to JSON under one key. evaluate() asks each line model
 * for its own result, then combines those results from left to right using each line's connector,
 * until it reaches a line whose connector is 0. getActionLayout() builds a JavaFX editor in which
 * reCreateLines() rebuilds every row from the shared lines list after each edit. The page id and
 * button location of the edited button are read from the hosting window and used to show a
 * variable's current state. doAction() does nothing.
 */
package app.categories.logic.actions;

import app.categories.logic.actions.models.IfActionLineModel;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.dynamicvar.DynamicVar;
import app.core.dynamicvar.DynamicVarCriteria;
import app.core.dynamicvar.DynamicVarManager;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.pages.PageManager;
import app.core.views.DropDownMultiLevel;
import app.core.views.MaxSizedContextMenu;
import app.frames.Messages;
import app.frames.TouchButtonStage;
import app.integrations.photoshop.PhotoshopTool;
import app.sdk.Sdk;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogicExtendedIfAction extends BaseAction { 

	private static final long serialVersionUID = -3805037935388898611L;
	public static final String TYPE = "EXTENDED_IF_STATEMENT";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Shared by evaluation, the description, serialization and the editor rows. The first line
	 * whose connector is 0 ends the chain, and entries after it can still be stored here.
	 */
	private ArrayList<IfActionLineModel> lines = new ArrayList<IfActionLineModel>();
	
	private static final String KEY_LINES = "kL";
	
	private VBox actionContainer;
	private DropDownMultiLevel stateChooser;
	
	/**
	 * Used by renderLine to find the edited touch object and to ask a variable for its current
	 * state.
	 */
	private String pageId = "";
	private GridLocation loc = new GridLocation(-1,-1);
	
	
	
	// UI Pairs
	private ArrayList<IntStringPair> comparatorsFull = new ArrayList<IntStringPair>(); 
	/**
	 * Offered for choice variables: only ids 0 and 1. comparatorsFull starts with these same two
	 * pairs, so a choice line's id is also found in the full list.
	 */
	private ArrayList<IntStringPair> comparatorsChoice = new ArrayList<IntStringPair>(); 
	private ArrayList<IntStringPair> comparatorsNumbers = new ArrayList<IntStringPair>();
	/**
	 * Reuses ids 0–3 and adds 30–39. An id such as 30 is absent from the other lists, so
	 * getPairFromId falls back to their first entry ("is equal").
	 */
	private ArrayList<IntStringPair> comparatorsTimes = new ArrayList<IntStringPair>();
	private ArrayList<IntStringPair> lineConnectors = new ArrayList<IntStringPair>();
 	
	public LogicExtendedIfAction() {
		super();
		setInfo("kActionType", TYPE);
		setInfo("kName", "If Statement (Advanced)");
		setInfo("kMN", "If Statement (Advanced)");
		setInfo("kCI", 12);
		setInfo("kColorIndex", 0);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);
		
		
		// Create comparison pairs
		comparatorsChoice.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		comparatorsChoice.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
		
		comparatorsFull.addAll(comparatorsChoice);
		comparatorsFull.add(new IntStringPair(2, Messages.getString("Compare.is_greater_than")));
		comparatorsFull.add(new IntStringPair(3, Messages.getString("Compare.is_less_than")));	
		comparatorsFull.add(new IntStringPair(4, Messages.getString("Compare.contains")));
		comparatorsFull.add(new IntStringPair(5, Messages.getString("Compare.does_not_contain")));
		comparatorsFull.add(new IntStringPair(6, Messages.getString("Compare.begins_with")));
		comparatorsFull.add(new IntStringPair(7, Messages.getString("Compare.ends_with")));
		comparatorsFull.add(new IntStringPair(8, Messages.getString("Compare.size_is")));
		comparatorsFull.add(new IntStringPair(9, Messages.getString("Compare.size_is_not")));
		comparatorsFull.add(new IntStringPair(10, Messages.getString("Compare.size_less_than")));
		comparatorsFull.add(new IntStringPair(11, Messages.getString("Compare.size_greater_than")));
		
		
		// Number comparators
		comparatorsNumbers.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		comparatorsNumbers.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
		comparatorsNumbers.add(new IntStringPair(2, Messages.getString("Compare.is_greater_than")));
		comparatorsNumbers.add(new IntStringPair(3, Messages.getString("Compare.is_less_than")));	
		comparatorsNumbers.add(new IntStringPair(4, Messages.getString("Compare.contains")));
		comparatorsNumbers.add(new IntStringPair(5, Messages.getString("Compare.does_not_contain")));
		comparatorsNumbers.add(new IntStringPair(6, Messages.getString("Compare.begins_with")));
		comparatorsNumbers.add(new IntStringPair(7, Messages.getString("Compare.ends_with")));
		
		comparatorsTimes.add(new IntStringPair(0, Messages.getString("Compare.is_equal")));
		comparatorsTimes.add(new IntStringPair(1, Messages.getString("Compare.is_not_equal")));
		comparatorsTimes.add(new IntStringPair(2, Messages.getString("Compare.is_later_than")));
		comparatorsTimes.add(new IntStringPair(3, Messages.getString("Compare.is_earlier_than")));
		comparatorsTimes.add(new IntStringPair(30, Messages.getString("Compare.is_equal_to_hour")));
		comparatorsTimes.add(new IntStringPair(31, Messages.getString("Compare.is_equal_to_minute")));
		comparatorsTimes.add(new IntStringPair(32, Messages.getString("Compare.is_equal_to_second")));
		comparatorsTimes.add(new IntStringPair(33, Messages.getString("Compare.is_not_equal_to_hour")));
		comparatorsTimes.add(new IntStringPair(34, Messages.getString("Compare.is_not_equal_to_minute")));
		comparatorsTimes.add(new IntStringPair(35, Messages.getString("Compare.is_not_equal_to_second")));
		comparatorsTimes.add(new IntStringPair(36, Messages.getString("Compare.is_later_than_minute")));
		comparatorsTimes.add(new IntStringPair(37, Messages.getString("Compare.is_later_than_second")));
		comparatorsTimes.add(new IntStringPair(38, Messages.getString("Compare.is_earlier_than_minute")));
		comparatorsTimes.add(new IntStringPair(39, Messages.getString("Compare.is_earlier_than_second")));
		
		// Id 0 with an empty label means no further line. evaluate() returns at it and
		// reCreateLines() shows no rows after it.
		lineConnectors.add(new IntStringPair(0, ""));
		lineConnectors.add(new IntStringPair(1, "AND"));
		lineConnectors.add(new IntStringPair(2, "OR"));
		lineConnectors.add(new IntStringPair(3, "XOR"));
		lineConnectors.add(new IntStringPair(4, "NAND"));
		lineConnectors.add(new IntStringPair(5, "NOR"));
		lineConnectors.add(new IntStringPair(6, "XNOR"));
	}
	
	
	

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject root = new JSONObject();
		
		// Written under a literal key rather than a constant. fromJsonString() reads only
		// KEY_LINES.
		root.put("KEY_TYPE", TYPE);
		
		
		JSONArray linesArray = new JSONArray();
		for(IfActionLineModel line : lines) {
			linesArray.put(line.toJson());
		}
		
		root.put(KEY_LINES, linesArray);
        return root;
	}
	
	@Override
	public void fromJsonString(String json)  {
	    // Parsed lines are appended to whatever lines already holds; the list is not cleared
	    // first.
	    JSONObject json_root = new JSONObject(json);
	    if(json_root.has(KEY_LINES)) {
		    JSONArray jsonData = json_root.getJSONArray(KEY_LINES);
		    if(jsonData != null) { 
			    for(int i = 0; i < jsonData.length(); i++) {
			    	IfActionLineModel line = new IfActionLineModel();
			    	line.fromJson(jsonData.getJSONObject(i));
			    	lines.add(line);
			    }
		    }
	    }
	}

	@Override
	public String getDescription(int mode) {
		
		String info = "[" + ((String) getInfo("kName")) + "]";
		if(lines != null && lines.size() > 0) {
	
			for(IfActionLineModel line : lines) {
				// Each condition starts on a new line, indented by a fixed run of spaces.
				info += "\n                                                         ";
				
				if(line.getDynamicVar() != null) {
					info += line.getDynamicVar().getName() + " ";
					// The comparator label comes from the list that matches the variable type.
					// Choice variables fall to the full list, where their ids 0 and 1 also exist.
					switch(line.getDynamicVar().getType()) {
						case DynamicVar.TYPE_NUMBER:
							info += getPairFromId(comparatorsNumbers, line.getCompareId()).getValue() + " ";
						break;
						case DynamicVar.TYPE_TIME:
							info += getPairFromId(comparatorsTimes, line.getCompareId()).getValue() + " ";
						break;
						default : 
							info += getPairFromId(comparatorsFull, line.getCompareId()).getValue() + " ";
						break;
					}
					info += line.getValue();
					
					// A connector is printed on its own indented line. Connector 0 prints nothing.
					if(line.getLineConnectorId() > 0) {
						info += "\n                                                         ";
						info += getPairFromId(lineConnectors, line.getLineConnectorId()).getValue() + " ";
					}
				} else {
					info += "[Invalid If Statement Line]";
				}
			}
		} else {
			info += "- No statements to compare, extended IF is empty";
		}
		
		return info;
	}
	

	@Override
	public void doAction(LocalStates localStates) {
	}
	
	
	/*
	 * Evaluate all statements
	 */
	public boolean evaluate(GridLocation buttonLocation, String pageId, boolean defaultState, LocalStates localStates) {
		
		// First iteration, evaluate all statements 
		ArrayList<Boolean> lineStatementResults = new ArrayList<Boolean>();
		// Every stored line is evaluated, including lines after the one with connector 0.
		for(IfActionLineModel line : lines) {
			lineStatementResults.add(line.evaluate(pageId, buttonLocation, defaultState, localStates));
		}
		
		// An empty statement is false.
		if(lineStatementResults.size() < 1) {
			return false;
		}
		// A single line returns its own result, whatever its connector says.
		if(lineStatementResults.size() == 1) {
			return lineStatementResults.get(0);
		}
		
		
		// We start here, state = result of statement 1
		boolean currentEvaluation = lineStatementResults.get(0);
		// Connectors are applied strictly left to right with no precedence. Example: results
		// [true, false, true] with connectors [OR, AND, 0] give true OR false = true, then true
		// AND true = true, and index 2 returns true. Connector ids above 6 leave the running value
		// unchanged.
		for(int i = 0; i < lines.size(); i++) {
			IfActionLineModel line = lines.get(i);
			if(line != null) {
				switch(line.getLineConnectorId()) {
					case 0: 
						// This is the last one!
						return currentEvaluation;
					case 1:
						//AND
						currentEvaluation = currentEvaluation && lineStatementResults.get(i + 1);
						break;
					case 2:
						//OR
						currentEvaluation = currentEvaluation || lineStatementResults.get(i + 1);
						break;
					case 3:
						//XOR
						currentEvaluation = currentEvaluation ^ lineStatementResults.get(i + 1);
						break;
					case 4:
						//NAND
						currentEvaluation = !(currentEvaluation && lineStatementResults.get(i + 1));
						break;
					case 5:
						//NOR
						currentEvaluation = !(currentEvaluation || lineStatementResults.get(i + 1));
						break;
					case 6:
						//XNOR
						currentEvaluation = !(currentEvaluation ^ lineStatementResults.get(i + 1));
						break;
				}
			}
		}
		// Reached only when the loop ends without meeting a line whose connector is 0.
		return false;
	}
	

	@Override
	public HBox getActionLayout(int embedRadius, int embedRadiusBorderWidth, int targetHeight, int embedRadiusLeftOverride, int embedRadiusRightOverride) {
		// actionContainer is replaced on each call, so later rebuilds always target the newest
		// layout.
		HBox box = new HBox();
		actionContainer = new VBox();
		box.getChildren().add(actionContainer);
		// The lines are made again once the container is shown in the button editor, whose page
		// and button location they need.
		actionContainer.sceneProperty().addListener((observable, oldScene, newScene) -> {
			if (newScene != null) {
				reCreateLines();
			}
		});
		
		// First render, done before there is a scene, with whatever page and location are already
		// held.
		reCreateLines();
		
		return box;
	}
	
	
	
	
	
	
	
	/**
	 * Refreshes the page and location, discards all rows and renders them again from lines. Every
	 * editor change ends here.
	 */
	private void reCreateLines() {
		updateCurrentEditButtonInformation();

		actionContainer.getChildren().clear();

		// Always show at least one line
		if(lines.size() == 0) {
			lines.add(new IfActionLineModel());
		}

		// Only lines up to the first one without a connector are shown
		int exclusiveLast = lines.size() - 1;
		int index = 0;
		for(IfActionLineModel ifActionLineModel : lines) {
			if(ifActionLineModel.getLineConnectorId() == 0) {
				exclusiveLast = index;
				break;
			}
			index++;
		}
		int lineIndex = 0;
		for(IfActionLineModel line : lines) {
			boolean isFirst = lineIndex == 0;
			// isLast gives the row its bottom styling. In a single-row statement the row is both
			// first and last.
			boolean isLast = lineIndex == exclusiveLast;
			actionContainer.getChildren().add(renderLine(lineIndex, line, isFirst, isLast));
			if(lineIndex == exclusiveLast) {
				break;
			}
			lineIndex++;
		}
	}
	
	private void updateCurrentEditButtonInformation() {
		// The container has no scene the first time it is laid out, so pageId and loc keep their
		// previous values (at first "" and (-1,-1)) until it is shown.
		if(actionContainer.getScene() != null) {
			Window w = actionContainer.getScene().getWindow();
			// Prints the window to standard error on every rebuild that has a scene.
			System.err.println("W: " + w.toString());
			// Only a TouchButtonStage supplies the edited page and button. Any other window leaves
			// the previous values in place.
			if(w instanceof TouchButtonStage) {
				pageId = ((TouchButtonStage) w).getEditPageId();
				loc = ((TouchButtonStage) w).getEditButtonLocation();
			}
		}
	}
	
	private InlineActionContainer renderLine(int lineIndex, IfActionLineModel line, boolean isFirst, boolean isLast) {
		int orientation = 0;
		// A first row is always TOP, even when it is also the last. Later rows become BOTTOM or
		// MIDDLE, so every case sets an orientation.
		if(isFirst) {
			orientation = InlineActionContainer.LINE_TYPE_TOP;
		}
		if((!isFirst) && isLast) {
			orientation = InlineActionContainer.LINE_TYPE_BOTTOM;
		}
		if(!isFirst && !isLast) {
			orientation = InlineActionContainer.LINE_TYPE_MIDDLE;
		}
		
		InlineActionContainer container = new InlineActionContainer(this, orientation, isLast);
		
		if(isFirst) {
			container.addLabel(InlineActionContainer.SECTION_START, "IF", true);
		} else {
			// Rows after the first get a 46-unit gap in place of the "IF" label.
			container.addSpace(InlineActionContainer.SECTION_START, 46);
		}
		
		// Add chooser
		container.addMultiLevelSelector(InlineActionContainer.SECTION_MIDDLE, line != null && line.getDynamicVar() != null ? line.getDynamicVar().getName() : "", view -> {
    		showComparablesList(view, line);
        });
		
		
		// Add comparator, in the middle
		if(line.getDynamicVar() != null && line.getDynamicVar().getType() == DynamicVar.TYPE_CHOICE) {
			container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsChoice, line.getCompareId()), comparatorsChoice, newValue -> {
				line.setCompareId(((IntStringPair) newValue).getKey());	
			});
		} else if(line.getDynamicVar() != null && line.getDynamicVar().getType() == DynamicVar.TYPE_NUMBER) {
			container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsNumbers, line.getCompareId()), comparatorsNumbers, newValue -> {
				line.setCompareId(((IntStringPair) newValue).getKey());	
			});
		} else if(line.getDynamicVar() != null && line.getDynamicVar().getType() == DynamicVar.TYPE_TIME) {
			container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsTimes, line.getCompareId()), comparatorsTimes, newValue -> {
				line.setCompareId(((IntStringPair) newValue).getKey());	
			});
		} else {
			container.addList(InlineActionContainer.SECTION_MIDDLE, IntStringPair.class, getPairFromId(comparatorsFull, line.getCompareId()), comparatorsFull, newValue -> {
				line.setCompareId(((IntStringPair) newValue).getKey());	
			});
		}
		
		// Value input, depending on the variable type

		if(line.getDynamicVar() != null) {
			switch(line.getDynamicVar().getType()) {
				case DynamicVar.TYPE_NUMBER:
					addText(container, line);
				break;
				case DynamicVar.TYPE_CHOICE:
					addChoice(container, line);
				break;
				default:
					addText(container, line);
				break;
			}
		}
		
		// Add list of options on the right to connect to next line
		container.addList(InlineActionContainer.SECTION_END, IntStringPair.class, getPairFromId(lineConnectors, line.getLineConnectorId()), lineConnectors, newValue -> {
			int newPairId = ((IntStringPair) newValue).getKey();
			
			
			// When added to the bottom, you must add an empty line...
			line.setLineConnectorId(newPairId);

			// For a row that is not the last stored line, every entry after the first line with
			// connector 0 is removed. Example: four lines where row 1 is set to 0 leaves rows 0
			// and 1.
			if(lineIndex != lines.size() - 1) {

				// Helper for deleting subsequent statements if an earlier statement is set to NONE
				boolean flag = false;
				Iterator<IfActionLineModel> iterator = lines.iterator();
				while (iterator.hasNext()) {
					if (flag) {
						iterator.next();
						iterator.remove();
					} else {
						flag = iterator.next().getLineConnectorId() == 0;
					}
				}
			} else {
				// The last stored line gets an empty line appended, whichever connector was
				// chosen. If that connector is 0, reCreateLines keeps the new line hidden.
				lines.add(new IfActionLineModel());
			}
			reCreateLines();
		});

		if(line.getDynamicVar() != null) {
			boolean initialBoolValue = false;
			// The initial boolean comes from the edited touch object, or stays false when the page
			// or object is not found.
			if(PageManager.get().getPage(pageId) != null
					&& PageManager.get().getPage(pageId).getTouchObject(loc) != null) {
				initialBoolValue = PageManager.get().getPage(pageId).getTouchObject(loc).isInitialBooleanState();
			}
			String currentState = line.getDynamicVar().getCurrentState(pageId, loc, initialBoolValue, null);
			// This sentinel text from getCurrentState() is replaced by a localized message.
			if(currentState.equalsIgnoreCase(DynamicVar.NO_STATE)) {
				Label infoLabel = container.addClearText(Messages.getString("General.no_state_information"));
				HBox.setMargin(infoLabel, new Insets(0,30,0,20));
			} else {
				Label infoLabel = container.addClearText(Messages.getString("General.current") + ": " + currentState);
				HBox.setMargin(infoLabel, new Insets(0,30,0,20));
			}
		}
		
		return container;
	}

	private void addText(InlineActionContainer container, IfActionLineModel line) {
		// The typed text is stored as entered, with no rebuild.
		container.addText(InlineActionContainer.SECTION_MIDDLE, line.getValue(), newValue -> {
			line.setValue((String) newValue);
		});
	}

	private void addChoice(InlineActionContainer container, IfActionLineModel line) {
		// Photoshop tools are listed as tool objects and matched by name from the stored value.
		// Other choices are shown as their toString() text.
		if(line.getDynamicVar().getChoicesClass() == PhotoshopTool.class) {

			container.addList(InlineActionContainer.SECTION_MIDDLE, PhotoshopTool.class,
					PhotoshopTool.getToolByName(line.getValue()), PhotoshopTool.toolsList, (newValue) -> {
						// Only the tool's string form is stored, and it is looked up by name on
						// the next render.
						line.setValue(newValue.toString());
						reCreateLines();
					});
		} else {

			ArrayList<String> convertedChoices = (ArrayList<String>) line.getDynamicVar().getChoices().stream().map(Object::toString).collect(Collectors.toList());
			container.addList(InlineActionContainer.SECTION_MIDDLE, String.class, line.getValue(), convertedChoices, newValue -> {
				line.setValue(newValue.toString());
				reCreateLines();
			});
		}
	}
	
	/**
	 * Linear search by key. An unknown key returns the first entry (id 0), so an id saved under
	 * another variable type shows as the first option. The lists used here are never empty.
	 */
	private IntStringPair getPairFromId(ArrayList<IntStringPair> list, int key) {
		for(IntStringPair pair : list) {
			if(pair.getKey() == key) {
				return pair;
			}
		}
		return list.get(0);
	}
	
	
	
	
	/**
	 * Builds a menu of up to 500 height of comparable variables from four sources. Every entry
	 * calls handleSelectedDynamicVar for the same line and chooser.
	 */
	private void showComparablesList(DropDownMultiLevel chooser, IfActionLineModel line) {
		MaxSizedContextMenu popup = new MaxSizedContextMenu();
		popup.setMaxHeight(500);
		

		// Variables are refreshed first when a plugin is marked dirty, so plugin states are
		// current.
		if(Sdk.get().hasDirtyPlugin()) {
			Sdk.get().updateDynamicVars();
		}

		MenuItem itemInternal = new MenuItem();
		// A disabled "IF" item serves as a header that cannot be chosen.
		itemInternal.setText("IF");
		itemInternal.setDisable(true);
		popup.getItems().add(itemInternal);
		DynamicVarManager.get().getMenuCustom(popup, dynamicVar -> {
			handleSelectedDynamicVar(dynamicVar, line, chooser);
		}, DynamicVar.ButtonStateVar);
		
		DynamicVarManager.get().getMenuLocalStatesAndValues(new DynamicVarCriteria(DynamicVarCriteria.COMPARABLE),
				popup,
                dynamicVar -> {
                    handleSelectedDynamicVar(dynamicVar, line, chooser);
                });

		
		DynamicVarManager.get().getMenuStates(new DynamicVarCriteria(DynamicVarCriteria.COMPARABLE), 
				popup, 
                dynamicVar -> {
                    handleSelectedDynamicVar(dynamicVar, line, chooser);
                });
		
		
		// Build plugin menu
		DynamicVarManager.get().getMenuPluginStates(new DynamicVarCriteria(DynamicVarCriteria.COMPARABLE),
                popup,
                dynamicVar -> {
                    handleSelectedDynamicVar(dynamicVar, line, chooser);
                });
		

		
		
		// The menu opens at the AWT pointer location, shifted left by the text field's width so it
		// lines up with the chooser.
		double menuXPos = MouseInfo.getPointerInfo().getLocation().x - chooser.getTextFieldPart().getWidth();
		int menuYPos = MouseInfo.getPointerInfo().getLocation().y; 	
		popup.show(chooser.getScene().getWindow(), menuXPos, menuYPos);
	}
	
	private void handleSelectedDynamicVar(DynamicVar dynamicVar, IfActionLineModel line, DropDownMultiLevel stateChooser) {
		

		// Choosing a variable resets the value to "" and the comparator to 0, so settings made for
		// the previous variable type do not carry over, and then rebuilds the rows.
		line.setDynamicVar(dynamicVar);

		line.setValue("");

		line.setCompareId(0);
		
		reCreateLines();
	}
}
