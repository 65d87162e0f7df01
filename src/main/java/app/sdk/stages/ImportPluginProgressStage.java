package app.sdk.stages;

import app.frames.Messages;
import app.mainscreen.MainStage;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Shows the progress of importing a plugin file.
 */
public class ImportPluginProgressStage extends Stage {

	public ImportPluginProgressStage(MainStage owner) {
		if (owner != null) {
			initOwner(owner);
		}
		initModality(Modality.WINDOW_MODAL);
		setTitle(Messages.getString("ImportPluginProgressStage.title"));

		// TODO(integrations): let the user choose a plugin file, unpack it into the plugins
		// folder, start the plugin and show the progress here.
		Label text = new Label(Messages.getString("ImportPluginProgressStage.not_available"));
		text.setWrapText(true);
		Button close = new Button(Messages.getString("ImportPluginProgressStage.close"));
		close.setOnAction(event -> close());

		VBox root = new VBox(16, text, close);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(20));
		setScene(new Scene(root, 360, 160));
	}
}
