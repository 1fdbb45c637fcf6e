/*
 * Stand-in reader (a device, not rebuilt): the reader's side of the key handshake and of the
 * session frames, written from the app's auth components. Used by the tests and the Robolectric
 * start; see StandInReader.
 */
package stubs.reader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader's key K and the session it agrees on. The handshake is E_K (AES/CBC, zero IV, no
 * padding) over 16-byte random values: the reader sends E_K(rndB), the app answers
 * E_K(rndA ‖ rotl1(rndB)), the reader proves K with E_K(X ‖ rotl1(rndA)). The session key is
 * E_K(rndA[0..4] ‖ rndB[12..16] ‖ rndA[4..8] ‖ rndB[8..12]), its IV rndB[10..15] ‖ rndA[5..10] ‖
 * X[0..5] ‖ 00, and a frame is AES/CBC/PKCS5 over payload ‖ CRC32(payload) LE.
 */
final class ReaderCrypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;
    private byte[] rndB;
    private SecretKeySpec sessionKey;
    private IvParameterSpec sessionIv;

    ReaderCrypto(byte[] key) {
        this.key = key.clone();
    }

    /**
     * First handshake step: a fresh rndB, encrypted with K.
     */
    byte[] challenge() {
        rndB = random();
        return withKey(Cipher.ENCRYPT_MODE, rndB);
    }

    /**
     * Second step: checks the app's proof of K and returns the reader's, or null for a wrong key.
     * On success the session replaces any earlier one.
     */
    byte[] answer(byte[] proof) {
        if (rndB == null || proof.length != 32) {
            return null;
        }
        byte[] plain = withKey(Cipher.DECRYPT_MODE, proof);
        byte[] rndA = Arrays.copyOfRange(plain, 0, 16);
        if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rotateLeft(rndB))) {
            rndB = null;
            return null;
        }
        byte[] x = random();
        byte[] keyPlain = ByteBuffer.allocate(16).put(rndA, 0, 4).put(rndB, 12, 4).put(rndA, 4, 4).put(rndB, 8, 4)
                .array();
        sessionKey = new SecretKeySpec(withKey(Cipher.ENCRYPT_MODE, keyPlain), "AES");
        sessionIv = new IvParameterSpec(ByteBuffer.allocate(16).put(rndB, 10, 5).put(rndA, 5, 5).put(x, 0, 5)
                .put((byte) 0).array());
        byte[] reply = ByteBuffer.allocate(32).put(x).put(rotateLeft(rndA)).array();
        rndB = null;
        return withKey(Cipher.ENCRYPT_MODE, reply);
    }

    boolean hasSession() {
        return sessionKey != null;
    }

    /**
     * Encrypts payload ‖ CRC32 with the session.
     */
    byte[] seal(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload);
        byte[] plain = ByteBuffer.allocate(payload.length + 4).order(ByteOrder.LITTLE_ENDIAN).put(payload)
                .putInt((int) crc.getValue()).array();
        return session(Cipher.ENCRYPT_MODE, plain);
    }

    /**
     * Decrypts a session frame and checks its CRC32; null when there is no session or the frame
     * fails.
     */
    byte[] open(byte[] frame) {
        if (!hasSession()) {
            return null;
        }
        byte[] plain = session(Cipher.DECRYPT_MODE, frame);
        if (plain == null || plain.length < 4) {
            return null;
        }
        byte[] payload = Arrays.copyOf(plain, plain.length - 4);
        CRC32 crc = new CRC32();
        crc.update(payload);
        int sent = ByteBuffer.wrap(plain, payload.length, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return sent == (int) crc.getValue() ? payload : null;
    }

    private byte[] session(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, sessionKey, sessionIv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private byte[] withKey(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] rotateLeft(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        System.arraycopy(bytes, 1, out, 0, bytes.length - 1);
        out[bytes.length - 1] = bytes[0];
        return out;
    }

    static byte[] random() {
        byte[] out = new byte[16];
        RANDOM.nextBytes(out);
        return out;
    }
}
