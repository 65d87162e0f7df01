package app.categories.navigation;

import app.core.api.Api;
import app.core.api.InlineActionContainer;
import app.core.api.actions.BaseAction;
import app.core.connection.Communication;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.layout.Pane;

/**
 * Shows another page on the device. The page is a page path, or PREVIOUS_PAGE to go back in the
 * page history.
 */
public class GoToPageAction extends BaseAction {

	private static final long serialVersionUID = -7702566406418101723L;

	public static final String TYPE = "GO_TO_PAGE_ACTION";

	/** The page value that goes back to the page shown before. */
	public static final String PREVIOUS_PAGE = "(Previous Page)";

	private static final String KEY_PAGE = "kP";

	public GoToPageAction() {
		setInfo("kActionType", TYPE);
		setInfo("kName", "Go to page");
		setInfo("kCI", 2);
		setInfo("kColorIndex", 3);
		setInfo("kIsEvent", false);
		setInfo("kIsEdit", false);
		setInfo("kIsOnHoldReady", false);

		// A new action points at the base template page.
		addData(KEY_PAGE, Api.BASE_TEMPLATE_PATH);
	}

	/**
	 * @return the path of the page to show, or PREVIOUS_PAGE
	 */
	public String getPage() {
		return (String) getData(KEY_PAGE);
	}

	@Override
	public void doAction(LocalStates localStates) {
		Communication.requestNewPageClient(this);
	}

	@Override
	public Pane getActionLayout(int radius, int topMargin, int bottomMargin, int overrideRadiusLeftTop,
			int overrideRadiusLeftBottom) {
		// The layout is built once. Its page list does not follow pages added or removed
		// afterwards.
		if (container != null) {
			return container;
		}
		ArrayList<String> pages = new ArrayList<>();
		for (TemplatePage page : PageManager.get().getPages()) {
			pages.add(page.getPath());
		}
		// Paths are sorted first, and then PREVIOUS_PAGE is put at the top.
		Collections.sort(pages);
		pages.add(0, PREVIOUS_PAGE);
		// A stored page that no longer exists is appended, so the list can still show it and it is
		// not silently replaced.
		if (!pages.contains(getPage())) {
			pages.add(getPage());
		}

		container = new InlineActionContainer(this);
		container.addLabel(InlineActionContainer.SECTION_START, Messages.getString("GoToPageAction.prefix"));
		container.addList(InlineActionContainer.SECTION_END, String.class, getPage(), pages,
				newValue -> updateData(KEY_PAGE, newValue));
		return container;
	}
}
