package app.core.connection.localevents;

/**
 * Posted when the user chooses the network address the server listens on. The value is the text
 * of the chosen entry (a network interface as shown to the user) or a bare IP address.
 */
public class UseNewServerIpEvent {

    /**
     * May be an entry's display text rather than an address, so it can need resolving before use.
     */
    private final String serverIp;

    public UseNewServerIpEvent(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * @return the chosen entry's text or IP address
     */
    public String getServerIp() {
        return serverIp;
    }
}
