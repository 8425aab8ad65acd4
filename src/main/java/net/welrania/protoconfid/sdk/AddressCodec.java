package net.welrania.protoconfid.sdk;

public class AddressCodec {
    /**
     * Static and non-final, shared by every instance and HexAddressCodec; decodeAddress takes its
     * key as a parameter instead.
     */
    protected static byte xorKey = 19;

    public byte getXorKey() {
        return xorKey;
    }

    public String decodeAddress(String packedAddress, byte key) {
        int value = this.parseAddress(packedAddress, key);
        String addressString = this.formatAddress(value);
        return addressString;
    }

    // The last three octets are XOR-encoded with the key; the first is stored as is.
    public int parseAddress(String packedAddress, byte key) {
        // Returns -1 for null or anything other than four dot-separated parts; -1 is also the
        // packed form of 255.255.255.255.
        if (packedAddress == null) {
            return -1;
        } else {
            int[] parts = this.splitOctets(packedAddress);
            if (parts != null && parts.length >= 4) {
                byte o1 = (byte)(parts[0] & 255);
                byte o2 = (byte)(parts[1] & 255 ^ key & 255);
                byte o3 = (byte)(parts[2] & 255 ^ key & 255);
                byte o4 = (byte)(parts[3] & 255 ^ key & 255);
                int value = this.packAddress(o1, o2, o3, o4);
                return value;
            } else {
                return -1;
            }
        }
    }

    private String formatAddress(int value) {
        int mask1 = -16777216;
        int mask2 = 16711680;
        int mask3 = 0xff00;
        int mask4 = 255;
        int o1 = (value & mask1) >> 24 & 255;
        int o2 = (value & mask2) >> 16 & 255;
        int o3 = (value & mask3) >> 8 & 255;
        int o4 = value & mask4 & 255;
        String result = String.format("%d.%d.%d.%d", o1, o2, o3, o4);
        return result;
    }

    protected int[] splitOctets(String addressString) {
        String[] parts = addressString.split("\\.");
        if (parts.length != 4) {
            return null;
        } else {
            // Non-numeric parts throw NumberFormatException; values above 255 keep only their low
            // 8 bits once packed.
            int[] result = new int[]{Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), Integer.valueOf(parts[2]), Integer.valueOf(parts[3])};
            return result;
        }
    }

    /**
     * Big-endian: (10, 0, 0, 1) packs to 0x0A000001, i.e. 167772161.
     */
    protected int packAddress(int o1, int o2, int o3, int o4) {
        return (o1 & 255) << 24 | (o2 & 255) << 16 | (o3 & 255) << 8 | o4 & 255;
    }
}
