package net.welrania.protoconfid.sdk;

/**
 * The platform's HTTP user agent (the "http.agent" property), sent beside the app's own.
 */
public class UserAgentProvider {

    public static String getUserAgent() {
        return System.getProperty("http.agent");
    }
}
