/*
 * Decodes a hex string into a domain, an optional IPv4 address and a port, reusing the inherited
 * XOR key and big-endian packing. hexToBytes turns the text into bytes, and decode then reads a
 * fixed nine-byte header followed by the domain.
 */
package net.welrania.protoconfid.sdk;

public class HexAddressCodec extends AddressCodec {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // Layout: flag byte, 4 IP bytes, 4 port bytes, then the XOR-encoded domain.
    public DecodedEndpoint decode(String addressPacked) {
        // Needs at least nine decoded bytes, or the domain array size is negative and the
        // allocation throws. A first byte of 1 leaves ip null.
        String ip = null;
        if (addressPacked == null) {
            return null;
        } else {
            byte[] bytes = this.hexToBytes(addressPacked);
            byte[] domainBytes = new byte[bytes.length - 4 - 1 - 4];
            boolean ipOmitted = bytes[0] == 1;
            int j = 0;
            if (!ipOmitted) {
                // As in AddressCodec, the first IP octet is stored plain and only the next three
                // are XORed.
                ip = String.format("%d.%d.%d.%d", bytes[1] & 255, (bytes[2] ^ xorKey) & 255, (bytes[3] ^ xorKey) & 255, (bytes[4] ^ xorKey) & 255);
            }

            // Bytes 5 to 8 are read big-endian and are not XORed. For example, 00 00 01 bb gives
            // port 443.
            int port = this.packAddress(bytes[5], bytes[6], bytes[7], bytes[8]);

            for(int i = 9; i < bytes.length; i++, j++) {
                domainBytes[j] = (byte)(bytes[i] ^ xorKey);
            }

            // Decodes with the platform default charset.
            String domain = new String(domainBytes);
            return new DecodedEndpoint(domain, ip, port);
        }
    }

    private byte[] hexToBytes(String hex) {
        // Expects an even length, because an odd one makes charAt(i + 1) throw. Example: "1f"
        // gives (1 << 4) + 15 = 31.
        int len = hex.length();
        byte[] data = new byte[len / 2];

        for(int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * This is an inner class, not a static one, so an instance is created through a
     * HexAddressCodec.
     */
    public class DecodedEndpoint {
        private String domain;
        private String ip;
        private int port;

        public DecodedEndpoint(String domain, String ip, int port) {
            this.domain = domain;
            this.ip = ip;
            this.port = port;
        }

        public String getDomain() {
            return this.domain;
        }

        public String getIp() {
            return this.ip;
        }

        public int getPort() {
            return this.port;
        }

        public String toString() {
            return "Decoded domain: " + this.domain + ", IP: " + this.ip + ", Port: " + this.port;
        }
    }
}
