package app.core.connection.localevents;

/**
 * Posted when the information about the connected device changes (connection state, resolution,
 * upgrades), so views showing it can refresh.
 */
public class ConnectedDeviceDataHasChangedEvent {

    /**
     * Carries no data; being posted is the whole signal.
     */
    public ConnectedDeviceDataHasChangedEvent() {
    }
}
