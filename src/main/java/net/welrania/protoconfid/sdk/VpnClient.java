package net.welrania.protoconfid.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The app side of a VPN service: starts and binds it, asks for the VPN permission, sends it state
 * requests and passes its state reports (messages 32 and 33) and errors to one listener.
 */
public abstract class VpnClient {

    /**
     * Told on the main thread of every state report and of every error that ended a session.
     */
    public interface Listener {
        void onDispatch(int what, PayloadMessage payload);

        void notifyError(ErrorCode error);
    }

    private static final int VPN_PERMISSION_REQUEST = 24170;

    private Listener listener;
    private VpnState state = VpnState.Disconnected;
    private Messenger replyMessenger;
    private Messenger serviceMessenger;
    private Context boundContext;
    private Class<?> boundClass;
    private ServerEndpoint pendingServer;
    private int pendingProtocol;

    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            VpnClient.this.serviceMessenger = service == null ? null : new Messenger(service);
            // The first message registers the reply messenger and asks for the service's state.
            VpnClient.this.refreshStatus();
        }

        public void onServiceDisconnected(ComponentName name) {
            VpnClient.this.serviceMessenger = null;
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public VpnState getState() {
        return this.state;
    }

    public boolean isConnected() {
        return this.state == VpnState.Connected;
    }

    /**
     * Readies the client for the activity; the service itself is bound with bind(Context, Class).
     */
    public void bind(Context context) {
        this.createReplyMessenger(context);
    }

    /**
     * Creates, once, the messenger the service's answers and reports come back to.
     */
    public void createReplyMessenger(Context context) {
        if (this.replyMessenger == null) {
            this.replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    VpnClient.this.onDispatch(msg.what, msg.obj instanceof PayloadMessage ? (PayloadMessage)msg.obj : null);
                }
            });
        }
    }

    /**
     * Starts the service and binds to it; any other binding is dropped first, and a connected one
     * to the same class is kept.
     */
    public void bind(Context context, Class<?> serviceClass) {
        if (serviceClass == this.boundClass && this.serviceMessenger != null) {
            return;
        }

        this.unbind();
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, serviceClass);
        appContext.startService(intent);
        if (appContext.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
            this.boundContext = appContext;
            this.boundClass = serviceClass;
        }
    }

    /**
     * Unbinds the service (it keeps running) and forgets the listener.
     */
    public void release(Context context) {
        this.unbind();
        this.listener = null;
    }

    private void unbind() {
        if (this.boundContext != null) {
            try {
                this.boundContext.unbindService(this.connection);
            } catch (Exception e) {
                this.logException(e);
            }
        }

        this.boundContext = null;
        this.boundClass = null;
        this.serviceMessenger = null;
    }

    /**
     * Asks the bound service for its state; the answer arrives as message 32.
     */
    public void refreshStatus() {
        this.sendIfBound(32, null);
    }

    /**
     * Sends a message to the service with the reply messenger; false when no service is bound.
     */
    protected boolean sendIfBound(int what, PayloadMessage payload) {
        return MessageSender.send(what, this.serviceMessenger, payload, this.replyMessenger);
    }

    /**
     * Asks for the VPN permission when the app does not hold it yet, then starts the tunnel with
     * onVpnStart. Without a bound service the attempt ends at once with ServiceNotBound.
     */
    public void connect(Activity activity, ServerEndpoint server, int protocolType) {
        if (this.serviceMessenger == null) {
            StatusMessage msg = new StatusMessage(VpnState.Disconnected);
            msg.setError(ErrorCode.ServiceNotBound);
            this.onDispatch(33, msg);
            return;
        }

        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            this.pendingServer = server;
            this.pendingProtocol = protocolType;
            activity.startActivityForResult(intent, VPN_PERMISSION_REQUEST);
        } else {
            this.onVpnStart(activity, server, protocolType);
        }
    }

    /**
     * Takes the answer to the VPN permission request and returns true for it; a refusal goes back
     * to Disconnected. Other request codes return false.
     */
    public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != VPN_PERMISSION_REQUEST) {
            return false;
        }

        ServerEndpoint server = this.pendingServer;
        this.pendingServer = null;
        if (resultCode == Activity.RESULT_OK && server != null) {
            this.onVpnStart(activity, server, this.pendingProtocol);
        } else {
            this.onDispatch(33, new StatusMessage(VpnState.Disconnected));
        }

        return true;
    }

    /**
     * Asks the service to disconnect and reports Disconnected at once, so the state also leaves
     * Connecting while the service never started.
     */
    public void disconnect() {
        StatusMessage msg = new StatusMessage(VpnState.Disconnected);
        this.sendIfBound(33, msg);
        this.onDispatch(33, msg);
    }

    /**
     * The VPN permission is held: send the service the request that starts the tunnel.
     */
    protected abstract void onVpnStart(Activity activity, ServerEndpoint server, int protocolType);

    /**
     * A status message sets the state; the listener hears of it, then of the error it carries.
     */
    protected void onDispatch(int what, PayloadMessage payload) {
        ErrorCode error = null;
        if (payload instanceof StatusMessage) {
            StatusMessage status = (StatusMessage)payload;
            this.state = status.getState();
            error = status.getError();
        }

        if (this.listener != null) {
            this.listener.onDispatch(what, payload);
        }

        if (error != null && error != ErrorCode.None) {
            this.notifyError(error);
        }
    }

    protected void notifyError(ErrorCode error) {
        if (this.listener != null) {
            this.listener.notifyError(error);
        }
    }

    protected void logException(Exception e) {
        Logger.error("protoconfid", String.valueOf(e));
    }
}
