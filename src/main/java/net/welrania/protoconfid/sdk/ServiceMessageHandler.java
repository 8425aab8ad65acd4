package net.welrania.protoconfid.sdk;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The service side of the Messenger exchange: hands each message to onMessage on the main thread
 * and keeps the replyTo of the last one as the client that state reports go to.
 */
public abstract class ServiceMessageHandler extends Handler {
    private final Service service;
    private volatile Messenger clientMessenger;

    public ServiceMessageHandler(Service service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    public Service getService() {
        return this.service;
    }

    /**
     * The messenger onBind returns; its binder belongs to this handler.
     */
    public Messenger createMessenger() {
        return new Messenger(this);
    }

    /**
     * The replyTo of the last message that had one; null until a client has sent one.
     */
    public Messenger getClientMessenger() {
        return this.clientMessenger;
    }

    public void handleMessage(Message msg) {
        if (msg.replyTo != null) {
            this.clientMessenger = msg.replyTo;
        }

        this.onMessage(msg.what, msg, msg.obj instanceof PayloadMessage ? (PayloadMessage)msg.obj : null);
    }

    protected abstract void onMessage(int what, Message msg, PayloadMessage payload);
}
