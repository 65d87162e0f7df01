package app.core.connection.multi;

/**
 * The state of the session with the connected device: where it can be reached and which page it
 * shows. Read and written from the server, flow and FX threads.
 */
public class TPSession {

    /**
     * Volatile because several threads use these fields; every update replaces the whole value,
     * with no read-modify-write.
     */
    private volatile String clientIp;
    private volatile String currentPagePath;

    public TPSession() {
    }

    /**
     * @return the IP address the device last sent from, or null when no device has connected yet
     */
    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * @return the path of the page the device shows, or null when none has been set
     */
    public String getCurrentPagePath() {
        return currentPagePath;
    }

    public void setCurrentPage(String pagePath) {
        this.currentPagePath = pagePath;
    }
}
