package app.core.connection.localevents;

/**
 * Posted for every message of the device that carries device information, so the views can
 * reflect the upgrades of the device.
 */
public class UpdateVersionMessageEvent {

    /**
     * Carries no data; being posted is the whole signal.
     */
    public UpdateVersionMessageEvent() {
    }
}
