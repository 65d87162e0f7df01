package app.core.tpcontrols;

import app.core.objects.MultiButtonBox;
import app.core.themes.AppThemeManager;
import app.core.views.Switch;
import app.core.views.ValueSpinner;
import app.frames.Messages;
import app.utils.ColorUtil;
import app.utils.ImagePool;
import app.utils.JavaFXUtils;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Builds the labelled rows of the settings panels on the right of the control editors. Each row
 * is a label followed by its control; the control column is on the right of the given width.
 * Listeners are attached after the initial values are set, so building a row reports nothing.
 */
public class ControlUtil {

	/** Width of the control column when the caller gives none. */
	private static final int CONTROL_WIDTH = 103;
	/**
	 * Pixel size of button icons and of the colour swatches in the paste menu.
	 */
	private static final int ICON_SIZE = 16;

	private ControlUtil() {
	}

	public static void addSubTitleForRightSections(VBox container, String title, int width) {
		Label label = new Label(title);
		label.getStyleClass().add("panelSubTitle");
		// The inline scheme defines the looked-up colours that the style class refers to.
		label.setStyle(AppThemeManager.get().getCurrentColorScheme());
		label.setPrefWidth(width);
		VBox.setMargin(label, new Insets(0, 0, 0, 10));
		container.getChildren().add(label);
	}

	/**
	 * A label with a text area of the given number of rows below it.
	 */
	public static TextArea addLabeledTextAreaForRightSections(VBox container, String label, int topMargin, int width,
			int rows, ChangeListener<String> listener) {
		Label title = createLabel(label);
		VBox.setMargin(title, new Insets(topMargin, 10, 0, 10));
		container.getChildren().add(title);

		TextArea area = new TextArea();
		area.getStyleClass().add("StandardTextfield");
		area.setPrefRowCount(rows);
		area.setWrapText(true);
		// Width minus the two 10-pixel side margins.
		area.setPrefWidth(width - 20);
		area.setMaxWidth(width - 20);
		VBox.setMargin(area, new Insets(0, 10, 0, 10));
		container.getChildren().add(area);
		area.textProperty().addListener(listener);
		return area;
	}

	/**
	 * A row with a choice box of the options.
	 *
	 * @param showLabel false leaves the label out
	 */
	public static ComboBox<String> addLabeledStringComboBoxForRightSections(VBox container, String label,
			ArrayList<String> options, String defaultValue, int width, boolean showLabel,
			ChangeListener<String> listener) {
		ComboBox<String> comboBox = new ComboBox<>();
		comboBox.getStyleClass().add("StandardComboBox");
		comboBox.getItems().addAll(options);
		// A default that is not among the options is still shown, because a ComboBox value need
		// not be one of its items.
		comboBox.setValue(defaultValue);
		comboBox.setPrefWidth(CONTROL_WIDTH);
		// An empty label makes addRow add no label, so the box starts at the left margin.
		addRow(container, showLabel ? label : "", width, CONTROL_WIDTH, comboBox, 0);
		comboBox.valueProperty().addListener(listener);
		return comboBox;
	}

	/**
	 * A row with a color picker. A right click on the picker offers copying its color and pasting
	 * one of the recently copied colors; a paste counts as a change.
	 */
	public static ColorPicker addLabeledColorPickerForRightSections(VBox container, int width, String label,
			EventHandler<ActionEvent> onChange, Stage stage) {
		ColorPicker picker = new ColorPicker();
		picker.getStyleClass().add("StandardComboBox");
		picker.setPrefWidth(CONTROL_WIDTH);
		picker.setOnAction(onChange);
		picker.setOnMouseClicked(event -> {
			if (event.getButton() != MouseButton.SECONDARY) {
				return;
			}
			ContextMenu menu = new ContextMenu();
			menu.getStyleClass().add("GenericContextMenu");
			menu.setStyle(AppThemeManager.get().getCurrentColorScheme());
			MenuItem copy = new MenuItem(Messages.getString("General_copy"));
			// Copied colours go to ColorUtil's shared list, so any picker can paste them.
			copy.setOnAction(e -> ColorUtil.storeColor(picker.getValue()));
			menu.getItems().add(copy);
			if (!ColorUtil.getLast10CopiedColors().isEmpty()) {
				menu.getItems().add(new SeparatorMenuItem());
				for (javafx.scene.paint.Color color : ColorUtil.getLast10CopiedColors()) {
					// The same hex text is used for the item text and as the swatch CSS colour.
					String hex = ColorUtil.colorWithAlphaToRgbaHex(color);
					MenuItem paste = new MenuItem(Messages.getString("General.paste") + " " + hex);
					HBox swatch = new HBox();
					JavaFXUtils.setControlSize(swatch, ICON_SIZE, ICON_SIZE);
					swatch.setStyle("-fx-background-color: " + hex);
					paste.setGraphic(swatch);
					// Setting the value fires the picker's action, so onChange runs for a paste as
					// for a pick.
					paste.setOnAction(e -> picker.setValue(color));
					menu.getItems().add(paste);
				}
			}
			// Placed at the pointer's position in screen coordinates.
			menu.show(stage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
			// Consumed so the right click goes no further.
			event.consume();
		});
		addRow(container, label, width, CONTROL_WIDTH, picker, 0);
		return picker;
	}

	/**
	 * A row of icon buttons (icons from the image pool) of which one shows as selected.
	 *
	 * @param controlWidth the width shared by the buttons
	 * @param spacing      the space between the buttons
	 */
	public static MultiButtonBox addImageButtonCollection(VBox container, int topMargin, String label, int width,
			int controlWidth, ArrayList<String> iconNames, int spacing, MultiButtonBox.OnButtonSelectedListener listener) {
		MultiButtonBox box = new MultiButtonBox(spacing);
		// Example: width 100, spacing 4, three icons gives (100 - 8) / 3 = 30. The remainder is
		// dropped. The empty check avoids dividing by zero.
		int buttonWidth = iconNames.isEmpty() ? controlWidth : (controlWidth - spacing * (iconNames.size() - 1)) / iconNames.size();
		for (String iconName : iconNames) {
			Button button = new Button();
			button.setGraphic(new ImageView(ImagePool.get().getImage(iconName, ICON_SIZE, ICON_SIZE)));
			button.setPrefWidth(buttonWidth);
			button.setFocusTraversable(false);
			box.addButton(button);
		}
		addRow(container, label, width, controlWidth, box, topMargin);
		box.setListener(listener);
		return box;
	}

	/**
	 * A column of text buttons, each as wide as the control column. A click reports the button's
	 * index and the button.
	 *
	 * @param spacing the space between the buttons
	 */
	public static void addTextButtonCollection(VBox container, int topMargin, String label, int width, int controlWidth,
			ArrayList<String> texts, int spacing, MultiButtonBox.OnButtonSelectedListener listener) {
		VBox buttons = new VBox(spacing);
		for (int i = 0; i < texts.size(); i++) {
			// A final copy for the lambda, since the loop variable changes.
			final int index = i;
			Button button = new Button(texts.get(i));
			button.getStyleClass().add("StandardButtonDarker");
			button.setPrefWidth(controlWidth);
			button.setFocusTraversable(false);
			button.setOnAction(event -> listener.onSelected(index, button));
			buttons.getChildren().add(button);
		}
		addRow(container, label, width, controlWidth, buttons, topMargin);
	}

	/**
	 * A row with a number spinner.
	 *
	 * @param factor units per whole number, see ValueSpinner
	 */
	public static ValueSpinner addLabeledNumberPickerForRightSections(VBox container, String label, int width, int min,
			int max, int step, int value, int factor, ValueSpinner.OnValueChangedListener listener) {
		ValueSpinner spinner = new ValueSpinner(min, max, step, value, factor);
		spinner.setFieldWidth(40);
		// The colours are read once here, so a later theme change does not reach this spinner.
		spinner.setColor(AppThemeManager.get().getCurrentTheme().getPanelControlColor(),
				AppThemeManager.get().getCurrentTheme().getAccentColor());
		addRow(container, label, width, CONTROL_WIDTH, spinner, 0);
		// Attached after construction, so the initial value is not reported.
		spinner.setListener(listener);
		return spinner;
	}

	/**
	 * A row with an on/off switch; the listener hears clicks only.
	 */
	public static Switch addLabeledSwitchForRightSections(VBox container, int width, String label,
			Switch.OnSwitchListener listener) {
		Switch switchControl = new Switch();
		addRow(container, label, width, CONTROL_WIDTH, switchControl, 0);
		switchControl.setListener(listener);
		return switchControl;
	}

	/**
	 * A row with a read-only text field, for values the user may copy.
	 */
	public static TextField addTextValue(VBox container, String label, String value, int width) {
		TextField field = new TextField(value);
		field.setEditable(false);
		field.getStyleClass().add("panelTextField");
		field.setStyle(AppThemeManager.get().getCurrentColorScheme());
		int labelWidth = 40;
		// Example: width 250 gives a field of max(103, 170) = 170. The row width 40 + 170 + 30
		// leaves addRow a label exactly 40 wide.
		int fieldWidth = Math.max(CONTROL_WIDTH, width - labelWidth - 40);
		field.setPrefWidth(fieldWidth);
		addRow(container, label, labelWidth + fieldWidth + 30, fieldWidth, field, 0);
		return field;
	}

	/**
	 * Adds a row: the label takes what the control column leaves of the width; an empty label takes
	 * no room.
	 */
	private static void addRow(VBox container, String label, int width, int controlWidth, Node control, int topMargin) {
		HBox row = new HBox(10);
		row.setAlignment(Pos.CENTER_LEFT);
		if (label != null && !label.isEmpty()) {
			Label title = createLabel(label);
			// The 30 is the row's 10-pixel spacing plus the two 10-pixel margins. Example: width
			// 250 with the default control gives a 117-pixel label. The floor at 0 keeps narrow
			// rows from going negative.
			JavaFXUtils.setNodeExactWidth(title, Math.max(0, width - controlWidth - 30));
			row.getChildren().add(title);
		}
		row.getChildren().add(control);
		VBox.setMargin(row, new Insets(topMargin, 10, 0, 10));
		container.getChildren().add(row);
	}

	private static Label createLabel(String text) {
		Label label = new Label(text);
		label.getStyleClass().add("StandardLabel");
		// Long labels wrap onto more lines instead of widening the row.
		label.setWrapText(true);
		return label;
	}
}
