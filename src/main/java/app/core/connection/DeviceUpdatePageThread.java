/*
 * Sends one page description to the mobile client over a new TCP connection to the session's
 * client address on the second configured port. A "ufp=" line carries a full page and a "rfp="
 * line a refresh. Unless this is a hard refresh, it then replays the page's visual states and
 * connector states. A write without error marks the outgoing connection as up in
 * Api.deviceConnected; failures are logged, and the socket is closed in the finally block.
 */
package app.core.connection;

import app.core.api.Api;
import app.core.api.actions.BaseAction;
import app.core.connection.multi.TPSession;
import app.core.logging.Logger;
import app.core.objects.GridLocation;
import app.core.objects.TemplatePage;
import app.core.objects.TouchObject;
import app.core.states.StateAwarenessManager;
import app.core.utilities.Pref;
import app.utils.StateStore;
import app.utils.StateUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class DeviceUpdatePageThread extends Thread {

    public static final String PREFIX = "ufp=";
    public static final String PREFIX_REFRESH = "rfp=";

    private int id;
    private String pageJson;
    private boolean refreshOnly = false;
    private TemplatePage page;

    private boolean isHardRefresh = false;


    /**
     * pageJson is sent as given; page may be null, in which case only the line is sent and nothing
     * is replayed.
     */
    public DeviceUpdatePageThread(String pageJson, boolean refreshOnly, TemplatePage page, boolean isHardRefresh) {
        this.pageJson = pageJson;
        this.page = page;
        this.id = new Random().nextInt(999999);
        this.refreshOnly = refreshOnly;
        this.isHardRefresh = isHardRefresh;
    }

    @Override
    public void run() {
        Socket socket = null;
        try {

            int port = Pref.get().getPortTwo();
            TPSession session = StateStore.getInstance().getSession();

            socket = new Socket(session.getClientIp(), port);
            socket.setTcpNoDelay(true);
            OutputStream outputStream = socket.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

            if (refreshOnly) {
                writer.println(PREFIX_REFRESH + pageJson);
            } else {
                writer.println(PREFIX + pageJson);
            }

            // checkError flushes the writer before reporting, so a failed write shows up here
            // rather than at the later flush.
            if (writer.checkError()) {
                log("Message NOT Send");
            } else {
                Api.deviceConnected.updateOutgoingConnection(true);
            }

            writer.flush();
            writer.close();

            outputStream.close();
            socket.close();

            // Visual state changes are redone for every grid cell first, then each button's
            // connectors send their current states, so the client gets the live state after the
            // page line.
            if (page != null && !isHardRefresh) {
                page.getPath();
                for (int c = 0; c < page.getColumns(); c++) {
                    for (int r = 0; r < page.getRows(); r++) {
                        StateUtils.redoVisualStateChanges(page.getTouchObject(c, r), page.getTitle(), new GridLocation(c, r));
                    }
                }

                //Resend the current connector states for all buttons on the page
                for (int c = 0; c < page.getColumns(); c++) {
                    for (int r = 0; r < page.getRows(); r++) {
                        TouchObject buttonPressed = page.getTouchObject(c, r);
                        for (BaseAction baseAction : buttonPressed.getConnectors()) {
                            StateAwarenessManager.getInstance().sendCurrentStateToMobile(baseAction);
                        }
                    }
                }
            }
        } catch (ConnectException e) {
            TPSession session = StateStore.getInstance().getSession();
            Logger.get().log("Connection", "Mobile device listening server is unreachable. Trying to connect to: " + session.getClientIp() + " on port " + Pref.get().getPortTwo());
        } catch (Exception e) {
            Logger.get().log("Connection", "Connection error: " + e.getMessage());
        } finally {
            // closing the socket also closes its writer and stream, also when sending failed
            IOUtils.closeQuietly(socket);
        }
    }

    private void log(String msg) {
    }
}
