/*
 * Classification that SecureConnection.dispatchPacket assigns to each decrypted packet.
 */
package net.welrania.protoconfid.sdk;

public enum PacketKind {

    Unknown,
    ControlPacket,
    TunPacket
}
