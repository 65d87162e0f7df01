package app.core.objects;

import java.util.ArrayList;

/**
 * A command split into separate arguments for Runtime.exec: parsed user arguments with commands
 * (interpreter, program, script) put in front of them.
 */
public class CommandLine {

	private final ArrayList<String> prefixCommands = new ArrayList<>();
	private final ArrayList<String> arguments = new ArrayList<>();

	/**
	 * Splits the text into arguments on white space; text in double quotes stays one argument.
	 */
	public void parse(String commandLine) {
		// Each parse replaces the earlier arguments but keeps the prefix commands. A null text
		// leaves no arguments.
		arguments.clear();
		if (commandLine == null) {
			return;
		}
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean hasToken = false;
		for (char c : commandLine.toCharArray()) {
			// Quote characters are dropped and only switch quoting, so text next to them joins one
			// argument: ab"c d" gives "abc d".
			if (c == '"') {
				inQuotes = !inQuotes;
				// Set here so an empty pair "" still gives an empty argument: a "b c" "" gives [a,
				// b c, ""].
				hasToken = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (hasToken) {
					arguments.add(current.toString());
					current.setLength(0);
					hasToken = false;
				}
			} else {
				current.append(c);
				hasToken = true;
			}
		}
		// An unclosed quote keeps everything after it, including spaces, in the last argument.
		if (hasToken) {
			arguments.add(current.toString());
		}
	}

	/**
	 * Puts the commands, in the given order, in front of everything added before.
	 */
	public void addPrefixCommands(String... commands) {
		ArrayList<String> newPrefix = new ArrayList<>();
		for (String command : commands) {
			newPrefix.add(command);
		}
		// Goes in front of the earlier prefixes: with prefix [python], adding ("sudo", "-n") gives
		// [sudo, -n, python].
		prefixCommands.addAll(0, newPrefix);
	}

	/**
	 * @return the prefix commands followed by the parsed arguments
	 */
	public String[] getFullCommandsArray() {
		ArrayList<String> all = new ArrayList<>(prefixCommands);
		all.addAll(arguments);
		return all.toArray(new String[0]);
	}
}
