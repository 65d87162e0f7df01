/*
 * Handles the release of a held button on its own thread, ending what HandleButtonDownThread
 * started. The hold visual change is applied with the up flags, and the hold action receives
 * doButtonUp. x and y come from the request data, and the page is the session's current one unless
 * a title was passed in. An unknown page is ignored without logging.
 */
package app.core.connection;

import app.categories.visuals.ChangeButtonVisualsAction;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

import org.json.JSONObject;

public class HandleButtonUpThread extends Thread {

    private JSONObject data;
    private String titleOfPageToUse;

    public HandleButtonUpThread(final JSONObject btnData) {
        data = btnData;
    }

    public HandleButtonUpThread(final JSONObject btnData, String title) {
        data = btnData;
        titleOfPageToUse = title;
    }

    @Override
    public void run() {
        int x = data.getInt("x");
        int y = data.getInt("y");

        GridLocation loc = new GridLocation(x, y);

        // Read when run starts, not at construction, so a page switch between start and run
        // changes which page is used.
        String pageTitleToUse = StateStore.getInstance().getSession().getCurrentPagePath();

        //Check if we have page that we need to overrule
        if (titleOfPageToUse != null) {
            pageTitleToUse = titleOfPageToUse;
        }

        TemplatePage page = PageManager.get().getPage(pageTitleToUse);

        if (page != null) {

            TouchObject buttonPressed = page.getTouchObject(loc);

            ChangeButtonVisualsAction holdVisAction = (ChangeButtonVisualsAction) buttonPressed.getHoldChangeVisualAction();
            if (holdVisAction != null) {
                holdVisAction.setButtonIndex(new GridLocation(x, y));
                holdVisAction.setPageName(pageTitleToUse);

                // doAction(false, true, null) is the up counterpart of the down thread's (true,
                // false, null) call.
                holdVisAction.doAction(false, true, null);
            }
            //Check on the button if it has a on hold configured, if so execute the incremental action on it!
            if (buttonPressed.getHoldAction() != null) {
                buttonPressed.getHoldAction().doButtonUp();
            }
        }
    }
}
