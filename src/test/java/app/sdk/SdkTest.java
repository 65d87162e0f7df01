/*
 * Tests plugin import through the shared Sdk singleton. In the first test a zipped description
 * file is installed, and then several things are checked: its state appears with its default
 * value, and its action and event show up as a category in the trees that loadCategories fills. An
 * action picked in the button editor also survives a JSON round trip, and running it sends a line
 * to the plugin process, whose reply updates the state. The second test checks that archives
 * without a description, or with an entry outside their folder, are refused. The first test
 * deletes its plugin folder in finally, because the Sdk and state manager keep their contents
 * across tests.
 */
package app.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.core.api.actions.ActionFactory;
import app.core.api.actions.ActionInfo;
import app.core.objects.LocalStates;
import app.core.objects.TouchObject;
import app.core.states.StateAwarenessManager;
import app.core.tpcontrols.touchbutton.TouchButtonControl;
import javafx.application.Platform;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

class SdkTest {

	@TempDir
	Path dir;

	/**
	 * Writes a zip with one entry into the temporary dir. The entry name is stored as given, so a
	 * name starting with "../" builds an archive that points outside its folder.
	 */
	private File zip(String name, String entry, String content) throws IOException {
		File file = dir.resolve(name).toFile();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * Returns the live value of a registered state, so tests can poll for values the plugin
	 * process sends back.
	 */
	private static Object stateValue(String id) {
		return StateAwarenessManager.getInstance().getStateById(id).get();
	}

	@Test
	void anImportedPluginOffersItsEntriesAndStatesAndRunsItsActions() throws Exception {
		// the plugin answers each action line with a state line holding the action's text
		JSONObject description = new JSONObject().put("id", "test.echo").put("name", "Echo")
				.put("run", new JSONArray(List.of("sed", "-u",
						"s/.*\"text\":\"\\([^\"]*\\)\".*/{\"type\":\"state\",\"id\":\"echo.got\",\"value\":\"\\1\"}/")))
				.put("states", new JSONArray().put(new JSONObject("{\"id\":\"echo.got\",\"name\":\"Last text\",\"default\":\"none\"}")))
				.put("actions", new JSONArray().put(new JSONObject(
						"{\"id\":\"say\",\"name\":\"Say\",\"data\":[{\"id\":\"text\",\"default\":\"hello $local{1}\"}]}")))
				.put("events", new JSONArray().put(new JSONObject("{\"id\":\"heard\",\"name\":\"When heard\",\"state\":\"echo.got\"}")));
		// The finally block deletes this folder, whose name the test expects to match the zip's
		// base name.
		File pluginFolder = new File(Sdk.getPluginsDir(), "echo-plugin");
		try {
			Sdk.Plugin plugin = Sdk.get().installPlugin(zip("echo-plugin.zip", Sdk.DESCRIPTION_FILE, description.toString()));
			assertTrue(Sdk.get().getPlugins().contains(plugin));
			// The declared default is already in place right after install, before the process has
			// sent anything.
			assertEquals("none", stateValue("echo.got"));
			// The pretty name joins the plugin name and the state name.
			assertEquals("Echo: Last text", Sdk.get().getPrettyNameFromStateId("echo.got"));

			TreeItem<ActionInfo> onPress = new TreeItem<>();
			// The last argument picks the list: context 0 holds only the action "Say", while
			// context 1 holds both the action and the event "When heard". The plugin's category is
			// expected last in each list.
			Sdk.get().loadCategories(null, onPress, false, 0);
			TreeItem<ActionInfo> events = new TreeItem<>();
			Sdk.get().loadCategories(null, events, false, 1);
			TreeItem<ActionInfo> category = onPress.getChildren().get(onPress.getChildren().size() - 1);
			assertEquals("Echo", category.getValue().getName());
			assertEquals(List.of("Say"), category.getChildren().stream().map(item -> item.getValue().getName()).toList());
			assertEquals(List.of("Say", "When heard"), events.getChildren().get(events.getChildren().size() - 1).getChildren()
					.stream().map(item -> item.getValue().getName()).toList());

			// picked in the button editor, saved and read back, then run
			TouchObject button = new TouchObject();
			// The entry goes through the real editor so the action is built as a user gets it;
			// serialising it and rebuilding it through ActionFactory checks that the pick survives
			// a save.
			pick(button, category.getChildren().get(0).getValue());
			PluginAction action = (PluginAction) ActionFactory.getActionFromJsonString(button.getActions().get(0).toJsonString());
			LocalStates localStates = new LocalStates();
			// The action's default text is "hello $local{1}", so after substitution it should
			// reach the plugin as "hello world".
			localStates.set("$local{1}", "world");
			action.doAction(localStates);
			// The reply comes back asynchronously from the process, so the state is polled up to
			// 50 times at 100 ms, about 5 s.
			for (int i = 0; i < 50 && !"hello world".equals(stateValue("echo.got")); i++) {
				Thread.sleep(100);
			}
			assertEquals("hello world", stateValue("echo.got"));

			Sdk.get().stopAllPlugins();
			Sdk.get().killAll();
			// With every process stopped and killed, send finds no receiver for the plugin id and
			// returns false.
			assertFalse(Sdk.get().send("test.echo", new JSONObject().put("type", "action")));
		} finally {
			// Kills again in case an assertion threw earlier, so no process outlives the test. The
			// paths are then sorted in reverse, which puts children before their parents, so each
			// directory is already empty when it is deleted.
			Sdk.get().killAll();
			try (var paths = Files.walk(pluginFolder.toPath())) {
				paths.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
			}
		}
	}

	/**
	 * Runs the button editor on the FX thread: it builds the three sections, sets the button and
	 * selects the entry. The latch counts down in finally, so a failure inside still releases the
	 * wait, and the assertion fails after 10 s.
	 */
	private static void pick(TouchObject button, ActionInfo entry) throws InterruptedException {
		try {
			// startup throws IllegalStateException once the toolkit has been started, for example
			// by an earlier test in the same JVM.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				TouchButtonControl control = new TouchButtonControl(new Stage());
				// The sections are built before setTouchObject, in the order the editor window
				// builds them.
				control.getLeftSection(control.getActionListType());
				control.getMainSection();
				control.getRightSection();
				control.setTouchObject(0, 0, button, 100, 100);
				control.onSelectedActionInfo(entry);
				control.cleanUp();
			} finally {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	void aFileWithoutDescriptionOrWithAPathOutsideItsFolderIsRefused() throws Exception {
		// The count is compared at the end to show that neither archive added a plugin.
		int before = Sdk.get().getPlugins().size();
		// A zip without the description file yields null rather than an exception.
		assertNull(Sdk.get().installPlugin(zip("notes.zip", "readme.txt", "no plugin here")));
		// The entry "../escaped.json" would land outside the target folder, so installation throws
		// IOException.
		assertThrows(IOException.class, () -> Sdk.get().installPlugin(zip("escape.zip", "../escaped.json", "{}")));
		assertFalse(new File(Sdk.getPluginsDir(), "notes").exists());
		assertFalse(new File(Sdk.getPluginsDir().getParentFile(), "escaped.json").exists());
		// Neither refusal may leave an entry whose name starts with plugin-import in the parent of
		// the plugins dir.
		try (var leftovers = Files.list(Sdk.getPluginsDir().getParentFile().toPath())) {
			assertEquals(List.of(), leftovers.filter(path -> path.getFileName().toString().startsWith("plugin-import")).toList());
		}
		assertEquals(before, Sdk.get().getPlugins().size());
	}
}
