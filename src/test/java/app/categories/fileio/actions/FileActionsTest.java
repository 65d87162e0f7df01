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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.core.objects.LocalStates;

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
		write.doAction(new LocalStates());
		AppendToFileAction append = new AppendToFileAction();
		append.setFilePath(file.getPath());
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

		ifFile.setFileAction(1);
		ifFile.setTextValue("hello world");
		assertTrue(ifFile.evaluate(new LocalStates()));
		ifFile.setTextValue("hello");
		assertFalse(ifFile.evaluate(new LocalStates()));

		ifFile.setFileAction(2);
		ifFile.setTextValue("o W");
		assertTrue(ifFile.evaluate(new LocalStates()));
		ifFile.setTextValue("world");
		assertFalse(ifFile.evaluate(new LocalStates()));

		ifFile.setFileAction(3);
		assertTrue(ifFile.evaluate(new LocalStates()));
		ifFile.setFilePath(dir.resolve("missing.txt").toString());
		assertFalse(ifFile.evaluate(new LocalStates()));
	}

	@Test
	void urlToFileOverwritesAnExistingFileWithTheBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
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
			assertFalse(file.exists());

			Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
			action.doAction(new LocalStates());
			assertEquals("first\nsecond", read(file));
		} finally {
			server.stop(0);
		}
	}
}
