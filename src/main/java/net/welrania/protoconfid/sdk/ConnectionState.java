package net.welrania.protoconfid.sdk;

/**
 * Outcome of a ConnectionCheck.
 */
public enum ConnectionState {
    Success,
    Failed
}
