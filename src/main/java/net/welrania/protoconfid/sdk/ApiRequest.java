package net.welrania.protoconfid.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.welrania.free.vpn.proxy.client.AppConstants;

import org.json.JSONObject;

/**
 * One control request: the op code and JSON params sent over TLS to the session endpoint or,
 * without one, to each hex endpoint entry (those given, else AppConstants.getEndpoints()) in turn
 * until one connects. The first verified control packet back answers it; a reply whose payload
 * carries a "status" other than 200 is a refusal. The listener hears once, on the main thread.
 */
public class ApiRequest {
    private static final int OK = 200;
    private static final int NO_REPLY = -1;

    private final byte operation;
    private final ServerEndpoint session;
    private String[] entries;
    private final ResultListenerAdapter listener;
    private final Context context;
    private final Handler handler;
    private JSONObject params;
    private boolean retryEnabled = true;
    private List<ServerEndpoint> endpoints;
    private int nextEndpoint = 0;
    private boolean answered = false;

    public ApiRequest(byte operation, ServerEndpoint session, Context context, ResultListenerAdapter listener) {
        this.operation = operation;
        this.session = session;
        this.listener = listener;
        this.context = context;
        this.handler = new Handler(context == null ? Looper.getMainLooper() : context.getMainLooper());
    }

    /**
     * Sent to the first of these hex endpoint entries that connects.
     */
    public ApiRequest(byte operation, String[] entries, Context context, ResultListenerAdapter listener) {
        this(operation, (ServerEndpoint) null, context, listener);
        this.entries = entries;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    /**
     * With retries on (the default) a session that stays silent past its expiry is opened again and
     * the request sent again, up to five times; with them off it fails at the first expiry.
     */
    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    /**
     * Replies are never cached, so every request already reaches the server; there is nothing to
     * turn off.
     */
    public void setUseCache(boolean useCache) {
    }

    // The common request params (device id, access token, user agents) tell the server who asks.
    public void execute() {
        params = RequestParamsBuilder.addRequestParams(context, params);
        endpoints = session != null ? Collections.singletonList(session)
                : decodeEndpoints(entries != null ? entries : AppConstants.getEndpoints());
        connectNext();
    }

    private static List<ServerEndpoint> decodeEndpoints(String[] entries) {
        HexAddressCodec codec = new HexAddressCodec();
        List<ServerEndpoint> list = new ArrayList<>();
        for (String entry : entries) {
            try {
                list.add(new ServerEndpoint(codec.decode(entry)));
            } catch (Exception e) {
                Logger.error("protoconfid", "Skipping endpoint entry: " + e);
            }
        }
        return list;
    }

    private void connectNext() {
        if (nextEndpoint >= endpoints.size()) {
            fail(ErrorCode.ConnectionFailed);
            return;
        }
        new Connection(endpoints.get(nextEndpoint++)).start();
    }

    /**
     * Only a failed connect moves on to the next entry, and only when no session was given.
     */
    private void onConnectionEnded(ErrorCode error) {
        if (session == null && error == ErrorCode.ConnectionFailed) {
            connectNext();
        } else {
            fail(error == null ? ErrorCode.ConnectionFailed : error);
        }
    }

    private void onReply(JSONObject payload) {
        final JSONObject json = payload == null ? new JSONObject() : payload;
        final int status = json.optInt("status", OK);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (status == OK) {
                    listener.onJsonResult(status, json);
                } else {
                    listener.onResult(status, json);
                }
            }
        });
    }

    private void fail(final ErrorCode error) {
        Logger.error("protoconfid", "Request " + operation + " failed: " + error);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onResult(NO_REPLY, error);
            }
        });
    }

    private synchronized void deliver(Runnable answer) {
        if (answered || listener == null) {
            return;
        }
        answered = true;
        handler.post(answer);
    }

    private class Connection extends TcpConnection {
        private ErrorCode error;
        private boolean replied = false;

        Connection(ServerEndpoint endpoint) {
            super(SdkBootstrap.getProtector(), "ApiRequest-" + operation, endpoint);
        }

        @Override
        protected String getToken() {
            return SdkBootstrap.getToken();
        }

        @Override
        protected String getSecret() {
            return SdkBootstrap.getSecret();
        }

        // Also runs again on each retry, so a retried session sends the request again.
        @Override
        protected void onHandshakeComplete() {
            sendControl(operation, params);
        }

        @Override
        protected void onControlPacket(boolean parsed, PacketDecoder packet, byte[] buffer, int length) {
            stopRunning();
            if (!parsed) {
                error = ErrorCode.MalformedControlPacket;
                return;
            }
            replied = true;
            onReply(packet.getPayload());
        }

        // A control packet reassembled from several reads arrives here; it is checked as usual.
        @Override
        protected void onPacket(PacketKind kind, byte[] buffer, int length) {
            if (kind == PacketKind.ControlPacket) {
                dispatchPacket(buffer, length);
            }
        }

        @Override
        protected void onError(ErrorCode errorCode) {
            error = errorCode;
            stopRunning();
        }

        @Override
        public void retry() {
            if (retryEnabled) {
                super.retry();
            } else {
                // Closing the socket also ends a read that is waiting for the reply.
                stopRunning();
                shutdown();
            }
        }

        @Override
        public void run() {
            super.run();
            if (!replied) {
                onConnectionEnded(error);
            }
        }
    }
}
