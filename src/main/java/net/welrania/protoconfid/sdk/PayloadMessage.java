package net.welrania.protoconfid.sdk;

/**
 * What travels in Message.obj between the app and its VPN services (one process, so the object
 * itself is passed).
 */
public abstract class PayloadMessage {
}
