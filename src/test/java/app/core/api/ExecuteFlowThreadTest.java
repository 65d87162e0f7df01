/*
 * Builds flows of actions from JSON, runs them, and reads back what the append actions wrote into
 * one output file, so the file's text shows which branches and passes ran. runFlow seeds $local{1}
 * with "yes", so ifLocal("yes") holds and ifLocal("no") does not, and it runs the flow on the test
 * thread. The cases cover nested if/else/end blocks, a file if nested in a logic if, and nested
 * repeats. They also cover an if judged anew on each repeat pass, a timer that hands the rest of
 * the flow to another thread, and a stop action after a refused file creation.
 */
package app.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.api.actions.ActionFactory;
import app.core.api.actions.BaseAction;
import app.core.objects.LocalStates;

class ExecuteFlowThreadTest {

	@TempDir
	Path dir;

	private File out;

	@BeforeEach
	void createOutput() throws Exception {
		// A fresh empty output file for each case, so appends from one case never reach another.
		out = Files.createFile(dir.resolve("out.txt")).toFile();
	}

	/** Builds an action from its stored JSON, as pages do. */
	static BaseAction action(String type, Object... keysAndValues) {
		JSONObject json = new JSONObject().put("KEY_TYPE", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return ActionFactory.getActionFromJsonString(json.toString());
	}

	private BaseAction append(String text) {
		// Each append adds its text to the shared output file, so the file's content is the
		// sequence of appends that ran.
		return action("APPEND_TO_FILE", "KEY_FP", out.getPath(), "KEY_TV", text);
	}

	private static BaseAction ifLocal(String value) {
		// Compares $local{1} with value; with "kCT" 0, the cases here rely on it holding exactly
		// when the two are equal.
		return action("LOGIC_IF_ACTION", "kSI", "$local{1}", "kCV", value, "kCT", 0);
	}

	private String runFlow(BaseAction... actions) throws Exception {
		LocalStates localStates = new LocalStates();
		localStates.set("$local{1}", "yes");
		// run() is used instead of start(), so all appends are done when read() is called.
		new ExecuteFlowThread(list(actions), null, 0, new ArrayList<>(), 0, new ArrayList<>(), "page", null,
				false, localStates).run();
		return read();
	}

	private String read() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	private static ArrayList<BaseAction> list(BaseAction... actions) {
		ArrayList<BaseAction> list = new ArrayList<>();
		for (BaseAction action : actions) {
			list.add(action);
		}
		return list;
	}

	@Test
	void nestedIfElseEndIfRunsOnlyTheBranchesWhoseConditionHolds() throws Exception {
		BaseAction elseAction = action("LOGIC_ELSE_ACTION");
		BaseAction endIf = action("LOGIC_IF_END_ACTION");
		// With $local{1} set to "yes": the outer if holds, giving A. The inner if fails, so B is
		// skipped and its else gives C. The outer else and its D are skipped, and E follows both
		// ends, giving "ACE".
		assertEquals("ACE", runFlow(ifLocal("yes"), append("A"), ifLocal("no"), append("B"), elseAction, append("C"),
				endIf, action("LOGIC_ELSE_ACTION"), append("D"), action("LOGIC_IF_END_ACTION"), append("E")));
	}

	@Test
	void aFileIfNestedBeforeTheElseKeepsTheElseWithItsOwnIf() throws Exception {
		BaseAction fileIf = action("IF_FILE_ACTION", "KEY_FP", out.getPath(), "KEY_FA", 3);
		for (String condition : new String[] { "yes", "no" }) {
			// Empties the shared output file so each round reads only its own appends.
			Files.write(out.toPath(), new byte[0]);
			// For "yes" the file if holds and gives 2, then 3. For "no" the file if's end must not
			// close the outer if, so the flow skips to the outer else and writes only 4.
			assertEquals("yes".equals(condition) ? "23" : "4", runFlow(ifLocal(condition), fileIf, append("2"),
					action("IF_FILE_END_ACTION"), append("3"), action("LOGIC_ELSE_ACTION"), append("4"),
					action("LOGIC_IF_END_ACTION")));
		}
	}

	@Test
	void aFalseIfWithoutElseSkipsItsBlock() throws Exception {
		// The nested if and both end actions sit inside the false block; each end must close its
		// own if, so only E is written.
		assertEquals("E", runFlow(ifLocal("no"), append("A"), ifLocal("yes"), append("B"),
				action("LOGIC_IF_END_ACTION"), action("LOGIC_IF_END_ACTION"), append("E")));
	}

	@Test
	void repeatsRunTheirBodyTheGivenNumberOfTimesAndNest() throws Exception {
		// Three outer passes each write x and then two y, giving "xyyxyyxyy"; the expected
		// trailing "z" shows that a count of "0" still runs its body once.
		assertEquals("xyyxyyxyyz", runFlow(action("LOGIC_REPEAT_AMOUNT_ACTION", "kA", "3"), append("x"),
				action("LOGIC_REPEAT_AMOUNT_ACTION", "kA", "2"), append("y"), action("LOGIC_REPEAT_AMOUNT_END_ACTION"),
				action("LOGIC_REPEAT_AMOUNT_END_ACTION"), action("LOGIC_REPEAT_AMOUNT_ACTION", "kA", "0"), append("z"),
				action("LOGIC_REPEAT_AMOUNT_END_ACTION")));
	}

	@Test
	void anIfInsideARepeatIsJudgedAgainOnEveryPass() throws Exception {
		LocalStates localStates = new LocalStates();
		localStates.set("$local{1}", "yes");
		// the first pass appends A and switches the local state, so the second takes the else
		BaseAction flip = new BaseAction() {
			@Override
			public void doAction(LocalStates states) {
				// The flow passes its own LocalStates into each action, so this change is seen by
				// the if on the next pass.
				states.set("$local{1}", "no");
			}
		};
		new ExecuteFlowThread(list(action("LOGIC_REPEAT_AMOUNT_ACTION", "kA", "2"), ifLocal("yes"), append("A"), flip,
				action("LOGIC_ELSE_ACTION"), append("B"), action("LOGIC_IF_END_ACTION"),
				action("LOGIC_REPEAT_AMOUNT_END_ACTION")), "page", null, false, "page", localStates).run();
		assertEquals("AB", read());
	}

	@Test
	void aTimerOnANewThreadHandsTheRestOfTheFlowOnAndFinishesOnce() throws Exception {
		CountDownLatch finished = new CountDownLatch(1);
		AtomicInteger calls = new AtomicInteger();
		// Records the threads alive before the flow, so the final check only counts threads
		// started afterwards.
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		ExecuteFlowThread.FlowExecutionListener listener = () -> {
			calls.incrementAndGet();
			finished.countDown();
		};
		new ExecuteFlowThread(list(append("a"), action("TIMER_ACTION", "kV", "200", "kTS", 2), append("b")), listener,
				0, new ArrayList<>(), 0, new ArrayList<>(), "page", null, false, new LocalStates()).run();
		// run() returns once the timer is reached: only "a" is written and the listener has not
		// fired yet.
		assertEquals("a", read());
		assertEquals(0, calls.get());
		assertTrue(finished.await(5, TimeUnit.SECONDS));
		assertEquals("ab", read());
		// Waits a little longer so that a second listener call, if one came, would be counted.
		Thread.sleep(100);
		assertEquals(1, calls.get());
		// the timer's scheduler thread ends once it has handed the flow on
		assertEquals(0, Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> !threadsBefore.contains(thread) && thread.getName().startsWith("pool-")).count());
	}

	@Test
	void stopEndsTheFlowAndAnEmptyFilePathIsRefusedWhileTheFlowGoesOn() throws Exception {
		// An empty path makes the create-file action log a refusal and let the flow continue to b;
		// the stop action then ends the flow before c.
		assertEquals("ab", runFlow(append("a"), action("CREATE_FILE_ACTION", "kF", ""), append("b"),
				action("LOGIC_STOP_BUTTON_EXECUTION"), append("c")));
		String log = new String(Files.readAllBytes(new File(Api.getBaseDataDir(), "log.txt").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(log.contains("Cannot create a file when no file name/path has been set, skipping action"));
	}
}
