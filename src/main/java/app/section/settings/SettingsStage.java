/*
 * Builds an undecorated settings window whose form is filled from Pref and SettingsUtil when the
 * window is created, and writes the values back only when OK passes validation. The OK handler
 * calls save and closes the window only when save returns true, so a bad port keeps the window
 * open with the typed values. Ports, the secured flag and the default page go to Pref, and the
 * update track goes to the SettingsUtil "beta" setting. A notice asks for a restart when any port
 * changed.
 */
package app.section.settings;

import app.core.MainJavaFXApp;
import app.core.alert.MessageUtil;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.TPStage;
import app.utils.JavaFXUtils;
import app.utils.SettingsUtil;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

/**
 * The settings window: communication ports, secured connection, default page and the update
 * track. Changes are stored when OK is pressed.
 */
public class SettingsStage extends TPStage {

	/** Values of the SettingsUtil "beta" setting, in the order of the update track choices. */
	private static final String[] TRACK_SETTINGS = { "false", "true", "alpha" };

	/**
	 * The controls are fields so that save can read what createForm put in them.
	 */
	private final TextField portOneField = new TextField();
	private final TextField portTwoField = new TextField();
	private final TextField portUsbField = new TextField();
	private final CheckBox securedCheckBox = new CheckBox();
	private final TextField defaultPageField = new TextField();
	private final ComboBox<String> trackComboBox = new ComboBox<>();

	public SettingsStage() {
		// Undecorated, so the title bar from addTitleBar is the only thing the user can drag the
		// window by.
		initStyle(StageStyle.UNDECORATED);
		setTitle(Messages.getString("SettingsFrame.Screen_Title"));

		StackPane stageContainer = new StackPane();
		JavaFXUtils.applyBaseStyling(stageContainer, this);

		BorderPane root = new BorderPane();
		BorderPane titleBar = JavaFXUtils.addTitleBar(this, Messages.getString("SettingsFrame.Screen_Title"));
		setDraggable(titleBar);
		root.setTop(titleBar);
		root.setCenter(createForm());
		// The window closes only after a successful save; cancelling is left to the bottom
		// controls.
		root.setBottom(JavaFXUtils.addActionBottomControls(this, event -> {
			if (save()) {
				close();
			}
		}));
		stageContainer.getChildren().add(root);

		Scene scene = new Scene(stageContainer, 520, 400);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
	}

	private GridPane createForm() {
		Pref pref = Pref.get();
		portOneField.setText(String.valueOf(pref.getPortOne()));
		portTwoField.setText(String.valueOf(pref.getPortTwo()));
		portUsbField.setText(String.valueOf(pref.getPortUsb()));
		securedCheckBox.setSelected(pref.isSecuredClientConnection());
		defaultPageField.setText(pref.getDefaultPage());

		// "false" keeps the track of the running version, which is the release track only for a release version.
		String[] trackNames = { Messages.getString("SettingsStage.track_release"), Messages.getString("SettingsStage.track_beta"),
				Messages.getString("SettingsStage.track_alpha") };
		// The running track id picks the name shown in the default entry; an id outside 0..2 shows
		// the bare number. With track id 1, the default entry carries the beta name, and with 7 it
		// shows "7".
		int runningTrack = MainJavaFXApp.currentVersion.getTrackId();
		trackComboBox.getItems().addAll(Messages.getString("SettingsStage.track_default") + " ("
				+ (runningTrack >= 0 && runningTrack < trackNames.length ? trackNames[runningTrack] : runningTrack) + ")", trackNames[1], trackNames[2]);
		String track = SettingsUtil.getInstance().getSetting("beta", "false");
		int trackIndex = 0;
		// The setting is matched ignoring case, so "ALPHA" selects index 2; an unknown or missing
		// setting leaves the default entry at index 0.
		for (int i = 0; i < TRACK_SETTINGS.length; i++) {
			if (TRACK_SETTINGS[i].equalsIgnoreCase(track)) {
				trackIndex = i;
			}
		}
		trackComboBox.getSelectionModel().select(trackIndex);
		trackComboBox.getStyleClass().add("StandardComboBox");

		GridPane grid = new GridPane();
		grid.getStyleClass().add("generalTabBackground");
		grid.setHgap(16);
		grid.setVgap(10);
		grid.setPadding(new Insets(20));
		addRow(grid, 0, "SettingsStage.label_port_one", portOneField);
		addRow(grid, 1, "SettingsStage.label_port_two", portTwoField);
		addRow(grid, 2, "SettingsStage.label_port_usb", portUsbField);
		addRow(grid, 3, "SettingsStage.label_secured_connection", securedCheckBox);
		addRow(grid, 4, "SettingsStage.label_default_page", defaultPageField);
		addRow(grid, 5, "SettingsStage.label_update_track", trackComboBox);
		return grid;
	}

	private void addRow(GridPane grid, int row, String labelKey, Control control) {
		Label label = new Label(Messages.getString(labelKey));
		label.getStyleClass().add("whiteLabel");
		label.setStyle("-fx-text-fill: white;");
		// Only text fields get the text field style and the 260 width; the check box and combo box
		// keep their own.
		if (control instanceof TextField) {
			control.getStyleClass().add("StandardTextfield");
			control.setPrefWidth(260);
		}
		grid.add(label, 0, row);
		grid.add(control, 1, row);
	}

	/**
	 * Stores the values; shows an error and stores nothing when a port is not valid.
	 *
	 * @return true when stored
	 */
	private boolean save() {
		// All three ports are parsed before anything is stored, so one bad port stores nothing.
		Integer portOne = parsePort(portOneField.getText());
		Integer portTwo = parsePort(portTwoField.getText());
		Integer portUsb = parsePort(portUsbField.getText());
		if (portOne == null || portTwo == null || portUsb == null) {
			MessageUtil.showErrorMessage(Messages.getString("SettingsStage.msg_invalid_port"));
			return false;
		}

		Pref pref = Pref.get();
		// Compared before the setters below overwrite the stored ports.
		boolean needsRestart = portOne != pref.getPortOne() || portTwo != pref.getPortTwo() || portUsb != pref.getPortUsb();

		pref.setPortOne(portOne);
		pref.setPortTwo(portTwo);
		pref.setPortUsb(portUsb);
		pref.setSecuredClientConnection(securedCheckBox.isSelected());
		String defaultPage = defaultPageField.getText().trim();
		// A blank default page keeps the stored one instead of clearing it.
		if (!defaultPage.isEmpty()) {
			pref.setDefaultPage(defaultPage);
		}
		// With no selection the index is -1; max turns it into 0, which stores "false".
		int trackIndex = Math.max(0, trackComboBox.getSelectionModel().getSelectedIndex());
		SettingsUtil.getInstance().setSetting("beta", TRACK_SETTINGS[trackIndex]);
		Logger.get().log("Settings", "Settings saved");

		if (needsRestart) {
			MessageUtil.showInfoMessage(Messages.getString("SettingsStage.msg_restart_needed"));
		}
		return true;
	}

	/**
	 * Accepts 1..65535 after trimming: " 8080 " gives 8080, while "0", "70000" and "abc" give
	 * null.
	 */
	private static Integer parsePort(String text) {
		try {
			int port = Integer.parseInt(text.trim());
			return port > 0 && port <= 65535 ? port : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
