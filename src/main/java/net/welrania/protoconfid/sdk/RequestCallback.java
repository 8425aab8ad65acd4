package net.welrania.protoconfid.sdk;

/**
 * Answer to an HttpRequest, on the main thread.
 */
public interface RequestCallback {
    /**
     * rawResponse is the body as a JSONObject when it parses as one, else as a String; error is null
     * for a 2xx answer.
     */
    void onResponse(Response response, Object rawResponse, int responseCode, ResponseError error);

    void onProgress(int progress, Object data);
}
