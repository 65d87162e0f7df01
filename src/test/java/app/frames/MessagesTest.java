/*
 * Scans every Java source under src/main/java for Messages.getString calls whose key is a string
 * literal or a + chain of literals. It joins each chain into one key and checks that the bundle
 * resolves every such key. A key that the bundle lacks comes back wrapped in exclamation marks,
 * and that is how missing keys are detected.
 */
package app.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

	/**
	 * Group 1 captures one literal, or several literals joined by +, followed by a comma or a
	 * closing parenthesis; a call whose key contains a variable or a method call does not match
	 * and is not checked.
	 */
	private static final Pattern CALL = Pattern.compile(
			"Messages\\s*\\.\\s*getString\\s*\\(\\s*((?:\"(?:[^\"\\\\]|\\\\.)*\"\\s*\\+\\s*)*\"(?:[^\"\\\\]|\\\\.)*\")\\s*[,)]");
	private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

	@Test
	void everyKeyTheCodeUsesIsInTheBundle() throws IOException {
		TreeSet<String> keys = new TreeSet<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				// Line comments are removed first, so calls that are commented out are not
				// counted.
				String code = Files.readString(file).replaceAll("//[^\n]*", "");
				Matcher call = CALL.matcher(code);
				while (call.find()) {
					StringBuilder key = new StringBuilder();
					Matcher part = LITERAL.matcher(call.group(1));
					while (part.find()) {
						// For example, "A." + "b" gives the key A.b; escape sequences are kept as
						// written.
						key.append(part.group(1));
					}
					keys.add(key.toString());
				}
			}
		}
		// A lower bound on the number of keys makes the test fail if the pattern matches almost
		// nothing.
		assertTrue(keys.size() > 250, "keys found: " + keys.size());
		List<String> missing = new ArrayList<>();
		for (String key : keys) {
			if (Messages.getString(key).equals("!" + key + "!")) {
				missing.add(key);
			}
		}
		assertEquals(List.of(), missing);
	}
}
