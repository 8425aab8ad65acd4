/*
 * Turns dotted four-octet strings into one packed int and back, undoing an XOR on the last three
 * octets with a key the caller supplies. decodeAddress chains parseAddress (split, XOR, pack) into
 * formatAddress. The static xorKey is shared by this class and its subclasses.
 */
package net.welrania.protoconfid.sdk;

public class AddressCodec {
    protected static byte xorKey = 19;

    public byte getXorKey() {
        return xorKey;
    }

    public String decodeAddress(String packedAddress, byte key) {
        return this.formatAddress(this.parseAddress(packedAddress, key));
    }

    // The last three octets are XOR-encoded with the key; the first is stored as is.
    public int parseAddress(String packedAddress, byte key) {
        // Returns -1 for null input or a string that does not split into four parts. Each part is
        // masked to its low 8 bits before the XOR, so "300" counts as 44.
        if (packedAddress == null) {
            return -1;
        } else {
            int[] parts = this.splitOctets(packedAddress);
            if (parts != null && parts.length >= 4) {
                byte o1 = (byte)(parts[0] & 255);
                byte o2 = (byte)(parts[1] & 255 ^ key & 255);
                byte o3 = (byte)(parts[2] & 255 ^ key & 255);
                byte o4 = (byte)(parts[3] & 255 ^ key & 255);
                return this.packAddress(o1, o2, o3, o4);
            } else {
                return -1;
            }
        }
    }

    private String formatAddress(int value) {
        // The shift copies the sign bit when the top octet is 128 or more, so the trailing & 255
        // is needed to keep only that octet.
        int o1 = (value & 0xff000000) >> 24 & 255;
        int o2 = (value & 0xff0000) >> 16 & 255;
        int o3 = (value & 0xff00) >> 8 & 255;
        int o4 = value & 255;
        return String.format("%d.%d.%d.%d", o1, o2, o3, o4);
    }

    protected int[] splitOctets(String addressString) {
        String[] parts = addressString.split("\\.");
        if (parts.length != 4) {
            return null;
        } else {
            // A non-numeric part makes Integer.valueOf throw NumberFormatException, and nothing
            // here catches it.
            return new int[]{Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]), Integer.valueOf(parts[3])};
        }
    }

    protected int packAddress(int o1, int o2, int o3, int o4) {
        // Big-endian, so o1 becomes the high byte. For example, 10, 17, 27, 45 packs to
        // 0x0A111B2D.
        return (o1 & 255) << 24 | (o2 & 255) << 16 | (o3 & 255) << 8 | o4 & 255;
    }
}
