package net.welrania.protoconfid.sdk;

import android.os.Message;
import android.os.Messenger;

/**
 * Sends a message code with its payload (as Message.obj) to a Messenger; a failed send is logged
 * and reported as false.
 */
public class MessageSender {

    /**
     * Answers a request to its replyTo, with the request's code.
     */
    public static boolean sendReply(int what, Message request, PayloadMessage payload) {
        return send(what, request.replyTo, payload, null);
    }

    public static boolean sendTo(int what, Messenger target, PayloadMessage payload) {
        return send(what, target, payload, null);
    }

    /**
     * replyTo tells the other side where its answers and reports go.
     */
    public static boolean send(int what, Messenger target, PayloadMessage payload, Messenger replyTo) {
        if (target == null) {
            return false;
        }

        Message msg = Message.obtain(null, what, payload);
        msg.replyTo = replyTo;
        try {
            target.send(msg);
            return true;
        } catch (Exception e) {
            Logger.error("protoconfid", "Failed to send message " + what + ": " + e);
            return false;
        }
    }
}
