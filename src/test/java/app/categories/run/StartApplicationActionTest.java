/*
 * Starts applications, shortcuts and scripts through StartApplicationAction on Linux and checks
 * what they leave behind in a temporary directory. The start helper builds each action from JSON,
 * the way pages store it, and fixes the run type, path and argument line. Started applications are
 * polled for their result file. Script results are read right after doAction or the flow returns,
 * so those checks rely on the run having finished by then. The last case builds a Powershell
 * script action from JSON that holds only a path.
 */
package app.categories.run;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.api.ExecuteFlowThread;
import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;
import app.utils.OSUtils;
import javafx.application.Platform;

class StartApplicationActionTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void startToolkit() {
		// assumeTrue in @BeforeAll aborts the whole class on other systems, so no case here runs
		// off Linux.
		assumeTrue(OSUtils.isLinuxOs());
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
	}

	/**
	 * runType picks which of the action's type constants applies; the remaining keys are written
	 * the same way for every case.
	 */
	private static BaseAction start(int runType, String path, String commandLine) {
		return ActionFactory.getActionFromJsonString(new JSONObject().put("KEY_TYPE", "START_APPLICATION_ACTION")
				.put("KEY_PATH", path).put("KEY_COMMANDLINE", commandLine).put("kRT", runType).put("kWFE", true)
				.put("kOB", false).put("kBT", "/bin/bash").toString());
	}

	/**
	 * Writes a one-line bash body under a shebang line into the temporary directory and returns
	 * the file.
	 */
	private File script(String name, String body) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), ("#!/bin/bash\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void aLinuxApplicationIsStartedWithItsArguments() throws Exception {
		File created = dir.resolve("started.txt").toFile();
		start(StartApplicationAction.TYPE_LINUX_APPLICATION, "/usr/bin/touch", created.getPath()).doAction(new LocalStates());
		// touch runs as a separate process, so the loop waits up to 50 × 100 ms = 5 s for the file
		// before asserting.
		for (int i = 0; i < 50 && !created.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(created.exists());
	}

	@Test
	void aShortcutRunsItsExecLineWithItsArgumentsWithoutFieldCodes() throws Exception {
		// The file name holds a space, so the Exec line quotes it. The file only appears if the
		// quoted path reaches touch as one argument and the trailing %u field code is left out.
		File created = dir.resolve("from shortcut.txt").toFile();
		File shortcut = dir.resolve("touch.desktop").toFile();
		Files.write(shortcut.toPath(), ("[Desktop Entry]\nExec=/usr/bin/touch \"" + created.getPath() + "\" %u\n")
				.getBytes(StandardCharsets.UTF_8));
		start(StartApplicationAction.TYPE_LINUX_SHORTCUT, shortcut.getPath(), "").doAction(new LocalStates());
		for (int i = 0; i < 50 && !created.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(created.exists());
	}

	@Test
	void aScriptsOutputLandsInTheLocalStateTheNextActionUses() throws Exception {
		File out = Files.createFile(dir.resolve("out.txt")).toFile();
		ArrayList<BaseAction> actions = new ArrayList<>();
		// The script echoes "got arg" and "line2". The flow stores that output under
		// $local{scriptresult}, which the write action then expands, giving "[got arg\nline2]":
		// the final newline is trimmed and the inner one is kept.
		actions.add(start(StartApplicationAction.TYPE_MAC_SCRIPT, script("s.sh", "echo \"got $1\"; echo line2").getPath(), "arg"));
		actions.add(ActionFactory.getActionFromJsonString(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE")
				.put("KEY_FP", out.getPath()).put("KEY_TV", "[$local{scriptresult}]").toString()));
		// run() is called directly, so the flow runs on the test thread and the file is complete
		// when it returns.
		new ExecuteFlowThread(actions, "page", null, false, "page", null).run();
		assertEquals("[got arg\nline2]", read(out));
	}

	@Test
	void aLinuxScriptGetsItsPathAndArgumentsWithStatesReplaced() throws Exception {
		File out = dir.resolve("args.txt").toFile();
		LocalStates localStates = new LocalStates();
		// Both the path and the argument line hold local-state references; the script writes "one
		// two" only if each is replaced before the script starts.
		localStates.set("$local{1}", script("t.sh", "echo \"$1 $2\" > " + out.getPath()).getPath());
		localStates.set("$local{2}", "two");
		start(StartApplicationAction.TYPE_LINUX_SCRIPT, "$local{1}", "one $local{2}").doAction(localStates);
		assertEquals("one two\n", read(out));
	}

	@Test
	void aLinuxScriptWithABlankArgumentFieldGetsNoArgument() throws Exception {
		File out = dir.resolve("count.txt").toFile();
		// An argument field of a single space must reach the script as zero arguments, so $#
		// prints 0.
		start(StartApplicationAction.TYPE_LINUX_SCRIPT, script("c.sh", "echo $# > " + out.getPath()).getPath(), " ").doAction(new LocalStates());
		assertEquals("0\n", read(out));
	}

	@Test
	void aPowershellScriptStoredWithoutArgumentsIsShownAndStarted() {
		BaseAction script = ActionFactory.getActionFromJsonString(new JSONObject().put("KEY_TYPE", RunPowershellScriptAction.TYPE)
				.put("KEY_PATH", "/scripts/s.ps1").toString());
		// With no stored arguments the detailed string still ends in a space after the path, and
		// running the action must not throw.
		assertEquals("[Run Powershell script] /scripts/s.ps1 ", script.toDetailedString());
		assertDoesNotThrow(() -> script.doAction(new LocalStates()));
	}
}
