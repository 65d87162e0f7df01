/*
 * Checks the action catalogue built by ActionManager.getFilteredCategoryActionsList, whose first
 * argument selects a control type and whose second is a search text. One case compares the full
 * list with every concrete action class found in the compiled class folders. One checks that the
 * search text and the control type narrow the list. One checks that a favourite appears first
 * under category 999. Actions whose catalogue entry is an editor window are matched through
 * MADE_BY_WINDOW, and classes for another operating system are not required.
 */
package app.core.api.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.categories.logic.events.OnStateChangeEvent;
import app.categories.run.RunPowershellScriptAction;
import app.categories.visuals.AddChangeButtonVisualsStage;
import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.api.CategoryActionListData;
import app.core.utilities.Pref;
import app.frames.EditActionFactory;
import app.utils.OSUtils;
import javafx.application.Platform;

class ActionManagerTest {

	/** Actions made by an editor window, which the catalogue lists instead. */
	private static final Map<Class<?>, Class<?>> MADE_BY_WINDOW = Map.of(ChangeButtonVisualsAction.class,
			AddChangeButtonVisualsStage.class, RunPowershellScriptAction.class, EditActionFactory.PowershellScriptStage.class);

	@BeforeAll
	static void startToolkit() {
		try {
			// some actions build their controls when created
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
	}

	@Test
	void everyActionAndEventIsListedOnceUnderItsCategory() throws Exception {
		List<ActionInfo> entries = ActionManager.getFilteredCategoryActionsList(1, "").getActions();
		Set<String> seen = new HashSet<>();
		Set<Class<?>> listed = new HashSet<>();
		for (ActionInfo entry : entries) {
			// Class name plus arguments identify an entry, so one class may appear more than once
			// with different arguments but never twice with the same ones.
			assertTrue(seen.add(entry.getActionWindowClass().getName() + Arrays.toString(entry.getArgs())),
					"listed twice: " + entry.getName());
			listed.add(entry.getActionWindowClass());
			if (BaseAction.class.isAssignableFrom(entry.getActionWindowClass())) {
				// Entries that are actions are built with their no-argument constructor; when
				// their "kCI" info is set, it must match the category they are listed under.
				Object category = ((BaseAction) entry.getActionWindowClass().getConstructor().newInstance()).getInfo("kCI");
				if (category != null) {
					assertEquals(category, entry.getCat(), entry.getName());
				}
			}
		}

		List<String> missing = new ArrayList<>();
		// Each class found must be listed itself or through its window in MADE_BY_WINDOW; names
		// are collected so that a failure lists every missing class at once.
		for (Class<?> actionClass : actionClasses("app/categories", "app/upgrades/actions")) {
			String name = actionClass.getSimpleName();
			// Windows or Powershell classes are only required on Windows, and Mac classes only on
			// macOS.
			boolean otherSystem = (name.contains("Windows") || name.contains("Powershell")) && !OSUtils.isWindowsOs()
					|| name.contains("Mac") && !OSUtils.isMacOs();
			// its states all come from the integrations, which list it with their state ids
			boolean integrationStates = actionClass == OnStateChangeEvent.class;
			if (!listed.contains(MADE_BY_WINDOW.getOrDefault(actionClass, actionClass)) && !otherSystem
					&& !integrationStates) {
				missing.add(name);
			}
		}
		assertEquals(List.of(), missing);
	}

	@Test
	void theSearchAndTheTabNarrowTheList() {
		List<ActionInfo> all = ActionManager.getFilteredCategoryActionsList(1, "").getActions();
		CategoryActionListData found = ActionManager.getFilteredCategoryActionsList(1, "file");
		// The matches for "file" must be a non-empty proper subset of the full list.
		assertTrue(found.getActions().size() > 0 && found.getActions().size() < all.size());
		for (ActionInfo entry : found.getActions()) {
			assertTrue(entry.getName().toLowerCase().contains("file"), entry.getName());
		}
		// The categories to show are exactly the distinct categories of the matches, in the order
		// they first appear.
		assertEquals(found.getActions().stream().map(ActionInfo::getCat).distinct().collect(Collectors.toList()),
				found.getCategoriesToShow());

		CategoryActionListData none = ActionManager.getFilteredCategoryActionsList(1, "no such action");
		assertTrue(none.getActions().isEmpty() && none.getCategoriesToShow().isEmpty());

		// the press list offers no events; the hold list only what can run while held
		assertFalse(ActionManager.getFilteredCategoryActionsList(0, "").getActions().stream().anyMatch(ActionInfo::isEvent));
		assertTrue(all.stream().anyMatch(ActionInfo::isEvent));
		// Only the change-visuals editor is offered under control type 2.
		assertEquals(List.of(AddChangeButtonVisualsStage.class), ActionManager.getFilteredCategoryActionsList(2, "")
				.getActions().stream().map(ActionInfo::getActionWindowClass).collect(Collectors.toList()));
	}

	@Test
	void aFavouriteIsAlsoListedFirstInTheFavouritesCategory() {
		// Uses the first entry of the control-type-0 list as the favourite.
		ActionInfo entry = ActionManager.getFilteredCategoryActionsList(0, "").getActions().get(0);
		Pref.get().addActionToFavorite(entry.getName());
		try {
			CategoryActionListData data = ActionManager.getFilteredCategoryActionsList(0, "");
			ActionInfo first = data.getActions().get(0);
			// The favourite is repeated at the top under category 999, with the same name and
			// window class.
			assertEquals(999, first.getCat());
			assertEquals(entry.getName(), first.getName());
			assertEquals(entry.getActionWindowClass(), first.getActionWindowClass());
			assertTrue(data.getCategoriesToShow().contains(999));
			assertTrue(ActionManager.getCategoriesAvailableForControlType(0).size() > 1);
		} finally {
			// Removed in finally so that a failed assertion does not leave a favourite in the
			// stored preferences.
			Pref.get().removeActionToFavorite(entry.getName());
		}
		// Once the favourite is removed, category 999 is no longer shown.
		assertFalse(ActionManager.getFilteredCategoryActionsList(0, "").getCategoriesToShow().contains(999));
	}

	/**
	 * The concrete action and event classes compiled into the given folders.
	 */
	private static List<Class<?>> actionClasses(String... folders) throws Exception {
		// The location BaseAction was loaded from; the walk below needs it to be a directory on
		// disk.
		Path classes = Paths.get(BaseAction.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<Class<?>> result = new ArrayList<>();
		for (String folder : folders) {
			try (Stream<Path> files = Files.walk(classes.resolve(folder))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					String relative = classes.relativize(file).toString();
					// Names with "$" are nested or anonymous classes and are left out.
					if (relative.endsWith(".class") && !relative.contains("$")) {
						// The path relative to the class root, with separators turned into dots
						// and ".class" removed, is the class's full name; Class.forName loads and
						// initialises it.
						Class<?> cls = Class.forName(relative.replace(file.getFileSystem().getSeparator(), ".")
								.replaceAll("\\.class$", ""));
						// Only non-abstract BaseAction subclasses count.
						if (BaseAction.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
							result.add(cls);
						}
					}
				}
			}
		}
		return result;
	}
}
