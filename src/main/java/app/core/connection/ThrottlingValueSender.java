package app.core.connection;

import app.utils.StateStore;

/**
 * Sends the value of one connector to the device, at most once per interval: values that come
 * in faster are skipped, and the newest one is sent. Runs until kill() is called.
 */
public class ThrottlingValueSender extends Thread {

    private static final int INTERVAL_MS = 100;

    private final String connectorId;
    private final Object lock = new Object();
    private double value;
    /**
     * Starts true so the value given to the constructor is sent as soon as the thread runs,
     * without waiting for an update.
     */
    private boolean hasNewValue = true;
    private volatile boolean running = true;

    /**
     * @param connectorId the connector's id
     * @param val         the first value to send, 0 to 100
     */
    public ThrottlingValueSender(String connectorId, double val) {
        super("ThrottlingValueSender " + connectorId);
        // Daemon thread, so a sender that was never killed does not keep the program from exiting.
        setDaemon(true);
        this.connectorId = connectorId;
        this.value = val;
    }

    public String getConnectorId() {
        return connectorId;
    }

    /**
     * Sets the value to send next, 0 to 100.
     */
    public void updateValue(double val) {
        synchronized (lock) {
            value = val;
            hasNewValue = true;
            lock.notifyAll();
        }
    }

    public void kill() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running) {
            double toSend;
            synchronized (lock) {
                // kill() clears running and notifies, which ends this wait even when no new value
                // came in.
                while (!hasNewValue && running) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                // The value is taken and the flag cleared under the lock, and the send happens
                // outside it, so updateValue never waits on the network.
                toSend = value;
                hasNewValue = false;
            }

            ConnectionHandler handler = StateStore.getInstance().getConnectionHandler();
            if (handler != null) {
                // The cast drops the fraction: 99.9 is sent as 99.
                handler.sendConnectorValueUpdate(connectorId, (int) toSend);
            }

            try {
                // Updates arriving during this pause only overwrite value, so at most one send per
                // 100 ms, always with the newest value.
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
