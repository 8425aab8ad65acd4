/*
 * Resolves a named entry point to a URL, appends an optional endpoint, and performs one HTTP call
 * with fifteen-second connect and read timeouts. perform runs on a new thread, or on the caller's
 * thread with setAsync(false); either way the outcome is posted to the callback through a Handler
 * on a main looper. Bodies are read as UTF-8 and passed on as a JSONObject when they parse, else
 * as the raw string. The setters must be called before execute, because perform reads the fields
 * when it runs.
 */
package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A request to a named HTTP entry point (see EntryPointSource), or to an endpoint under it
 * (setEndpoint), made with HttpURLConnection on a background thread unless setAsync(false); the
 * callback hears on the main thread.
 */
public class HttpRequest {
    private final String entryPoint;
    private String endpoint;
    private final RequestCallback callback;
    private final Handler handler;
    private String method = "GET";
    private boolean async = true;

    public HttpRequest(String entryPoint, Context context, RequestCallback callback) {
        this.entryPoint = entryPoint;
        this.callback = callback;
        // Without a context, the process main looper is used; either way callbacks run on the main
        // thread, not on the worker.
        this.handler = new Handler(context == null ? Looper.getMainLooper() : context.getMainLooper());
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void execute() {
        if (async) {
            // The thread is named after the entry point so requests can be told apart in thread
            // dumps.
            new Thread("HttpRequest-" + entryPoint) {
                @Override
                public void run() {
                    perform();
                }
            }.start();
        } else {
            // Even in synchronous mode the callback is posted, so it runs after execute returns
            // rather than inside it.
            perform();
        }
    }

    private void perform() {
        String url = EntryPointSource.resolve(entryPoint);
        if (url == null) {
            // An unknown entry point or an unset resolver reports code -1 without any network
            // access.
            answer(null, null, -1, new ResponseError("Unknown entry point " + entryPoint));
            return;
        }
        if (endpoint != null) {
            url += endpoint;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (SdkBootstrap.getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", SdkBootstrap.getUserAgent());
            }

            int code = connection.getResponseCode();
            // Only 2xx counts as success; e.g. a 404 reads the error stream and reports an error
            // naming the code and URL, while the parsed body is still passed as raw.
            boolean ok = code >= 200 && code < 300;
            String body = readBody(ok ? connection.getInputStream() : connection.getErrorStream());
            Response response = new Response(code);
            answer(response, parse(body), code, ok ? null : new ResponseError("HTTP " + code + " from " + url));
        } catch (Exception e) {
            // Network, timeout and URL errors end here with code -1 and no response.
            Logger.error("protoconfid", "HTTP request " + url + " failed: " + e);
            answer(null, null, -1, new ResponseError(e.toString()));
        } finally {
            // Disconnect runs on every path, including failures after the connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws Exception {
        // getErrorStream gives null when the server sent no error body, which becomes a null body
        // here.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
    }

    private static Object parse(String body) {
        if (body == null) {
            return null;
        }
        try {
            // Only a JSON object qualifies; a top-level array or plain text fails here and is
            // returned as the string.
            return new JSONObject(body);
        } catch (Exception e) {
            return body;
        }
    }

    private void answer(final Response response, final Object raw, final int code, final ResponseError error) {
        // With no callback, the result is dropped.
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(response, raw, code, error);
            }
        });
    }
}
