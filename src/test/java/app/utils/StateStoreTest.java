package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.eventbus.Subscribe;

import app.categories.fileio.actions.WriteToFileAction;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.objects.GridLocation;
import app.core.objects.IntStringPair;
import app.core.objects.LocalStates;
import app.core.states.StateAwarenessManager;
import app.core.states.States;
import app.core.states.localevents.StateChangeEvent;
import app.section.values.ValueManager;
import app.section.values.model.Value;
import javafx.application.Platform;

class StateStoreTest {

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
	}

	private static void addValue(String id, String defaultValue) {
		ValueManager.get().removeStateById(id);
		ValueManager.get().addAndSave(id, id, defaultValue, new IntStringPair(Value.TYPE_TEXT, "Text"), "");
	}

	@Test
	void aValueAndALocalValueInAnActionPathAreReplaced(@TempDir Path dir) throws Exception {
		addValue("i6file", "report");
		StateAwarenessManager.getInstance().updateState("i6file", "daily");
		Path file = Files.writeString(dir.resolve("daily-7.txt"), "");
		WriteToFileAction write = new WriteToFileAction();
		write.setFilePath(dir + "/$val{i6file}-$local{1}.txt");
		write.setTextValue("$local{1} of $val{i6file}");
		LocalStates localStates = new LocalStates();
		localStates.set("$local{1}", "7");

		ArrayList<BaseAction> flow = new ArrayList<>(List.of(write));
		new ExecuteFlowThread(flow, "main", new GridLocation(0, 0), false, "main", localStates).run();

		assertEquals("7 of daily", Files.readString(file));
	}

	@Test
	void codesWithoutAKnownValueStayAsTheyAre() {
		addValue("i6kept", "start");
		StateAwarenessManager.getInstance().registerState(States.TWITCH_RAID_NAME, "someone");
		LocalStates localStates = new LocalStates();
		localStates.set("$local{2}", "two");

		assertEquals("start $local{1} two $val{i6unknown} someone {x}",
				StateStore.formatWithStateReplacement("$val{i6kept} $local{1} $local{2} $val{i6unknown} ${twitch-raid-name} {x}", localStates));
		assertEquals("$local{2}", StateStore.formatWithStateReplacement("$local{2}", null));
		assertEquals(null, StateStore.formatWithStateReplacement(null, localStates));
	}

	@Test
	void buttonStatesPostTheirChangesAndStringStatesCompareIgnoringCase() {
		List<StateChangeEvent> events = new ArrayList<>();
		Object listener = new Object() {
			@Subscribe
			public void onChange(StateChangeEvent event) {
				events.add(event);
			}
		};
		PubSub.get().register(listener);
		GridLocation loc = new GridLocation(3, 4);
		try {
			StateStore.getInstance().setBoolState("i6 no page", loc, false);
			StateStore.getInstance().setBoolState("i6 no page", loc, true);
			StateStore.getInstance().toggleBoolState("i6 no page", loc);
		} finally {
			PubSub.get().unregister(listener);
		}
		assertEquals(2, events.size());
		assertTrue(events.get(0).isValue());
		assertFalse(events.get(1).isValue());
		assertEquals(4, events.get(1).getButtonGridLocation().y);

		addValue("i6check", "Off");
		LocalStates localStates = new LocalStates();
		localStates.set("$local{3}", "yes");
		assertTrue(StateStore.getInstance().checkStringState("i6check", " off", null));
		assertTrue(StateStore.getInstance().checkStringState("$local{3}", "YES", localStates));
		assertFalse(StateStore.getInstance().checkStringState("$local{3}", "yes", null));
	}
}
