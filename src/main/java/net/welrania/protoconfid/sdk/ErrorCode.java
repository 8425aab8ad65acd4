package net.welrania.protoconfid.sdk;

/**
 * Why a connection, request or VPN session failed; None when it did not.
 */
public enum ErrorCode {
    None,
    ConnectionFailed,
    SocketException,
    FatalException,
    SignatureInvalid,
    InvalidToken,
    InvalidChecksum,
    ValidationFailed,
    HandshakeFailed,
    MalformedControlPacket,
    UserAuthenticationFailed,
    TunCreateFailed,
    InvalidAddress,
    InvalidProtocolType,
    InvalidHandshakePayload,
    NoServerSet,
    GetServerFailed,
    MissingAuthKeyPair,
    ServiceNotBound
}
