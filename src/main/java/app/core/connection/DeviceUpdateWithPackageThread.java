package app.core.connection;

import app.core.api.Api;
import app.core.connection.multi.TPSession;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.utils.StateStore;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends packages of button changes to the device, in the order they were added. Each package
 * goes out like a page: a new connection to the device's address on port two with one line,
 * "ubv=" followed by the package's JSON.
 */
public class DeviceUpdateWithPackageThread extends Thread {

    public static final String PREFIX = "ubv=";

    private final TPSession session;
    private final List<JSONObject> packages = new ArrayList<>();

    /**
     * @param session the session of the device to send to, or null for the current session
     */
    public DeviceUpdateWithPackageThread(TPSession session) {
        this.session = session;
    }

    /**
     * Adds a package to send; call before start().
     */
    public void addPackage(JSONObject changePackage) {
        synchronized (packages) {
            packages.add(changePackage);
        }
    }

    @Override
    public void run() {
        List<JSONObject> toSend;
        synchronized (packages) {
            // A snapshot taken under the lock; packages added after run starts are not sent.
            toSend = new ArrayList<>(packages);
        }
        if (toSend.isEmpty()) {
            return;
        }

        // The current session is looked up when the thread runs, not when it is built.
        TPSession target = session != null ? session : StateStore.getInstance().getSession();
        String clientIp = target.getClientIp();
        if (clientIp == null) {
            Logger.get().log("Connection", "No device has connected yet, button changes not sent.");
            return;
        }

        int port = Pref.get().getPortTwo();
        // Each package gets its own connection, opened and closed before the next one.
        for (JSONObject changePackage : toSend) {
            try (Socket socket = new Socket(clientIp, port);
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
                socket.setTcpNoDelay(true);
                writer.println(PREFIX + changePackage.toString());
                writer.flush();
                // checkError flushes and reports a failed write; outgoing is marked working only
                // after a clean write, and only when a listener is set.
                if (!writer.checkError() && Api.deviceConnected != null) {
                    Api.deviceConnected.updateOutgoingConnection(true);
                }
            } catch (ConnectException e) {
                Logger.get().log("Connection", "Mobile device listening server is unreachable. Trying to connect to: " + clientIp + " on port " + port);
                // The first failure ends the run and the remaining packages are dropped without
                // retry.
                return;
            } catch (Exception e) {
                Logger.get().log("Connection", "Connection error: " + e.getMessage());
                return;
            }
        }
    }
}
