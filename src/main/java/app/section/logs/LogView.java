package app.section.logs;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.themes.AppThemeManager;
import app.mainscreen.BaseMainScreenView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * The Logs tab: shows log.txt from the data folder, newest lines at the end, and adds the lines
 * written since, once a second.
 */
public class LogView extends BaseMainScreenView {

	/** Only the end of a long log is shown at first. */
	private static final long MAX_INITIAL_BYTES = 256 * 1024;
	/** Above this many characters the oldest text is dropped. */
	private static final int MAX_SHOWN_CHARS = 1024 * 1024;

	private final File logFile = new File(Api.getBaseDataDir(), "log.txt");
	private final TextArea textArea = new TextArea();
	private final Timeline timeline;

	/** Bytes of the file already shown. */
	private long position = -1;

	public LogView() {
		getStyleClass().add("generalTabBackground");
		setStyle(AppThemeManager.get().getCurrentColorScheme());
		setPadding(new Insets(16));

		textArea.setEditable(false);
		textArea.setWrapText(false);
		textArea.getStyleClass().add("CommentTextArea");
		textArea.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
		VBox.setVgrow(textArea, Priority.ALWAYS);
		getChildren().add(textArea);

		// Appended text scrolls to the end only once the text area has its skin, so the first
		// read waits for it (or for the first tick when the view is never shown).
		textArea.skinProperty().addListener((observable, oldSkin, newSkin) -> {
			if (newSkin != null && position < 0) {
				readNewLines();
			}
		});
		timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> readNewLines()));
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}

	/**
	 * Appends what was written to the log since the last read; starts over when the file was
	 * cleaned.
	 */
	private void readNewLines() {
		// With no file yet nothing is shown, and position stays -1, so the first tick that finds
		// the file starts over.
		if (!logFile.exists()) {
			return;
		}
		long length = logFile.length();
		// Starts over on the first read, and also when the file is shorter than what was shown, as
		// after cleaning. Only the last 256 KiB are read then; e.g. a 1,000,000-byte file starts
		// at 1,000,000 - 262,144 = 737,856.
		if (position < 0 || length < position) {
			textArea.clear();
			position = Math.max(0, length - MAX_INITIAL_BYTES);
		}
		if (length == position) {
			return;
		}
		try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
			file.seek(position);
			// Capped below Integer.MAX_VALUE so the array size fits an int; anything beyond is
			// read on the next ticks, since position advances only by what was read.
			byte[] bytes = new byte[(int)Math.min(length - position, Integer.MAX_VALUE - 8)];
			file.readFully(bytes);
			position += bytes.length;
			// The start offset can fall inside a multi-byte character, which then decodes as a
			// replacement character.
			textArea.appendText(new String(bytes, StandardCharsets.UTF_8));
			if (textArea.getLength() > MAX_SHOWN_CHARS) {
				// Keeps only the newest MAX_SHOWN_CHARS characters; e.g. 1,100,000 shown drops the
				// first 51,424.
				textArea.deleteText(0, textArea.getLength() - MAX_SHOWN_CHARS);
			}
			textArea.positionCaret(textArea.getLength());
			textArea.setScrollTop(Double.MAX_VALUE);
		} catch (IOException e) {
			Logger.get().logError("Logs", "Could not read the log file: " + e.getMessage());
		}
	}

	@Override
	public void cleanup() {
		// Stops the ticks, so a closed tab no longer reads the file.
		timeline.stop();
		getChildren().clear();
		super.cleanup();
	}
}
