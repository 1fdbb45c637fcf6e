/*
 * Checks that CrcAesCipher frames a message as AES/CBC over the message followed by its CRC32. It
 * does this by decrypting the cipher's output with a separately built cipher, and by handing the
 * cipher a frame whose checksum is wrong. The key, both random blocks and the auth IV are fixed
 * ascending byte runs, so every run repeats exactly.
 */
package app.ble.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CrcAesCipherTest {

    private static final byte[] KEY = bytes(16, 1);
    private static final byte[] REMOTE = bytes(16, 40);
    private static final byte[] LOCAL = bytes(16, 80);
    private static final byte[] AUTH_IV = bytes(16, 120);

    /**
     * Fills length bytes counting up from first, wrapping through the byte cast.
     */
    private static byte[] bytes(int length, int first) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (first + i);
        }
        return out;
    }

    /**
     * The reader's side of a frame: AES/CBC/PKCS5 with the session key and the IV built from
     * rndB[10..15], rndA[5..10], the first 5 bytes of the auth IV and a zero byte.
     */
    private static Cipher peer(int mode) throws Exception {
        // Five bytes from REMOTE at offset 10, five from LOCAL at offset 5, five from AUTH_IV at
        // offset 0 and one zero byte fill exactly the 16-byte block an AES IV must be.
        byte[] iv = ByteBuffer.allocate(16).put(REMOTE, 10, 5).put(LOCAL, 5, 5).put(AUTH_IV, 0, 5).put((byte) 0).array();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The cast keeps the low 32 bits of the unsigned CRC, so it matches the int read back from
        // the frame.
        return (int) crc.getValue();
    }

    @Test
    public void framesCarryTheMessageAndItsLittleEndianCrc32() throws Exception {
        CrcAesCipher cipher = new CrcAesCipher(KEY, REMOTE, LOCAL, AUTH_IV);
        byte[] message = {6, 2, 0, 1};

        byte[] frame = cipher.encrypt(message);
        byte[] plain = peer(Cipher.DECRYPT_MODE).doFinal(frame);
        assertArrayEquals(message, Arrays.copyOf(plain, message.length));
        // The four bytes after the message are its CRC in little-endian order, so a 4-byte message
        // decrypts to 8 plain bytes once padding is stripped.
        assertEquals(crc(message), ByteBuffer.wrap(plain, message.length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(plain.length, message.length + cipher.getChecksumLength());

        // The round trip through decrypt checks and removes the CRC and returns only the message.
        assertArrayEquals(message, cipher.decrypt(frame));
    }

    @Test(expected = ChecksumException.class)
    public void rejectsAFrameWhoseCrcDoesNotMatch() throws Exception {
        byte[] message = {0, 15, 0};
        byte[] plain = ByteBuffer.allocate(message.length + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put(message).putInt(crc(message) + 1).array();
        // The peer encrypts here so the frame is built the way the reader's side builds one;
        // decrypt must throw ChecksumException.
        new CrcAesCipher(KEY, REMOTE, LOCAL, AUTH_IV).decrypt(peer(Cipher.ENCRYPT_MODE).doFinal(plain));
    }
}
