/*
 * Parses each raw request string from the mobile client and keeps the shared Api.deviceConnected
 * record in step with it. It then routes the request by message type to page, button, slider and
 * image handlers. Button and slider work runs on new threads, so the reply returns without waiting
 * for it, while page and image requests are answered on the calling thread. The reply is "pongtp"
 * for pings, "TPNotAllowedTP" when a secured connection refuses the device, and an empty string
 * otherwise.
 */
package app.core.connection;

import app.categories.navigation.GoToPageAction;
import app.core.api.Api;
import app.core.connection.localevents.UnsecureCommunicationEvent;
import app.core.connection.localevents.UpdateVersionMessageEvent;
import app.core.localevents.RestoreStagesEvent;
import app.core.localevents.ShowMessageNeedMobileUpdateEvent;
import app.core.logging.Logger;
import app.core.objects.Message;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.tpcontrols.slider.HandleSliderValueChangedThread;
import app.core.utilities.Pref;
import app.utils.FileUtil;
import app.utils.PubSub;
import app.utils.StateStore;
import app.utils.Tools;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class Communication {

    /**
     * Order matters: the device record is updated before the security and version checks, so both
     * see this message's values. updateByMessage can sleep for a second when device data changed,
     * which delays the reply. A null msg only logs and returns an empty string.
     */
    public static String handleMessage(final String msg) {
        if (msg != null) {
            Message message;
            // Exact "restore" and exact "pingtp" are matched before any JSON parsing; "restore"
            // falls through to the empty reply.
            if (msg.equals("restore")) {
                handleRestoreRequest();
            } else if (msg.equals("pingtp")) {
                return "pongtp";
            } else {
                // A JSON ping still refreshes device info (OS, version, upgrades, size) but skips
                // the version event, the security check and dispatch, and is answered like a plain
                // ping.
                if (msg.contains("pingtp")) {
                    message = Message.fromJsonString(msg);
                    Api.deviceConnected.updateByMessage(message);
                    return "pongtp";
                } else {
                    message = Message.fromJsonString(msg);
                    Api.deviceConnected.updateByMessage(message);
                    PubSub.get().post(new UpdateVersionMessageEvent());

                    // Rejection happens before the type dispatch, so a refused device's request is
                    // never acted on; the event carries the token and device name.
                    if (isSecured()) {
                        String accesstoken = message.getAccessToken();
                        if (Api.checkIfConnectionNotAllowedByCode(message.getDeviceName(), message.getAccessToken())) {
                            PubSub.get().post(new UnsecureCommunicationEvent(accesstoken, message.getDeviceName()));
                            return "TPNotAllowedTP";
                        }
                    }


                    int reqVersionCodeAClient = 163;
                    int reqVersionCodeIosClient = 121;

                    // isMinimum is false for an OS other than Android or iOS, so an unidentified
                    // client also triggers the update message; the request is still handled
                    // afterwards.
                    if (!Api.deviceConnected.isMinimum(reqVersionCodeAClient, reqVersionCodeIosClient)) {
                        PubSub.get().post(new ShowMessageNeedMobileUpdateEvent());
                    }

                    // Type matching ignores case; an unknown type does nothing and yields the
                    // empty reply.
                    if (message.getType().equalsIgnoreCase("PAGE")) {
                        handlePageRequest(message);
                    } else if (message.getType().equalsIgnoreCase("BTN")) {
                        handleButtonPress(message.getData());
                    } else if (message.getType().equalsIgnoreCase("BTNU")) {
                        handleButtonPressUp(message.getData());
                    } else if (message.getType().equalsIgnoreCase("BTND")) {
                        handleButtonPressDown(message.getData());
                    } else if (message.getType().equalsIgnoreCase("IMG")) {
                        handleImageRequest(message.getData());
                    } else if (message.getType().equalsIgnoreCase("SLI")) {
                        handleSliderValChangedRequest(message.getData());
                    } else if (message.getType().equalsIgnoreCase("EMPTY")) {
                        Logger.get().log("Received Empty message from mobile: " + msg);
                    }
                }
            }
        } else {
            Logger.get().log("No request found from mobile device, returning empty data");
        }
        return "";

    }

    private static void handleButtonPress(final JSONObject btnData) {
        HandleButtonPressThread thread = new HandleButtonPressThread(btnData);
        thread.start();
    }

    private static void handleButtonPressUp(final JSONObject btnData) {
        HandleButtonUpThread thread = new HandleButtonUpThread(btnData);
        thread.start();
    }

    private static void handleButtonPressDown(final JSONObject btnData) {
        HandleButtonDownThread thread = new HandleButtonDownThread(btnData);
        thread.start();
    }

    private static void handleSliderValChangedRequest(final JSONObject jsonObject) {
        HandleSliderValueChangedThread thread = new HandleSliderValueChangedThread(jsonObject);
        thread.start();
    }

    /**
     * The page path is first migrated to the newer path format. The "(Previous Page)" marker pops
     * the history instead, and an empty or missing entry stops here with a logged error. Only a
     * popped path is written to the session's current page here. An unknown page is skipped
     * silently; a found one is sent with reset code 0.
     */
    public static void requestNewPageClient(GoToPageAction action) {
        String pagePath = Tools.migratePagePathV23ToV24(action.getPage());

        if (pagePath.equals("(Previous Page)")) {
            pagePath = StateStore.getInstance().popPageFromHistory();

            if (pagePath == null || pagePath.trim().isEmpty()) {
                Logger.get().logError("Page Navigation", "Not allowed to switch to that page because no pro version and free pages already used.");
                return;
            } else {
                StateStore.getInstance().getSession().setCurrentPage(pagePath);
            }
        }

        TemplatePage page = PageManager.get().getPage(pagePath);

        if (page != null) {
            page.sendToMobile(false, 0);
        }
    }


    /**
     * Sends the file's Base64 content with the requested x and y, which are 0 when absent because
     * optInt is used. Names starting with "ia_" are served only when upgrade 601 has been used or
     * is active, and go out with "uiv2=". Other names go out with "ui=", and when that upgrade
     * applies a second "uiv2=" send follows for the "ia_" variant if it exists. A missing
     * imageName key throws from getString; a blank one sends nothing.
     */
    private static void handleImageRequest(final JSONObject data) {
        JSONObject jsonImageObject = new JSONObject();
        String imageName = data.getString("imageName");
        if (imageName.trim().isEmpty()) {
            return;
        }

        int x = data.optInt("x");
        int y = data.optInt("y");


        jsonImageObject.put("COMMUNICATION_RESULT_IMAGE_NAME", imageName);


        if (imageName.startsWith("ia_")) {
            //only to user with iaimage creator
            if (Api.deviceConnected.getUpgradeState(601).hasBeenUsed() || Api.deviceConnected.getUpgradeState(601).isActive()) {
                String resourcePath = Api.getIconsDir() + File.separator + imageName;
                File file = resolveInIconsDir(resourcePath);
                if (file != null && file.exists()) {
                    String base64Image = FileUtil.fileToBase64String(file);
                    jsonImageObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
                    jsonImageObject.put("x", x);
                    jsonImageObject.put("y", y);
                    StateStore.getInstance().getConnectionHandler().sendImage("uiv2=" + jsonImageObject.toString());
                    return;
                }
            }
            return;
        }


        String resourcePath = Api.getIconsDir() + File.separator + imageName;
        File file = resolveInIconsDir(resourcePath);
        if (file != null && file.exists()) {
            String base64Image = FileUtil.fileToBase64String(file);
            jsonImageObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
            jsonImageObject.put("x", x);
            jsonImageObject.put("y", y);
            StateStore.getInstance().getConnectionHandler().sendImage("ui=" + jsonImageObject.toString());
        } else {
            Logger.get().logError("Could not send image to mobile because it does not exist: " + (file != null ? file.getAbsolutePath() : resourcePath));
        }

        //...but for extra upgraded image creator send second attempt with iconeditor extension if upgrade has been purchased
        if (Api.deviceConnected.getUpgradeState(601).hasBeenUsed() || Api.deviceConnected.getUpgradeState(601).isActive()) {
            // The same JSON object is reused, so the name field keeps the requested name while the
            // image data is replaced by the variant's content.
            resourcePath = Api.getIconsDir() + File.separator + "ia_" + imageName;
            file = resolveInIconsDir(resourcePath);
            if (file != null && file.exists()) {
                String base64Image = FileUtil.fileToBase64String(file);
                jsonImageObject.put("COMMUNICATION_RESULT_IMAGE", base64Image);
                jsonImageObject.put("x", x);
                jsonImageObject.put("y", y);
                StateStore.getInstance().getConnectionHandler().sendImage("uiv2=" + jsonImageObject.toString());
                return;
            }
        }
    }


    /**
     * Returns the file only when its canonical path lies inside the icons directory, else null,
     * which callers treat like a missing file. The trailing separator stops a sibling such as
     * icons2 from passing the prefix test for icons. A name like ../x.png resolves outside and
     * yields null, and canonicalisation errors also give null.
     */
    private static File resolveInIconsDir(String resourcePath) {
        File file = new File(resourcePath);
        try {
            String basePath = new File(Api.getIconsDir() + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            Logger.get().logError("Could not resolve image path: " + resourcePath);
        }
        return null;
    }

    /**
     * The page defaults to the session's current page; a pageId other than "getCurrentPage"
     * replaces it and becomes the session's current page. With no page known, the preference
     * default page goes into history, but the base template path is what gets sent. The message's
     * page reset code is passed through to sendToMobile.
     */
    private static void handlePageRequest(final Message message) {

        String pagePath = StateStore.getInstance().getSession().getCurrentPagePath();

        if (message.getData().has("pageId") && !message.getData().getString("pageId").equalsIgnoreCase("getCurrentPage")) {
            pagePath = message.getData().getString("pageId");
            StateStore.getInstance().getSession().setCurrentPage(pagePath);
        }

        if (pagePath == null) {
            StateStore.getInstance().addPageHistory(Pref.get().getDefaultPage());

            pagePath = Api.BASE_TEMPLATE_PATH;
        } else {
            StateStore.getInstance().addPageHistory(pagePath);
        }

        TemplatePage page = PageManager.get().getPage(pagePath);
        if (page != null) {
            Logger.get().log("Page Request", "Sending page back to mobile device...");
            page.sendToMobile(false, message.getPageResetCode());
        } else {
            Logger.get().logError("Page Request", "Could not send page back, it does not exist.");
        }
    }

    private static void handleRestoreRequest() {
        Logger.get().log("Restore visibility of stages event send...");
        PubSub.get().post(new RestoreStagesEvent());
    }

    /**
     * Read from preferences on each call, so a changed setting applies to the next message.
     */
    public static boolean isSecured() {
        return Pref.get().isSecuredClientConnection();
    }
    public static void addAllowedAppId(String deviceName, String secureCode) {
        Pref.get().addAllowedAppId(deviceName, secureCode);
    }
}
