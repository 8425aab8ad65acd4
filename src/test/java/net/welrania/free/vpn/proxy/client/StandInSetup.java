package net.welrania.free.vpn.proxy.client;

import net.welrania.protoconfid.sdk.HexAddressCodec;

import standin.StandIns;

/**
 * Starts the stand-in servers and points the app at them the way its own settings allow: every
 * entry of the live endpoint list becomes the loopback control server, in the codec's format.
 */
public final class StandInSetup {
    private StandInSetup() {
    }

    public static StandIns start() throws Exception {
        StandIns standIns = StandIns.start();
        String[] entries = AppConstants.getEndpoints();
        for (int i = 0; i < entries.length; i++) {
            entries[i] = loopbackEntry(standIns.control.getPort());
        }
        AppConstants.setSession(null);
        return standIns;
    }

    /** Flag 0 (the IP is given), 127 and the XOR-ed other octets, the port, the XOR-ed domain. */
    static String loopbackEntry(int port) {
        byte key = new HexAddressCodec().getXorKey();
        byte[] domain = "localhost".getBytes();
        byte[] bytes = new byte[9 + domain.length];
        bytes[1] = 127;
        bytes[2] = key;
        bytes[3] = key;
        bytes[4] = (byte) (1 ^ key);
        for (int i = 0; i < 4; i++) {
            bytes[5 + i] = (byte) (port >> (24 - 8 * i));
        }
        for (int i = 0; i < domain.length; i++) {
            bytes[9 + i] = (byte) (domain[i] ^ key);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
