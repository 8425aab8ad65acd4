package net.welrania.protoconfid.sdk;

/**
 * Why an HTTP request did not succeed: an unknown entry point, a failed connection or a non-2xx
 * status.
 */
public class ResponseError {
    private final String message;

    public ResponseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
