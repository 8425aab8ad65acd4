package net.welrania.protoconfid.sdk;

/**
 * What an HTTP request got back: the status code and the body text.
 */
public class Response {
    private final int code;
    private final String body;

    public Response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
