/*
 * Tests flow templates in TemplateManager: saving them to an encoded flows file and reading them
 * back into folders, and running a template from a button's flow with local states. It also covers
 * finding uses that block deletion, deleting a folder by its own path, and keeping an unreadable
 * flows file intact. The manager is a singleton shared by all tests, so folder names carry
 * nanoTime. The restart helper clears the instance by reflection, so the next get() reloads from
 * disk.
 */
package app.section.flows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.categories.fileio.actions.CreateFileAction;
import app.categories.logic.actions.ExecuteFlowTemplateAction;
import app.core.api.Api;
import app.core.api.ExecuteFlowThread;
import app.core.api.actions.BaseAction;
import app.core.flows.FlowStructureModel;
import app.core.objects.FindResult;
import app.core.objects.GridLocation;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;

class TemplatesTest {

	/**
	 * The id is random in 1 to Integer.MAX_VALUE - 1, so it is positive and cannot equal the -7
	 * used for a missing template.
	 */
	private static FlowTemplate template(String name, BaseAction... actions) {
		FlowTemplate flow = new FlowTemplate(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE), name);
		flow.getFlow().addAll(List.of(actions));
		return flow;
	}

	/**
	 * Builds the action that calls a template by id, as a button or another flow holds it.
	 */
	private static ExecuteFlowTemplateAction runs(FlowTemplate flow) {
		ExecuteFlowTemplateAction action = new ExecuteFlowTemplateAction();
		action.setFlowId(flow.getId());
		return action;
	}

	@Test
	void aTemplateIsSavedInItsFolderAndReadBack() throws Exception {
		String folder = "folder" + System.nanoTime();
		CreateFileAction create = new CreateFileAction();
		create.setFilePath("/tmp/made-by-a-flow.txt");
		FlowTemplate flow = template("make file " + folder, create);
		TemplateManager.get().addFolder("", folder);
		TemplateManager.get().addAndSave(flow, folder);

		// The saved file neither shows the name in plain text nor parses as JSON.
		String file = Files.readString(TemplateManager.FLOWS_DATAFILE_PATH);
		assertFalse(file.contains(flow.getName()));
		assertThrows(JSONException.class, () -> new JSONObject(file));

		TemplateManager.get().load();
		FlowTemplate back = TemplateManager.get().getFlowById(flow.getId());
		// load() builds new objects, so the template found by id is a distinct object with the
		// same content.
		assertNotSame(flow, back);
		assertEquals(flow.getName(), back.getName());
		assertEquals("/tmp/made-by-a-flow.txt", ((CreateFileAction) back.getFlow().get(0)).getFilePath());
		// The folder's first child wraps the very object that getFlowById returns.
		assertSame(back, TemplateManager.get().getRoot().findByPath(folder).getChildren().get(0).getFlow());
	}

	@Test
	void aButtonFlowRunsTheTemplateWithItsLocalStates(@TempDir Path dir) throws Exception {
		CreateFileAction create = new CreateFileAction();
		// The path contains $local{1}, which must be replaced with the button's local value for
		// the expected file name to appear.
		create.setFilePath(dir + "/$local{1}.txt");
		FlowTemplate flow = template("local file", create);
		TemplateManager.get().addAndSave(flow, "");
		// No template has id -7; the expected log line shows it is reported, and the file check
		// shows the next action still runs.
		ExecuteFlowTemplateAction missing = new ExecuteFlowTemplateAction();
		missing.setFlowId(-7);
		LocalStates localStates = new LocalStates();
		localStates.set("$local{1}", "from-the-button");

		ArrayList<BaseAction> buttonActions = new ArrayList<>(List.of(missing, runs(flow)));
		// run() is called directly, so the flow executes on the test thread and its effects are
		// done when the call returns.
		new ExecuteFlowThread(buttonActions, Api.BASE_TEMPLATE_PATH, new GridLocation(0, 0), false, "main", localStates).run();

		assertTrue(Files.exists(dir.resolve("from-the-button.txt")));
		String log = Files.readString(Paths.get(Api.getBaseDataDir(), "log.txt"));
		assertTrue(log.contains("Cannot run template flow with id -7 as it does not exist."));
	}

	@Test
	void deletionIsRefusedWhileAButtonOrAnotherFlowRunsIt() {
		FlowTemplate used = template("used");
		FlowTemplate caller = template("caller", runs(used));
		// used also calls itself, yet only two uses are expected, the caller template and the
		// button, so the self-call is not counted.
		used.getFlow().add(runs(used));
		String folder = "refused" + System.nanoTime();
		TemplateManager.get().addFolder("", folder);
		TemplateManager.get().add(used, folder);
		TemplateManager.get().add(caller, "");
		FlowStructureModel usedModel = TemplateManager.get().getRoot().findByPath(folder).getChildren().get(0);
		TemplatePage page = PageManager.get().getPage(Api.BASE_TEMPLATE_PATH);
		TouchObject button = new TouchObject();
		button.getActions().add(runs(used));
		// The button sits at column 1, row 0, and is reported one-based as "(2, 1)".
		page.updateTouchObject(1, 0, button);
		try {
			List<String> uses = TemplatesScreen.findUses(usedModel).stream().map(FindResult::toString).toList();
			assertEquals(2, uses.size(), uses.toString());
			assertTrue(uses.contains("caller: " + runs(used).toDetailedString()), uses.toString());
			assertTrue(uses.contains(page.getTitle() + " (2, 1): " + runs(used).toDetailedString()), uses.toString());

			page.updateTouchObject(1, 0, null);
			// Once the button is gone and caller sits in the same folder, findUses on the folder
			// reports nothing, so calls from inside the folder do not count.
			TemplateManager.get().moveToFolder(TemplateManager.get().getRoot().getChildren().stream()
					.filter(model -> model.getFlow() == caller).findFirst().get(), "", folder);
			assertEquals(List.of(), TemplatesScreen.findUses(TemplateManager.get().getRoot().findByPath(folder)));
		} finally {
			// Clears the button even when an assertion fails, because the base template page is
			// shared with other tests.
			page.updateTouchObject(1, 0, null);
		}
	}

	@Test
	void aFolderIsDeletedItselfNotAnotherOfTheSameName() {
		// Two folders share a name: one nested in outer and one at the root.
		String outer = "outer" + System.nanoTime(), twin = "twin" + System.nanoTime();
		TemplateManager.get().addFolder("", outer);
		TemplateManager.get().addFolder(outer, twin);
		TemplateManager.get().addFolder("", twin);

		// findByPath(twin) resolves the root-level folder, and only that one may be removed.
		TemplateManager.get().deleteFlowModel(TemplateManager.get().getRoot().findByPath(twin));

		assertNull(TemplateManager.get().getRoot().findByPath(twin));
		assertNotNull(TemplateManager.get().getRoot().findByPath(outer + "/" + twin));
	}

	@Test
	void aFlowsFileThatCannotBeReadIsNotOverwritten() throws Exception {
		// Saving first leaves a valid file, which is kept to restore afterwards.
		TemplateManager.get().save();
		byte[] kept = Files.readAllBytes(TemplateManager.FLOWS_DATAFILE_PATH);
		Files.writeString(TemplateManager.FLOWS_DATAFILE_PATH, "not a flows file");
		try {
			// After restart the next get() meets the bad file; the save that follows must leave it
			// unchanged.
			restart();
			TemplateManager.get().addAndSave(template("after a failed load"), "");
			assertEquals("not a flows file", Files.readString(TemplateManager.FLOWS_DATAFILE_PATH));
		} finally {
			// Restores the file and restarts again, so later tests load the valid flows.
			Files.write(TemplateManager.FLOWS_DATAFILE_PATH, kept);
			restart();
		}
	}

	/**
	 * Drops the loaded flows, so the next TemplateManager.get() reads the flows file as a start does.
	 */
	private static void restart() throws Exception {
		Field instance = TemplateManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
