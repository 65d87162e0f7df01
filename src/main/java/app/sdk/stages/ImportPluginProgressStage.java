/*
 * Once the window is shown, asks the user for a plugin file and imports it on a background thread
 * through Sdk.installPlugin. The result is then posted back to the JavaFX thread. The label first
 * prompts for a file, then names the file being imported, and finally shows the outcome; the close
 * button is enabled only at that point.
 */
package app.sdk.stages;

import app.core.logging.Logger;
import app.frames.Messages;
import app.mainscreen.MainStage;
import app.sdk.Sdk;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Imports a plugin: once shown it lets the user choose a plugin file, then unpacks it into the
 * plugins folder and starts the plugin (Sdk.installPlugin), showing the progress and the result.
 */
public class ImportPluginProgressStage extends Stage {

	private final Label text = new Label(Messages.getString("ImportPluginProgressStage.choose"));
	private final ProgressIndicator progress = new ProgressIndicator();
	private final Button close = new Button(Messages.getString("ImportPluginProgressStage.close"));

	public ImportPluginProgressStage(MainStage owner) {
		if (owner != null) {
			initOwner(owner);
		}
		initModality(Modality.WINDOW_MODAL);
		setTitle(Messages.getString("ImportPluginProgressStage.title"));

		text.setWrapText(true);
		close.setOnAction(event -> close());
		// The close button stays disabled until the import thread reports a result.
		close.setDisable(true);

		VBox root = new VBox(16, text, progress, close);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(20));
		setScene(new Scene(root, 360, 200));
		// runLater defers the file chooser until the shown handling has ended, so the chooser
		// opens over an already visible owner window.
		setOnShown(event -> Platform.runLater(this::chooseAndImport));
	}

	private void chooseAndImport() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(Messages.getString("ImportPluginProgressStage.title"));
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Plugin (*.zip)", "*.zip"),
				new FileChooser.ExtensionFilter("All files", "*.*"));
		File file = chooser.showOpenDialog(this);
		// A null file means the user cancelled the chooser, so the window closes without importing
		// anything.
		if (file == null) {
			close();
			return;
		}
		text.setText(Messages.getString("ImportPluginProgressStage.importing") + " " + file.getName());
		// installPlugin unpacks files and may wait up to a second for each replaced plugin process
		// to stop, so it runs off the JavaFX thread.
		Thread importer = new Thread(() -> {
			String result;
			try {
				Sdk.Plugin plugin = Sdk.get().installPlugin(file);
				result = plugin == null ? Messages.getString("ImportPluginProgressStage.not_a_plugin")
						: Messages.getString("ImportPluginProgressStage.done") + " " + plugin.getName();
			} catch (Exception e) {
				Logger.get().logError("Plugins", "Cannot import " + file + ": " + e.getMessage());
				result = Messages.getString("ImportPluginProgressStage.failed") + " " + e.getMessage();
			}
			// The lambda needs an effectively final copy, because result is assigned in two
			// branches.
			String shown = result;
			Platform.runLater(() -> {
				text.setText(shown);
				progress.setVisible(false);
				close.setDisable(false);
			});
		}, "Plugin import");
		importer.setDaemon(true);
		importer.start();
	}
}
