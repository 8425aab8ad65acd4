package net.welrania.protoconfid.sdk;

/**
 * What an HTTP request got back: the status code.
 */
public class Response {
    private final int code;

    public Response(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
