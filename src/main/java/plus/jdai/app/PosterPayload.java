/*
 * Bounds-checks decoded PNG bytes for PosterBridge, reading IHDR fields as big-endian values
 * through readUint32.
 */
package plus.jdai.app;

final class PosterPayload {
    static final int MAX_BYTES = 6291456;
    static final int MAX_DATA_URL = 8388630;
    static final String PREFIX = "data:image/png;base64,";

    // Accepts a PNG signature followed by a 13-byte IHDR chunk with bounded dimensions.
    static boolean validHeader(byte[] bytes) {
        final byte[] signature = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
        if (bytes == null || bytes.length < 45 || bytes.length > MAX_BYTES) return false;
        for (int i = 0; i < signature.length; i++) {
            if (bytes[i] != signature[i]) return false;
        }
        if (readUint32(bytes, 8) != 13 || readUint32(bytes, 12) != 0x49484452) return false;
        long width = readUint32(bytes, 16);
        long height = readUint32(bytes, 20);
        // Either side may reach 4096, but the area must stay within 8,000,000: 4000 by 2000
        // passes, while 4096 by 4096 fails.
        return width > 0 && height > 0 && width <= 4096 && height <= 4096 && width * height <= 8_000_000L;
    }

    private static long readUint32(byte[] bytes, int offset) {
        // Masking stops sign extension, so byte 0x89 adds 137 and not -119.
        return ((long) (bytes[offset] & 0xff) << 24)
                | ((long) (bytes[offset + 1] & 0xff) << 16)
                | ((long) (bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }
}
