/*
 * Stages an AuthClient probe records, from connection to its final outcome.
 */
package net.welrania.protoconfid.sdk;

public enum ResultState {
    Start,
    Connected,
    TLSHandshakeCompleted,
    FirstPacketReceived,
    Success,
    VPNError,
    InvalidPongSignature
}
