package app.core.connection;

import app.core.logging.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Sends lines to the connected device. Lines are sent one after the other, in the order they
 * were given, on a thread of the handler, so callers on any thread are not held up.
 * <p>
 * Connector values go out as "cvu=" followed by a JSON object {"connectorId": id, "value": 0..100}.
 */
public abstract class ConnectionHandler {

    public static final String PREFIX_CONNECTOR_VALUE = "cvu=";

    /**
     * One thread keeps lines in the order given. It is a daemon, so pending lines never keep the
     * program from exiting.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, getClass().getSimpleName());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Writes one line to the device.
     */
    protected abstract void writeLine(String line) throws IOException;

    /**
     * Sends an image line, already prefixed ("ui=" or "uiv2=").
     */
    public void sendImage(String prefixedLine) {
        send(prefixedLine);
    }

    /**
     * Sends the value of a connector (a slider on the device).
     *
     * @param connectorId the connector's id
     * @param value       0 to 100
     */
    public void sendConnectorValueUpdate(String connectorId, int value) {
        JSONObject json = new JSONObject();
        json.put("connectorId", connectorId);
        json.put("value", value);
        // Connector "s1" at 40 gives cvu={"connectorId":"s1","value":40}; the key order in the
        // text may vary.
        send(PREFIX_CONNECTOR_VALUE + json.toString());
    }

    /**
     * Stops the handler; lines not sent yet are dropped.
     */
    public void kill() {
        // After this call send is rejected and only logs; a line being written may be interrupted.
        sender.shutdownNow();
    }

    private void send(String line) {
        try {
            sender.execute(() -> {
                try {
                    writeLine(line);
                } catch (IOException e) {
                    Logger.get().log("Connection", "Could not send to the device: " + e.getMessage());
                } catch (Exception e) {
                    Logger.get().logError("Connection", "Sending to the device failed: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.get().log("Connection", "The connection has been closed, nothing sent.");
        }
    }
}
