package app.core.connection;

import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.IOException;

/**
 * Connection with a device attached by USB, on the USB port.
 */
public class UsbConnectionHandler extends ConnectionHandler {

    public UsbConnectionHandler() {
        Logger.get().log("Connection", "USB connection on port " + Pref.get().getPortUsb());
        // TODO(connection): open the connection to the device attached by USB.
    }

    @Override
    protected void writeLine(String line) throws IOException {
        // TODO(connection): write the line on the USB connection.
        Logger.get().log("Connection", "USB connection not available, nothing sent.");
    }
}
