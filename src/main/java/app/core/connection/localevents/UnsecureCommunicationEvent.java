package app.core.connection.localevents;

/**
 * Posted when a device that is not allowed tries to communicate while secured connections are on.
 */
public class UnsecureCommunicationEvent {

    /**
     * Both are stored as given, without checks, and may be null.
     */
    private final String appCode;
    private final String deviceName;

    /**
     * @param appCode    the access code the device sent
     * @param deviceName the name of the device
     */
    public UnsecureCommunicationEvent(String appCode, String deviceName) {
        this.appCode = appCode;
        this.deviceName = deviceName;
    }

    /**
     * @return the access code the device sent
     */
    public String getAppCode() {
        return appCode;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
