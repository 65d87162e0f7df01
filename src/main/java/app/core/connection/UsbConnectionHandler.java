package app.core.connection;

import app.core.api.Api;
import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Connection with a device attached by USB. The USB bridge makes the device reachable on this
 * computer's loopback address at the USB port. The first line opens the connection, which stays
 * open for the next lines; when it is lost the next line opens a new one.
 */
public class UsbConnectionHandler extends ConnectionHandler {

    private Socket socket;
    private PrintWriter writer;

    public UsbConnectionHandler() {
        Logger.get().log("Connection", "USB connection on port " + Pref.get().getPortUsb());
    }

    /**
     * Synchronized with close(), so lines from several threads do not interleave and only one
     * socket is opened.
     */
    @Override
    protected synchronized void writeLine(String line) throws IOException {
        // Null on the first line and after a lost connection; either way a new connection is
        // opened here.
        if (socket == null) {
            socket = new Socket(InetAddress.getLoopbackAddress(), Pref.get().getPortUsb());
            // Short lines go out at once instead of being held back for more data.
            socket.setTcpNoDelay(true);
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }
        writer.println(line);
        // PrintWriter does not throw on write errors; checkError flushes and reports them. On
        // failure the socket is dropped so the next line reconnects.
        if (writer.checkError()) {
            close();
            throw new IOException("the USB connection was lost");
        }
        if (Api.deviceConnected != null) {
            Api.deviceConnected.updateOutgoingConnection(true);
        }
    }

    @Override
    public void kill() {
        super.kill();
        // Closes the socket after the base class has stopped.
        close();
    }

    private synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.get().log("Connection", "Could not close the USB connection: " + e.getMessage());
            }
            socket = null;
        }
    }
}
