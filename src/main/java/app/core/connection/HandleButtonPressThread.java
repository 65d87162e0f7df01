/*
 * Runs a button press off the request thread. It reads the x and y grid coordinates, finds the
 * page and starts an ExecuteFlowThread with that button's actions, its initial boolean state and
 * the page's title. The page is the session's current page when run starts, or the title given to
 * the constructor; an unknown page does nothing.
 */
package app.core.connection;

import app.core.api.ExecuteFlowThread;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.pages.PageManager;
import app.utils.StateStore;

import org.json.JSONObject;

public class HandleButtonPressThread extends Thread {

    private JSONObject data;
    private String titleOfPageToUse;

    public HandleButtonPressThread(final JSONObject btnData) {
        data = btnData;
    }

    public HandleButtonPressThread(final JSONObject btnData, String title) {
        data = btnData;
        titleOfPageToUse = title;
    }

    @Override
    public void run() {
        int x = data.getInt("x");
        int y = data.getInt("y");

        GridLocation loc = new GridLocation(x, y);

        String pageTitleToUse = StateStore.getInstance().getSession().getCurrentPagePath();

        //Check if we have page that we need to overrule
        if (titleOfPageToUse != null) {
            pageTitleToUse = titleOfPageToUse;
        }

        TemplatePage page = PageManager.get().getPage(pageTitleToUse);

        if (page != null) {
            TouchObject buttonPressed = page.getTouchObject(loc);
            Logger.get().log("Action Flow", "Button Pressed at " + loc.toString() + " on Page: " + pageTitleToUse);

            // The flow gets both the lookup path and the page's own title, plus the location, so
            // its actions know which button fired them.
            ExecuteFlowThread thread = new ExecuteFlowThread(buttonPressed.getActions(), pageTitleToUse, loc, buttonPressed.isInitialBooleanState(), page.getTitle(), null);
            thread.start();
        }
    }
}
