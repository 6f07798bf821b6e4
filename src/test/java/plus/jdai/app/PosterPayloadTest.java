/*
 * Checks PosterPayload.validHeader on PNG headers built byte by byte, each invalid case breaking a
 * single rule.
 */
package plus.jdai.app;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PosterPayloadTest {
    /** A PNG signature, an IHDR chunk of the given size and an empty chunk: 45 bytes. */
    static byte[] header(int width, int height) {
        // Writes 24 bytes; the other 21 stay zero, covering IHDR's last 5 data bytes, its CRC and
        // a 12-byte empty chunk. The valid case passes with that zero CRC.
        return ByteBuffer.allocate(45).put(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10})
                .putInt(13).putInt(0x49484452).putInt(width).putInt(height).array();
    }

    static byte[] with(byte[] bytes, int index, int value) {
        bytes[index] = (byte) value;
        return bytes;
    }

    @Test
    public void headerNeedsPngSignatureIhdrAndBoundedSides() {
        assertTrue(PosterPayload.validHeader(header(4096, 1953)));
        assertFalse(PosterPayload.validHeader(null));
        assertFalse(PosterPayload.validHeader(Arrays.copyOf(header(1, 1), 44)));
        assertFalse(PosterPayload.validHeader(Arrays.copyOf(header(1, 1), PosterPayload.MAX_BYTES + 1)));
        // Index 7 is the last signature byte, 11 the low byte of the IHDR length, 15 the last
        // letter of the chunk type.
        assertFalse(PosterPayload.validHeader(with(header(1, 1), 7, 0)));
        assertFalse(PosterPayload.validHeader(with(header(1, 1), 11, 14)));
        assertFalse(PosterPayload.validHeader(with(header(1, 1), 15, 'T')));
        assertFalse(PosterPayload.validHeader(header(0, 1)));
        assertFalse(PosterPayload.validHeader(header(1, 0)));
        assertFalse(PosterPayload.validHeader(header(4097, 1)));
        assertFalse(PosterPayload.validHeader(header(1, 4097)));
        // 4096×1953 is 7,999,488 pixels and passes, while 4000×2001 is 8,004,000 and fails, so a
        // pixel-count limit lies between them even when both sides fit.
        assertFalse(PosterPayload.validHeader(header(4000, 2001)));
    }
}
