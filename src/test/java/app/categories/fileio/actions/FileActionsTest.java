/*
 * Tests the file actions against files in a JUnit temporary folder. One test runs create, write,
 * append and delete in turn and checks that write and append never create a missing file. Another
 * checks IfFileAction's modes 1 to 3. A third starts the JavaFX toolkit, builds each action's
 * editor line, types into its text fields and checks that the action uses those edits even when
 * they only change letter case. The last serves a body from a local HttpServer and checks that
 * UrlToFileAction writes only to a file that already exists.
 */
package app.categories.fileio.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.core.objects.LocalStates;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextInputControl;

class FileActionsTest {

	@TempDir
	Path dir;

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void createWriteAppendAndDeleteChangeTheFile() throws Exception {
		File file = dir.resolve("f.txt").toFile();
		CreateFileAction create = new CreateFileAction();
		create.setFilePath(file.getPath());
		create.doAction(new LocalStates());
		assertTrue(file.exists());

		WriteToFileAction write = new WriteToFileAction();
		write.setFilePath(file.getPath());
		write.setTextValue("one");
		write.doAction(new LocalStates());
		// Writing twice still leaves a single "one", so writing replaces the file's content
		// instead of adding to it.
		write.doAction(new LocalStates());
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(file.getPath());
		// The Java literal is a backslash, an n and "two"; the expected text below shows the
		// action turns that backslash-n into the system line separator.
		append.setTextValue("\\ntwo");
		append.doAction(new LocalStates());
		// creating an existing file leaves it as it is
		create.doAction(new LocalStates());
		assertEquals("one" + System.lineSeparator() + "two", read(file));

		DeleteFileAction delete = new DeleteFileAction();
		delete.setFilePath(file.getPath());
		delete.doAction(new LocalStates());
		assertFalse(file.exists());
		// writing and appending never create the file
		write.doAction(new LocalStates());
		append.doAction(new LocalStates());
		assertFalse(file.exists());
	}

	@Test
	void ifFileComparesEqualsIgnoringCaseContainsAndExists() throws Exception {
		File file = dir.resolve("if.txt").toFile();
		Files.write(file.toPath(), "Hello World".getBytes(StandardCharsets.UTF_8));
		IfFileAction ifFile = new IfFileAction();
		ifFile.setFilePath(file.getPath());

		// Mode 1 compares the whole content ignoring case: "hello world" matches "Hello World",
		// while "hello" does not match it.
		ifFile.setFileAction(1);
		ifFile.setTextValue("hello world");
		assertTrue(ifFile.evaluate(new LocalStates()));
		ifFile.setTextValue("hello");
		assertFalse(ifFile.evaluate(new LocalStates()));

		// Mode 2 checks that the text is contained, with case: "o W" is found, but "world" is not,
		// because the file holds "World".
		ifFile.setFileAction(2);
		ifFile.setTextValue("o W");
		assertTrue(ifFile.evaluate(new LocalStates()));
		ifFile.setTextValue("world");
		assertFalse(ifFile.evaluate(new LocalStates()));

		// Mode 3 checks only that the file exists; the text value set before it plays no part.
		ifFile.setFileAction(3);
		assertTrue(ifFile.evaluate(new LocalStates()));
		ifFile.setFilePath(dir.resolve("missing.txt").toString());
		assertFalse(ifFile.evaluate(new LocalStates()));
	}

	@Test
	void editsInTheEditorLinesThatOnlyChangeLetterCaseAreKept() throws Exception {
		try {
			// Platform.startup throws IllegalStateException when the toolkit was already started,
			// for example by another test, so that case is caught and ignored.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		File lower = Files.write(dir.resolve("case.txt"), "old".getBytes(StandardCharsets.UTF_8)).toFile();
		File upper = Files.write(dir.resolve("CASE.txt"), "old".getBytes(StandardCharsets.UTF_8)).toFile();

		IfFileAction ifFile = new IfFileAction();
		// The action starts with CASE.TXT and "OLD". Mode 2 is case-sensitive, so the assertion
		// holds only if the edited path and the text "old" from the fields are used.
		ifFile.setFilePath(dir.resolve("CASE.TXT").toString());
		ifFile.setFileAction(2);
		ifFile.setTextValue("OLD");
		List<TextInputControl> ifFields = fields(ifFile.getActionLayout(10, 0, 0, 10, 10));
		// Field 0 of each editor line is the file path and field 1 is the text, in the order
		// fields() finds them.
		ifFields.get(0).setText(lower.getPath());
		ifFields.get(1).setText("old");
		assertTrue(ifFile.evaluate(new LocalStates()));

		WriteToFileAction write = new WriteToFileAction();
		write.setFilePath(lower.getPath());
		write.setTextValue("text");
		List<TextInputControl> writeFields = fields(write.getActionLayout(10, 0, 0, 10, 10));
		writeFields.get(0).setText(upper.getPath());
		writeFields.get(1).setText("TEXT");
		write.doAction(new LocalStates());
		// The write went to the path and text typed into the fields, and the file set before them
		// kept "old".
		assertEquals("TEXT", read(upper));
		assertEquals("old", read(lower));

		DeleteFileAction delete = new DeleteFileAction();
		delete.setFilePath(lower.getPath());
		fields(delete.getActionLayout(10, 0, 0, 10, 10)).get(0).setText(upper.getPath());
		// The deletion follows the edited path, so it removes only the upper-case file.
		delete.doAction(new LocalStates());
		assertFalse(upper.exists());
		assertTrue(lower.exists());
	}

	/** The text fields of an editor line, in the order they are shown. */
	private static List<TextInputControl> fields(Node node) {
		// Collects the fields depth-first, in the order of each parent's children.
		List<TextInputControl> fields = new ArrayList<>();
		if (node instanceof TextInputControl) {
			fields.add((TextInputControl) node);
		} else if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
				fields.addAll(fields(child));
			}
		}
		return fields;
	}

	@Test
	void urlToFileOverwritesAnExistingFileWithTheBody() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress when
		// the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
			// The body holds a literal backslash-n; the expected file text with a real newline
			// shows the action converts it.
			byte[] body = "first\\nsecond".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			File file = dir.resolve("url.txt").toFile();
			UrlToFileAction action = new UrlToFileAction();
			action.setFilePath(file.getPath());
			action.updateData("kU", "http://127.0.0.1:" + server.getAddress().getPort() + "/text");
			action.doAction(new LocalStates());
			// The file did not exist, so the action must not create it.
			assertFalse(file.exists());

			Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
			action.doAction(new LocalStates());
			// The existing content "old" is replaced by the converted body.
			assertEquals("first\nsecond", read(file));
		} finally {
			server.stop(0);
		}
	}
}
