/*
 * Android VPN service driven by a bound client over a Messenger. Message 32 asks for the current
 * state, and message 33 requests a new one, which starts or stops a TunnelConnection. setState and
 * setError report connection progress: they record the state and last error and push a status
 * message to the client messenger. establishTunnel builds the TUN interface once the session
 * receives its tunnel settings. Subclasses supply the credentials and may observe log text.
 */
package net.welrania.protoconfid.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.json.JSONObject;

public abstract class ProtoVpnService extends VpnService implements StateProvider {
    private static final String TAG = "net.welrania.protoconfid.sdk.bcm";
    /**
     * Starts as Disconnected. A requested state equal to the current one is ignored by the message
     * handler.
     */
    private VpnState state = VpnState.Disconnected;
    private ErrorCode lastError;
    private ParcelFileDescriptor tunDescriptor;
    private TunnelConnection session;
    private ServiceMessageHandler stateHandler;
    private Messenger messenger;

    public VpnState getState() {
        return this.state;
    }

    @SuppressLint("HandlerLeak")
    public void onCreate() {
        super.onCreate();
        // Registers this service with the shared protector that TunnelConnection passes to its
        // sessions, so connect depends on onCreate having run.
        VpnSocketProtector.getInstance().setService(this);
        this.stateHandler = new ServiceMessageHandler(this) {
            protected void onMessage(int msgType, Message msg, PayloadMessage payload) {
                switch(msgType) {
                    // Replies to the sender with the current state and changes nothing.
                    case 32:
                        MessageSender.sendReply(msgType, msg, new StatusMessage(ProtoVpnService.this.getState()));
                        break;
                    case 33:
                        // A missing payload ends handling without any change.
                        StatusMessage message = (StatusMessage)payload;
                        if (message == null) {
                            break;
                        }

                        VpnState newState = message.getState();
                        if (ProtoVpnService.this.getState() == newState) {
                            Log.e("protoconfid", "Ignoring duplicate state " + newState);
                            break;
                        }

                        // The state is stored and broadcast before connect or disconnect runs, so
                        // the client sees Connecting or Disconnected first.
                        ProtoVpnService.this.setState(newState);
                        switch(newState) {
                            case Connecting:
                                // The same payload is cast to JsonMessage, so a Connecting request
                                // must carry one.
                                ProtoVpnService.this.connect((JsonMessage)payload);
                                return;
                            case Disconnected:
                                // disconnect sets Disconnected again, so the client receives a
                                // second Disconnected status. A Connected request only changes the
                                // stored state.
                                ProtoVpnService.this.disconnect();
                        }
                }

            }
        };
        this.messenger = this.stateHandler.createMessenger();
    }

    public IBinder onBind(Intent intent) {
        // Returns the binder of the messenger created in onCreate. Clients bind to it to send
        // messages 32 and 33.
        IBinder binder = this.messenger.getBinder();
        Log.e("protoconfid", "onBind: " + binder);
        return binder;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it.
        return START_STICKY;
    }

    public void onDestroy() {
        if (this.session != null) {
            this.session.stop();
        }
        this.stateHandler = null;
        this.messenger = null;
        this.session = null;
    }

    /**
     * Checks the endpoint, then the protocol (1 or 2), then the settings, and reports the first
     * problem through setError, which also moves the state to Disconnected. A valid request stops
     * any existing session before creating the new one.
     */
    public void connect(JsonMessage payload) {
        ServerEndpoint serverEndpoint = payload.getEndpoint();
        int protocol = payload.getProtocolType();
        JSONObject settings = payload.getJson();
        if (serverEndpoint == null) {
            this.setError(ErrorCode.InvalidAddress);
        } else if (protocol != 1 && protocol != 2) {
            this.setError(ErrorCode.InvalidProtocolType);
        } else if (settings == null) {
            this.setError(ErrorCode.InvalidHandshakePayload);
        } else {
            if (this.session != null) {
                this.session.stop();
                this.session = null;
            }

            // TAG becomes the connection's name, and the session name is derived from it.
            // Credentials and log text are routed back to this service's members.
            this.session = new TunnelConnection(this, serverEndpoint, protocol, settings, TAG) {
                protected String getUsername() {
                    return ProtoVpnService.this.getUsername();
                }

                protected String getPassword() {
                    return ProtoVpnService.this.getPassword();
                }

                protected void onLog(String text) {
                    super.onLog(text);
                    ProtoVpnService.this.onLog(text);
                }
            };
            // start() sets Connecting again through setState, which has no duplicate check, so the
            // client is notified a second time.
            this.session.start();
        }

    }

    public void disconnect() {
        if (this.session != null) {
            this.session.stop();
            this.session = null;
        }

        this.setState(VpnState.Disconnected);
    }

    public ParcelFileDescriptor establishTunnel(TunnelConfig vpnSettings) {
        Builder builder = new Builder();
        builder.addAddress(vpnSettings.getAddress(), vpnSettings.getPrefixLength());
        // A prefix length of 0 makes the route match every destination of that address family.
        builder.addRoute(vpnSettings.getRoute(), 0);
        builder.addDnsServer(vpnSettings.getDnsServer());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setBlocking exists only from API 21. It makes reads on the interface descriptor wait
            // for data.
            builder.setBlocking(true);
        }

        try {
            // Closes the previous interface before establishing the new one. A failed close is
            // only printed.
            if (this.tunDescriptor != null) {
                this.tunDescriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // establish returns null when the app is not prepared for VPN use, and TunnelConnection
        // then reports TunCreateFailed.
        this.tunDescriptor = builder.setSession(vpnSettings.getSessionName()).establish();
        return this.tunDescriptor;
    }

    public void setState(VpnState newState) {
        VpnState currentState = this.state;
        this.state = newState;
        // Entering Connecting clears the last error. setError(None) does not change the state, so
        // this does not recurse.
        if (newState == VpnState.Connecting) {
            this.setError(ErrorCode.None);
        }

        if (this.stateHandler != null) {
            Messenger clientMessenger = this.stateHandler.getClientMessenger();
            if (clientMessenger != null) {
                StatusMessage msg = new StatusMessage(newState);
                // The last error is attached only when leaving a state other than Disconnected.
                // For example, Connected followed by setError(UserAuthenticationFailed) sends
                // Disconnected carrying that code.
                if (currentState != VpnState.Disconnected) {
                    msg.setError(this.lastError);
                }

                // Nothing is sent until the handler knows a client messenger.
                MessageSender.sendTo(33, clientMessenger, msg);
            }
        }

    }

    public void setError(ErrorCode errorCode) {
        this.lastError = errorCode;
        // Any error other than None forces Disconnected. None is only recorded.
        if (errorCode != ErrorCode.None) {
            this.setState(VpnState.Disconnected);
        }

    }

    protected abstract String getUsername();

    protected abstract String getPassword();

    protected void onLog(String text) {
    }
}
