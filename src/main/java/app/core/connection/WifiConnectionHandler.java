package app.core.connection;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.utilities.Pref;
import app.utils.StateStore;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends each line over the network to the device: a new connection to the device's address on
 * port two, one line, then the connection is closed.
 */
public class WifiConnectionHandler extends ConnectionHandler {

    public WifiConnectionHandler() {
    }

    @Override
    protected void writeLine(String line) throws IOException {
        // Null until a device has sent something; lines written before then are dropped, not
        // queued.
        String clientIp = StateStore.getInstance().getSession().getClientIp();
        if (clientIp == null) {
            Logger.get().log("Connection", "No device has connected yet, nothing sent.");
            return;
        }

        // One connection per line. Try-with-resources closes writer and socket even when sending
        // fails; a failed connect reaches the caller as an IOException.
        try (Socket socket = new Socket(clientIp, Pref.get().getPortTwo());
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))) {
            socket.setTcpNoDelay(true);
            writer.println(line);
            writer.flush();
            // The outgoing connection is only reported when checkError found no write error.
            if (!writer.checkError() && Api.deviceConnected != null) {
                Api.deviceConnected.updateOutgoingConnection(true);
            }
        }
    }
}
