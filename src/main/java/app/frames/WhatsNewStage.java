package app.frames;

import app.core.MainJavaFXApp;
import app.core.logging.Logger;
import app.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * Window telling the version that runs, what is new in it, and linking to the list of changes of
 * each version.
 */
public class WhatsNewStage extends Stage {

	private static final String VERSION_HISTORY_URL = "https://www.updates.example/index.php";
	/** What is new in the running version, one change a line. */
	private static final String WHATS_NEW_RESOURCE = "whats_new.txt";

	public WhatsNewStage() {
		setTitle(Messages.getString("WhatsNewStage.title"));

		Label title = new Label(Messages.getString("WhatsNewStage.title"));
		title.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;");

		Label version = new Label(Messages.getString("WhatsNewStage.current_version") + " "
				+ MainJavaFXApp.currentVersion.getUserFriendlyVersionString());
		version.setStyle("-fx-text-fill: #dddddd;");

		Label text = new Label(readWhatsNew());
		text.setWrapText(true);
		text.setStyle("-fx-text-fill: #dddddd;");

		Hyperlink link = new Hyperlink(Messages.getString("WhatsNewStage.link_version_history"));
		link.setOnAction(event -> Tools.openWebsite(VERSION_HISTORY_URL));

		Button closeButton = new Button(Messages.getString("WhatsNewStage.btn_close"));
		closeButton.setOnAction(event -> close());
		// Both Enter and Esc close the window.
		closeButton.setDefaultButton(true);
		closeButton.setCancelButton(true);
		HBox buttons = new HBox(closeButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);

		VBox root = new VBox(12, title, version, text, link, buttons);
		root.setPadding(new Insets(20));
		root.setStyle("-fx-background-color: #1e1e1e;");

		Scene scene = new Scene(root, 520, 420);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
	}

	/**
	 * @return the list of changes of the running version, or the general text when it is missing
	 */
	private static String readWhatsNew() {
		// The name has no leading slash, so the file is looked up next to this class in
		// app/frames. A missing file gives null, which try-with-resources allows.
		try (InputStream in = WhatsNewStage.class.getResourceAsStream(WHATS_NEW_RESOURCE)) {
			if (in != null) {
				// Blank lines at the start and end are dropped. An empty file shows as empty text,
				// not the general text.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			// After a read error the general text is shown.
			Logger.get().logError("What's new", "Could not read " + WHATS_NEW_RESOURCE + ": " + e.getMessage());
		}
		return Messages.getString("WhatsNewStage.text");
	}
}
