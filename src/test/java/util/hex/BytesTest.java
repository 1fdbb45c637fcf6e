/*
 * Checks Bytes: hex text out and back, which strings count as hex, and rotating and XOR-masking
 * byte arrays.
 */
package util.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BytesTest {

    @Test
    public void hexRoundTripsAndRejectsOddOrForeignText() {
        byte[] bytes = {0x00, (byte) 0xAB, 0x7F, (byte) 0xFF};
        // Output is lower-case, while fromHex below accepts either case.
        assertEquals("00ab7fff", Bytes.toHex(bytes));
        assertArrayEquals(bytes, Bytes.fromHex("00AB7fff"));
        // Hex needs an even, non-zero number of hex digits: abc is odd, zz has no hex digit, and
        // the empty string is refused.
        assertFalse(Bytes.isHex("abc"));
        assertFalse(Bytes.isHex("zz"));
        assertFalse(Bytes.isHex(""));
        assertThrows(IllegalStateException.class, () -> Bytes.fromHex("0g"));
        assertTrue(Bytes.isHex("0A"));
    }

    @Test
    public void rotatesAndMasks() {
        // The rotations don't change bytes in place, as the later checks on it show. XOR with the
        // one-byte mask 1 reused for every byte gives 1^1=0, 2^1=3, 3^1=2, 4^1=5.
        byte[] bytes = {1, 2, 3, 4};
        assertArrayEquals(new byte[] {2, 3, 4, 1}, Bytes.rotateLeft(bytes, 1));
        assertArrayEquals(new byte[] {4, 1, 2, 3}, Bytes.rotateRight(bytes, 1));
        assertArrayEquals(bytes, Bytes.rotateRight(Bytes.rotateLeft(bytes, 3), 3));
        // The mask repeats over a longer payload.
        assertArrayEquals(new byte[] {0, 3, 2, 5}, Bytes.xor(bytes, new byte[] {1}));
    }
}
