package proxy.browser.app.configuration;

/**
 * Class that contains help constants for commenting network connections
 */
public class ConnectionsConstants {

    /**
     * Each prefix ends with a colon and a space, ready for the value to be appended.
     */
    public static final String HOST = "Host: ";

    public static final String PROXY = "Proxy Server: ";

    public static final String DISCONNECTED = "DISCONNECTED";

    public static final String CONNECTED = "Connected";

}
