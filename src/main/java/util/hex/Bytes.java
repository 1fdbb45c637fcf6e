/*
 * Static helpers over raw byte arrays: hex encoding and decoding, whole-array rotation, and XOR
 * against a repeating mask. Array results are always new arrays, and the inputs are left
 * unchanged.
 */
package util.hex;

import java.util.Arrays;
import java.util.Objects;

public final class Bytes {

    public static String toHex(byte[] bytes) {
        Objects.requireNonNull(bytes);
        StringBuilder result = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, so {0x0A, -1} becomes "0aff".
        for (byte b : bytes) result.append(String.format("%02x", b));
        return result.toString();
    }

    /**
     * Moves the first n bytes to the end, so {1,2,3,4} with n = 1 gives {2,3,4,1}. n must lie
     * between 0 and the length; other values make the copies throw.
     */
    public static byte[] rotateLeft(byte[] bytes, int n) {
        Objects.requireNonNull(bytes);
        byte[] result = new byte[bytes.length];

        byte[] firstPart = Arrays.copyOfRange(bytes, 0, n);
        System.arraycopy(bytes, n, result, 0, bytes.length - n);
        System.arraycopy(firstPart, 0, result, bytes.length - n, firstPart.length);

        return result;
    }

    /**
     * Mirror of rotateLeft: {1,2,3,4} with n = 1 gives {4,1,2,3}.
     */
    public static byte[] rotateRight(byte[] bytes, int n) {
        Objects.requireNonNull(bytes);
        byte[] result = new byte[bytes.length];

        byte[] lastPart = Arrays.copyOfRange(bytes, bytes.length - n, bytes.length);
        System.arraycopy(bytes, 0, result, n, bytes.length - n);
        System.arraycopy(lastPart, 0, result, 0, lastPart.length);

        return result;
    }

    public static byte[] fromHex(String str) {
        if (!isHex(str))
            throw new IllegalStateException("String " + str + " is not hexadecimal.");

        int len = str.length();
        byte[] data = new byte[len / 2];
        // Each pair of digits becomes one byte, with the first digit shifted into the upper four
        // bits, so "0aff" gives {0x0A, (byte) 0xFF}.
        for (int i = 0; i < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        return data;
    }

    public static boolean isHex(String str) {
        if (str == null) return false;
        if (!str.matches("[0-9A-Fa-f]+")) return false;
        return str.length() % 2 == 0;
    }

    public static byte[] xor(byte[] payload, byte[] mask) {
        Objects.requireNonNull(payload, "payload is null");
        Objects.requireNonNull(mask, "mask is null");

        byte[] dest = new byte[payload.length];
        // The mask repeats cyclically; with a 2-byte mask, payload index 2 uses mask[0].
        for (int i = 0; i < dest.length; i++)
            dest[i] = (byte) (payload[i] ^ mask[i % mask.length]);

        return dest;
    }
}
