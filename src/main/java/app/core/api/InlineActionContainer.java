/*
 * Builds one horizontal row of a block-style action editor as a strip of colored segments: labels,
 * spacers and value controls, each control wrapped in a StackPane. The constructors read the
 * action's theme colors and event flag, and for rows inside a multi-row block they also set the
 * line type and the vertical margins. Every add method then builds CSS from the primary color plus
 * createCssCorners(sectionType), appends the segment to the children and applies topMargin and
 * bottomMargin. The rounded ends only line up when callers add a SECTION_START segment first and a
 * SECTION_END segment last. Value controls report edits through UserActionListener, text areas
 * also report height changes through MultiControlListener, and clear() empties the row so it can
 * be rebuilt.
 */
package app.core.api;

import app.core.api.actions.BaseAction;
import app.core.themes.AppThemeManager;
import app.core.themes.ThemeUtil;
import app.core.utilities.Pref;
import app.core.views.DropDownMultiLevel;
import app.core.views.IntFieldWithTag;
import app.core.views.TextAreaWithTag;
import app.core.views.TextFieldWithButton;
import app.core.views.TextFieldWithButtonAndTag;
import app.core.views.TextFieldWithTag;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.utils.ColorUtil;
import app.utils.JavaFXUtils;
import app.utils.Tools;

import java.io.File;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.Callback;

/**
 * HBox lays out the added segments left to right, and no spacing is set here, so adjacent colored
 * segments touch and read as one continuous bar.
 */
public class InlineActionContainer extends HBox {
	/**
	 * Position of this row within a multi-row block: TOP rounds only the top corners, BOTTOM only
	 * the bottom ones, MIDDLE none, and NORMAL is a standalone row.
	 */
	public static final int LINE_TYPE_NORMAL = 0;
	public static final int LINE_TYPE_TOP = 1;
	public static final int LINE_TYPE_BOTTOM = 2;
	public static final int LINE_TYPE_MIDDLE = 3;
	
	/**
	 * Position of a segment within the row; it selects the label padding in addColoredLabel and
	 * the corner radii in createCssCorners.
	 */
	public static final int SECTION_START=1;
	public static final int SECTION_MIDDLE=2;
	public static final int SECTION_END=3;
	public static final int SECTION_FULL=4;
	public static final int SECTION_FULL_ROUNDED=5;
	
	/**
	 * Hex strings of the primary and dark theme colors for the action's color index; the primary
	 * color fills segments and the dark one fills inner controls and dark labels.
	 */
	private String color;
	private String colorSecond;
	/**
	 * When true, the bottom corners of FULL, START and END segments stay square and the row gets
	 * no bottom padding, so it joins whatever is drawn below it.
	 */
	private boolean isEvent=false;
	private int lineType=LINE_TYPE_NORMAL;
	
	/**
	 * Applied to every segment through HBox.setMargin: 2px gaps by default, and 0 where rows of a
	 * block must touch.
	 */
	private int topMargin=2;
	private int bottomMargin=2;
	 
	/**
	 * Set for the closing row of a level action; it keeps that row's bottom margin at 0 and its
	 * start segment's bottom-left corner square, so the row can connect to the level below.
	 */
	private boolean shouldAllowLevelConnect=false;
	
	/**
	 * Single-row form: lineType stays NORMAL and both margins stay 2, and only the event flag
	 * changes the padding.
	 */
	public InlineActionContainer (final BaseAction action){
		init(action);
		if(isEvent){
			setStyle("-fx-padding: 1 0 0 0");
		}else{
			setStyle("-fx-padding: 1 0 1 0");
		}
	}
	
	/**
	 * Both colors come from the same "kColorIndex" entry, so a segment and the control inside it
	 * always use a matching primary and dark pair.
	 */
	private void init(final BaseAction action){
		isEvent=action.isEvent();
		color=ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getPrimaryColor((int)action.getInfo("kColorIndex")));
		colorSecond=ColorUtil.getHexStringFromColor(ThemeUtil.currentTheme.getDarkColor((int)action.getInfo("kColorIndex")));
	}
	
	/**
	 * Multi-row form: type picks the padding and margins. For example, BOTTOM with
	 * isEndBlockOfLevelAction true gives top 0 and bottom 0, and with it false gives top 0 and
	 * bottom 2.
	 */
	public InlineActionContainer (final BaseAction action, final int type, final boolean isEndBlockOfLevelAction){
		init(action);
		shouldAllowLevelConnect=isEndBlockOfLevelAction;
		lineType=type;
		// A type outside the four constants matches no case, so no padding style is set, the
		// margins stay at 2 and 2, and createCssCorners still treats the row as non-NORMAL.
		switch(lineType){
		case LINE_TYPE_NORMAL:
			setStyle("-fx-padding: 1 0 1 0");
			break;
		case LINE_TYPE_TOP:
			setStyle("-fx-padding: 1 0 0 0");
			topMargin=2;
			bottomMargin=0;
			break;
		case LINE_TYPE_BOTTOM:
			setStyle("-fx-padding: 0 0 0 0");
			if(shouldAllowLevelConnect){
				bottomMargin=0;
			}else{
				bottomMargin=2;
			}
			topMargin=0;
			break;
		case LINE_TYPE_MIDDLE:
			setStyle("-fx-padding: 0 0 0 0");
			topMargin=0;	
			bottomMargin=0;	
		}
	}
	/**
	 * The type of the value depends on which add method installed the listener: the combo item, a
	 * String for text, file and folder fields, a packed ARGB int from the color picker, or the
	 * spinner value (scaled by 0.1 for the double picker).
	 */
	public interface UserActionListener {
        void onValueChanged(Object value);
    }
	/** listener for action such multiline textfield that a height item should be changed*/
    public interface MultiControlListener {
        /**
         * Receives TextAreaWithTag.getCalculatedHeight() after every text change, so the owner can
         * resize the row around the multi-line control.
         */
        void onHeightChanged(int calculateHeight);
    }
    
	/**
	 * Removes every segment; any ComboBox found directly among the children first has its items
	 * emptied and its cell factory dropped before removal.
	 */
	public void clear(){
		for(Node p:getChildren()){
			if(p instanceof ComboBox){
				((ComboBox)p).getItems().clear();
				((ComboBox)p).setCellFactory(null);
			}
		}
		getChildren().clear();
	}
	
	/**
	 * Uses the dark color instead of the primary one; padding and corners follow the same section
	 * rules as addLabel.
	 */
	public Label addLabelDark(int sectionType, String text){		
		return addColoredLabel(sectionType, text, colorSecond, false);
	}
	
	public Label addLabel(int sectionType, String text){		
		return addColoredLabel(sectionType, text, color, false);
	}
	
	/**
	 * removeSideMargins drops the inner padding on the sides that face neighbouring segments,
	 * while keeping the 20px padding at the outer ends of the row.
	 */
	public Label addLabel(int sectionType, String text, boolean removeSideMargins){		
		return addColoredLabel(sectionType, text, color, removeSideMargins);
	}
	
	/**
	 * Builds the label's CSS as padding by section, then background, 36px height, white text and
	 * corners. Example: SECTION_START with margins gives "0 10 0 20", which is 20px inside the
	 * rounded left end and 10px before the next segment.
	 */
	private Label addColoredLabel(int sectionType, String text, String color, boolean noSideMargins){
		String css="";
		switch(sectionType){
		case SECTION_FULL:
		case SECTION_FULL_ROUNDED:
			if(noSideMargins){
				css+="-fx-padding: 0 20 0 20;";
			}else{
				css+="-fx-padding: 0 20 0 20;";
			}
			break;
		case SECTION_START:
			if(noSideMargins){
				css+="-fx-padding: 0 0 0 20;";
			}else{
				css+="-fx-padding: 0 10 0 20;";
			}
			break;
		case SECTION_END:
			if(noSideMargins){
				css+="-fx-padding: 0 20 0 0;";
			}else{
				css+="-fx-padding: 0 10 0 10;";
			}
			break;
		case SECTION_MIDDLE:
		default:
			if(noSideMargins){
				css+="-fx-padding: 0 0 0 0;";
			}else{
				css+="-fx-padding: 0 10 0 10;";
			}
			break;
		}
		
		Label label=new Label(text);
		css+="-fx-background-color: "+color+";"
			+" -fx-pref-height: 36px;"
			+"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		
		label.setStyle(css);
		this.getChildren().add(label);
		
		// The row's shared margins keep the label aligned with the value containers, which get the
		// same insets.
		HBox.setMargin(label, new Insets(topMargin, 0, bottomMargin, 0));
		
		return label;
	}
	
	/**
	 * Adds an empty colored block of exact width in the primary color, for example to pad the bar
	 * between segments, with the same corner rules as the other segments.
	 */
	public void addSpace(int sectionType, int width){
		HBox spacer=new HBox();
		String css="";		
		
		css+="-fx-background-color: "+color+";"
			+" -fx-pref-height: 36px;"
			+"-fx-text-fill: #ffffff;";
		
		css+=createCssCorners(sectionType);
		spacer.setStyle(css);
		JavaFXUtils.setNodeExactWidth(spacer,width);		
		this.getChildren().add(spacer);
 		HBox.setMargin(spacer, new Insets(topMargin, 0, bottomMargin, 0));
	}
	
	/**
	 * Returns the CSS radii in the order top-left, top-right, bottom-right, bottom-left. Example:
	 * SECTION_START on a NORMAL row gives "10 0 0 10", or "10 0 0 0" for an event; on a TOP row it
	 * gives "10 0 0 0"; on a MIDDLE row all four radii are 0.
	 */
	private String createCssCorners(int sectionType){
		switch(sectionType){
		case SECTION_FULL:
			if(isEvent){
				return "-fx-background-radius: 10 10 0 0;";
			}else{
				return "-fx-background-radius: 10 10 10 10;";
			}
		// Always rounds all four corners, ignoring both isEvent and the line type.
		case SECTION_FULL_ROUNDED:
			return"-fx-background-radius: 10 10 10 10;";
		case SECTION_START:
			if(lineType!=LINE_TYPE_NORMAL){
				int topLeft=0;
				int bottomLeft=0;
				if(lineType==LINE_TYPE_TOP){
					topLeft=10;
				}else if(lineType==LINE_TYPE_BOTTOM){
					// On a closing level row the bottom-left corner stays square, so the bar can
					// continue down into the nested level.
					if (shouldAllowLevelConnect){
						bottomLeft=0;
					}else{
						bottomLeft=10;
					}					
				}else {
					topLeft=0;
					bottomLeft=0;
				}
				return "-fx-background-radius: "+topLeft+" 0 0 "+bottomLeft+";";
			}else{
				if(isEvent){
					return "-fx-background-radius: 10 0 0 0;";
				}else{
					return "-fx-background-radius: 10 0 0 10;";
				}
			}			
			
		// Mirrors SECTION_START on the right-hand side; on a BOTTOM row the bottom-right corner is
		// rounded whether or not shouldAllowLevelConnect is set.
		case SECTION_END:
			if(lineType!=LINE_TYPE_NORMAL){
				int topRight=0;
				int bottomRight=0;
				if(lineType==LINE_TYPE_TOP){
					topRight=10;
				}else if(lineType==LINE_TYPE_BOTTOM){
					bottomRight=10;
				}else {
					topRight=0;
					bottomRight=0;
				}
				return "-fx-background-radius: 0 "+topRight+" "+bottomRight+" 0;";
			}else{
				if(isEvent){
					return "-fx-background-radius: 0 10 0 0;";
				}else{
					return "-fx-background-radius: 0 10 10 0;";
				}
			}		
		// MIDDLE segments and unknown section values get square corners.
		case SECTION_MIDDLE:
		default:
			return "-fx-background-radius: 0 0 0 0;";
		}
	}
	
	/**
	 * The primary-colored container provides the segment shape, and the combo inside it gets a
	 * dark pill background; the combo is returned so callers can adjust it later.
	 */
	public <T> ComboBox<T> addList(int sectionType, Class<?> valueClass, T currentValue, ArrayList<T> presetList,final UserActionListener onDataChangeListener){
		StackPane listContainer=new StackPane();
		String css="-fx-background-color: "+color+";"
				+" -fx-pref-height: 36px;"
				+"-fx-padding: 0 10 0 10;"
				+"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		listContainer.setStyle(css);
		
		final ComboBox<T> listComboBox=new ComboBox<T>();
		listComboBox.setStyle("-fx-background-color: "+colorSecond+";"
				+"-fx-background-radius: 10 10 10 10;"
				+"-fx-border-width: 0px;"
				+"-fx-text-fill: #ffffff;");
		listComboBox.getEditor().setStyle("-fx-text-fill: #ffffff; -fx-background-color: #ff0000;");
		
		listComboBox.setCellFactory(new Callback<ListView<T>, ListCell<T>>() {        
	        @Override 
	        public ListCell<T> call(ListView<T> p) {        	
	            ListCell cell = new ListCell() {
	                @Override
	                protected void updateItem(Object t, boolean bln) {
	                    super.updateItem(t, bln);
	                    // Empty or reused cells clear both their text and style, so a recycled
	                    // cell never keeps another item's label or background.
	                    if (t != null && !bln ) {
	                        setText(t.toString());
	                        setStyle("-fx-background-color: "+colorSecond+";");
	                    } else {
	                        setText(null);
	                        setStyle(null);
	                    }
	                }
	            };
	            return cell;
	        }
	    });
		
		// The handler is attached before setValue, and a ComboBox fires its action on any value
		// change, so setting a non-null currentValue below reports it to the listener once.
		listComboBox.setOnAction(event -> {
			onDataChangeListener.onValueChanged(listComboBox.getValue());
		});
		listComboBox.setValue(currentValue);
		// Items are added after the value is set, so currentValue does not need to be one of the
		// presets.
		listComboBox.getItems().addAll(presetList);
		listContainer.getChildren().add(listComboBox);
		getChildren().add(listContainer);
		HBox.setMargin(listContainer, new Insets(topMargin,0,bottomMargin,0));
		return listComboBox;
	}
	
	/**
	 * Text editor with tag. Notifies when the text changes, also when only its letter case does.
	 */
	public TextFieldWithTag addText(int sectionType, String currentValue, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();
	
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		
		final TextFieldWithTag valueField = new TextFieldWithTag();
		valueField.setColor(colorSecond, color);
		// Changes whose previous text is null are skipped; every other differing change reports
		// the field's current text and then refits the control to that text.
		valueField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if(oldValue == null){
				return;
			}
			if (!oldValue.equals(newValue)) {
				onDataChangeListener.onValueChanged(valueField.getTextFieldPart().getText());
				valueField.fit();
			}
		});
		// This runs after the listener is attached, so whether it reports depends on the field's
		// prior text under the check above; the fit() call that follows sizes the control in
		// either case.
		valueField.setText(currentValue);
		valueField.fit();
		valueContainer.getChildren().add(valueField);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return valueField;
	}
	
	/**
	 * Works like addText on an IntFieldWithTag; the listener receives the field's text as a
	 * String, not a parsed number.
	 */
	public IntFieldWithTag addIntAndTag(int sectionType, String currentValue, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();
		
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		
		 
		
		final IntFieldWithTag valueField=new IntFieldWithTag();
		valueField.setColor(colorSecond, color);
		valueField.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			// Unlike addText, no null check: a null old value here throws when equals is called.
			if (!oldValue.equals(newValue)) {
				onDataChangeListener.onValueChanged(valueField.getTextFieldPart().getText());
				valueField.fit();
			}
		});
		valueField.setText(currentValue);
		valueField.fit();
		valueContainer.getChildren().add(valueField);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return valueField;
	}
	
	/**
	 * The listener receives the spinner's value unchanged and ignores the old value; the container
	 * uses 5px right padding instead of 10 to leave room for the spinner.
	 */
	public ValueSpinner addIntegerPicker(int sectionType, int currentValue, int start, int end, int step, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();

		String css="-fx-background-color: "+color+";"
		 +"	-fx-pref-height: 36px;"
		 +"-fx-padding: 0 5 0 10;"
		 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		 
		ValueSpinner spinner=new ValueSpinner();
		spinner.setMinValue(start);
		spinner.setMaxValue(end);
		spinner.setStepValue(step);
		
		spinner.setFieldWidth(50);
		spinner.setListener((value,oldValue)->{
			onDataChangeListener.onValueChanged(value);
		});
		spinner.setColor(colorSecond, color);
		spinner.setValue(currentValue);
		valueContainer.getChildren().add(spinner);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return spinner;
	}
	
	public ValueSpinner addDoublePicker(int sectionType, double currentValue, double start, double end, double step, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();

		String css="-fx-background-color: "+color+";"
		 +"	-fx-pref-height: 36px;"
		 +"-fx-padding: 0 5 0 10;"
		 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		 
		// the spinner works in tenths: bounds, step and value are given in tenths and the reported
		// value is scaled back
		ValueSpinner spinner=new ValueSpinner(0,0,0,0,10);
		// Example: start 0.5, end 2.0, step 0.1 become 5, 20 and 1. A currentValue of 1.25 becomes
		// round(12.5)=13, so any value is kept only to the nearest tenth.
		spinner.setMinValue((int)Math.round(start*10));
		spinner.setMaxValue((int)Math.round(end*10));
		spinner.setStepValue((int)Math.round(step*10));
		// The value is set before the listener is attached, so the initial value is not reported.
		spinner.setValue((int)Math.round(currentValue*10));
		
		spinner.setFieldWidth(50);
		spinner.setListener((value,oldValue)->{
			// Example: a spinner value of 13 is reported as 13*0.1, which in double arithmetic is
			// 1.3000000000000003, not exactly 1.3.
			onDataChangeListener.onValueChanged(value*0.1);
		});
		spinner.setColor(colorSecond, color);
		valueContainer.getChildren().add(spinner);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return spinner;
	}
	
	public ColorPicker addColorPicker(int sectionType, int currentValue, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();

		String css="-fx-background-color: "+color+";"
		 +"	-fx-pref-height: 36px;"
		 +"-fx-padding: 0 5 0 10;"
		 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		 
		ColorPicker colorPicker=new ColorPicker();
		// The int is read as packed RGB with alpha forced opaque; for example 0xFF0000 shows as
		// red, and picking red reports getRGB() = 0xFFFF0000, which is -65536.
		java.awt.Color oldColor = new java.awt.Color(currentValue);
		javafx.scene.paint.Color javaFxColor=ColorUtil.convertAwtColorToJavaFXColor(oldColor);
		colorPicker.setValue(javaFxColor);
		colorPicker.setOnAction(event -> {
			java.awt.Color awtColor=ColorUtil.convertFromJavaFXColor(colorPicker.getValue());
			onDataChangeListener.onValueChanged(awtColor.getRGB());
		});	
		colorPicker.setStyle("-fx-background-color: "+colorSecond+";"
				 +"-fx-background-radius: 10 10 10 10;"
				 +"-fx-border-width: 0;"
				 +"-fx-pref-height: 26px;");
		
		// Consuming the press and release events stops them from propagating to ancestor nodes of
		// the picker.
		colorPicker.setOnMousePressed(e->{
			e.consume();
		});
		
		colorPicker.setOnMouseReleased(e->{
			e.consume();
		});
		
		// The right-click menu is rebuilt on every click: Copy stores the current color, and one
		// paste entry is added per recently copied color.
		colorPicker.setOnMouseClicked(e->{
			if(e.getButton()==MouseButton.SECONDARY){
     			final ContextMenu menu=new ContextMenu();
     			menu.getStyleClass().add("GenericContextMenu");//css context menu
     			menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
     			MenuItem menuCopy=new MenuItem();  
     			
				menuCopy.setText("Copy");
				menuCopy.setOnAction(p-> {
					ColorUtil.storeColor(colorPicker.getValue());
				});
				menu.getItems().add(menuCopy);
				
				
				int copiedColorSize=ColorUtil.getLast10CopiedColors().size();
				if(copiedColorSize>0){
					menu.getItems().add(new SeparatorMenuItem());
					for(javafx.scene.paint.Color c:ColorUtil.getLast10CopiedColors()){
						String hex=ColorUtil.colorWithAlphaToRgbaHex(c);
	    				MenuItem menuColor=new MenuItem();
						menuColor.setText(Messages.getString("General.paste")+" "+hex);
	    				HBox colorIcon=new HBox();
						JavaFXUtils.setControlSize(colorIcon,16, 16);
	    				colorIcon.setStyle("-fx-background-color: "+hex);
	    				menuColor.setGraphic(colorIcon);
	    				menuColor.setOnAction(p-> {
	    					colorPicker.setValue(c);
	    					java.awt.Color awtColor=ColorUtil.convertFromJavaFXColor(c);
	    					onDataChangeListener.onValueChanged(awtColor.getRGB());
	    				});
	    				// Each paste entry is inserted at index 1, just after Copy, so the entries
	    				// appear in reverse order and the separator ends up last. Example: colors
	    				// [A, B] give the menu Copy, B, A, separator.
	    				menu.getItems().add(1,menuColor);
					}
				}						
				// The menu is owned by the main stage and opens at the pointer's screen position
				// taken from AWT, rather than relative to the picker.
				menu.show(MainStage.ref,java.awt.MouseInfo.getPointerInfo().getLocation().x,java.awt.MouseInfo.getPointerInfo().getLocation().y);
				e.consume();
			}
		});
		
		valueContainer.getChildren().add(colorPicker);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return colorPicker;
	}
	
	/**
	 * Clicks are handled entirely by the given DropDownMultiLevel listener; no UserActionListener
	 * is involved, and the control is returned so callers can update its text.
	 */
	public DropDownMultiLevel addMultiLevelSelector(int sectionType, String currentValue, DropDownMultiLevel.OnDropDownClickedListener listener){
		StackPane valueContainer=new StackPane();

		String css="-fx-background-color: "+color+";"
		 +"	-fx-pref-height: 36px;"
		 +"-fx-padding: 0 5 0 10;"
		 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		 
		DropDownMultiLevel control=new DropDownMultiLevel(listener);
		control.setColor(colorSecond, color);
		control.setText(currentValue);
		control.fit();
		valueContainer.getChildren().add(control);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return control;
	}
	
	public TextField addSimpleText(int sectionType, String currentValue, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();
		
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		
		final TextField valueField=new TextField();
		// Consuming the context-menu request stops the default edit menu from appearing on the
		// field.
		valueField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
        });
		valueField.setStyle("-fx-background-color: "+colorSecond+";"
				+"-fx-background-radius: 10 10 10 10;"
				+"-fx-border-width: 0px;"
				+"-fx-text-fill: #ffffff;");		
		// A new TextField starts with empty text, so the setText below reports currentValue
		// whenever it is non-empty; after each change the field is resized to its content.
		valueField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				onDataChangeListener.onValueChanged(valueField.getText());
				Tools.autoResizeTextField(valueField);
			}
		});
		valueField.setText(currentValue);
		Tools.autoResizeTextField(valueField);
		valueContainer.getChildren().add(valueField);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return valueField;
	}
	
	
	
	/**
	 * No text listener is attached here, so only paths chosen in the dialog reach the listener;
	 * typing in the field is not reported.
	 */
	public TextFieldWithButton addFile(int sectionType, String currentValue, UserActionListener onDataChangeListener){
		StackPane valueContainer=new StackPane();
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);
		
		final TextFieldWithButton appPathController=new TextFieldWithButton("...");
		appPathController.setColor(colorSecond, color);
		appPathController.setText(currentValue);
		appPathController.fit();
		appPathController.setButtonHandler(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open file");
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter("All files", "*.*"));
                                                
                // Show open file dialog
                String lastUsedPath =Pref.get().getLastPathFileIo();
                // The saved directory is used as the starting folder only when it is non-empty and
                // still exists; otherwise the chooser opens at its default location.
                if(!lastUsedPath.isEmpty()){
                	File path=new File(lastUsedPath);
                	if(path.exists()){
                		fileChooser.setInitialDirectory(new File(lastUsedPath));
                	}
                }
                // With no owner window the dialog is not tied to a stage, and it returns null if
                // the user cancels, which leaves the field and preferences unchanged.
                File chosenFile=fileChooser.showOpenDialog(null);
                
                if(chosenFile!=null){
                	String path=chosenFile.getAbsolutePath();
                	// The listener is told before the text is shown; remembering the parent folder
                	// makes the next file dialog open in the same place.
                	onDataChangeListener.onValueChanged(path);
                	appPathController.getTextFieldPart().setText(path);
                	if(chosenFile.getParent()!=null){
                		Pref.get().setLastPathFileIo(chosenFile.getParent());
                	}
                	appPathController.fit();
                }

			}
			
		});
		
		valueContainer.getChildren().add(appPathController);
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return appPathController;
	}
	
	public TextFieldWithButtonAndTag addFileValueEnabled(int sectionType, String currentValue,final ArrayList<String> extensions, UserActionListener onDataChangeListener, int showType){
		StackPane fileContainer=new StackPane();
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		fileContainer.setStyle(css);
		
		final TextFieldWithButtonAndTag filePathController=new TextFieldWithButtonAndTag("...");
		filePathController.setButtonHandler(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle("Open file");
				// A null list gives one catch-all filter; otherwise a single "Files" filter
				// accepts every pattern in the list.
				if(extensions==null){
					fileChooser.getExtensionFilters().addAll(
		                    new FileChooser.ExtensionFilter("All files", "*.*"));
				}else{
					fileChooser.getExtensionFilters().addAll(
			              new FileChooser.ExtensionFilter("Files", extensions));
				}
                                                
                String lastUsedPath =Pref.get().getLastPathFileIo();
                if(!lastUsedPath.isEmpty()){
                	File path=new File(lastUsedPath);
                	if(path.exists()){
                		fileChooser.setInitialDirectory(path);
                	}
                }
                // showType 1 opens an existing file, anything else asks for a file to save
                File chosenFile=null;
                switch(showType){
                case 1:
                	chosenFile=fileChooser.showOpenDialog(null);
                	break;
                default:
                	chosenFile=fileChooser.showSaveDialog(null);
                }
                
                
                if(chosenFile!=null){
                	// Setting the text triggers the text listener attached below, which is what
                	// reports the chosen path, so the dialog handler does not call
                	// onDataChangeListener itself.
                	filePathController.setText(chosenFile.getAbsolutePath());
                	if(chosenFile.getParent()!=null){
                		Pref.get().setLastPathFileIo(chosenFile.getParent());
                	}               	
                }

			}
			
		});
		filePathController.setColor(colorSecond, color);
		filePathController.setText(currentValue);
		filePathController.fit();
		// The listener is attached after the initial setText, so currentValue is not reported;
		// after that, typed edits and dialog choices alike report the new text and refit the
		// control.
		filePathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				onDataChangeListener.onValueChanged(newValue);
				filePathController.fit();
			}
		});
		fileContainer.getChildren().add(filePathController);
		
		getChildren().add(fileContainer);
		HBox.setMargin(fileContainer, new Insets(topMargin,0,bottomMargin,0));
		return filePathController;
	}
	
	public TextFieldWithButtonAndTag addFolderValueEnabled(int sectionType, String currentValue, UserActionListener onDataChangeListener){
		StackPane fileContainer=new StackPane();
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		fileContainer.setStyle(css);
		
		final TextFieldWithButtonAndTag filePathController=new TextFieldWithButtonAndTag("...");
		filePathController.setButtonHandler(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				final DirectoryChooser directoryChooser = new DirectoryChooser();
	    		// The starting folder comes from currentValue as it was when the row was built,
	    		// not from the field's current text or the saved folder preference.
	    		final File startFilePath=new File(currentValue);
	    		if(startFilePath.exists()){
	    			directoryChooser.setInitialDirectory(startFilePath);
	    		}
	    		directoryChooser.setTitle(Messages.getString("AddOpenFolderAction.open_folder_directory_title"));
	            final File selectedDirectory= directoryChooser.showDialog(null);
	            if(selectedDirectory!=null){
	            	filePathController.setText(selectedDirectory.getAbsolutePath());
	            	if(selectedDirectory.getParent()!=null){
	            		// The parent of the chosen folder is stored under the folder preference,
	            		// which the file pickers here do not read.
	            		Pref.get().setLastPathFolder(selectedDirectory.getParent());
	            	} 
	            }
			}
			
		});
		filePathController.setColor(colorSecond, color);
		filePathController.setText(currentValue);
		filePathController.fit();
		// As in the file variant, this reports both typed edits and dialog choices, but not the
		// initial value.
		filePathController.getTextFieldPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				onDataChangeListener.onValueChanged(newValue);
				filePathController.fit();
			}
		});
		fileContainer.getChildren().add(filePathController);
		
		getChildren().add(fileContainer);
		HBox.setMargin(fileContainer, new Insets(topMargin,0,bottomMargin,0));
		return filePathController;
	}
	
	
	/**
	 * Each change reports the new text, refits the area, and then reports the recalculated height,
	 * so the owner's layout follows multi-line content.
	 */
	public TextAreaWithTag addTextArea(int sectionType, final String value, UserActionListener onDataChangeListener, final MultiControlListener onHeightChangeListener, boolean useFixedWidthFont){
		// Vertical inset, in pixels, that keeps the text area clear of the top and bottom edges of
		// the 36px colored container.
		int HEIGHT_MARGIN=6;
		StackPane valueContainer=new StackPane();
		String css="-fx-background-color: "+color+";"
				 +" -fx-pref-height: 36px;"
				 +"-fx-padding: 0 10 0 10;"
				 +"-fx-text-fill: #ffffff;";
		css+=createCssCorners(sectionType);
		valueContainer.setStyle(css);		
		
		final TextAreaWithTag dataTextfield=new TextAreaWithTag();
		if(useFixedWidthFont){
			dataTextfield.setFixedSizedFont();
		}				

		dataTextfield.setColor(colorSecond, color);
		dataTextfield.getTextAreaPart().textProperty().addListener((observable, oldValue, newValue) -> {
			if (!oldValue.equals(newValue)) {
				onDataChangeListener.onValueChanged(newValue);
				dataTextfield.fit();
				int rowHeight=dataTextfield.getCalculatedHeight();
				onHeightChangeListener.onHeightChanged(rowHeight);
			}
		});
		// The listener is already attached here, so a value that differs from the area's prior
		// text is reported along with its height.
		dataTextfield.setText(value);
		valueContainer.getChildren().add(dataTextfield);
		
		StackPane.setMargin(dataTextfield, new Insets(HEIGHT_MARGIN,0,HEIGHT_MARGIN,0));
		
		getChildren().add(valueContainer);
		HBox.setMargin(valueContainer, new Insets(topMargin,0,bottomMargin,0));
		return dataTextfield;
	}
	
	/**
	 * Adds a gray note with no background or corners, set 20px from the previous segment, outside
	 * the colored bar.
	 */
	public Label addClearText(String msg){
		Label lbl=new Label(msg);
		lbl.setStyle(" -fx-pref-height: 36px;-fx-text-fill: #888888;");
		getChildren().add(lbl);
		
		HBox.setMargin(lbl, new Insets(topMargin,0,bottomMargin,20));
		return lbl;
	}
}
