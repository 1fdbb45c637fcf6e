/*
 * Protects session frames with AES-CBC and a CRC32 integrity check. The constructor fixes the
 * session key and builds a 16-byte IV from slices of both handshake random values and the
 * handshake's IV part. Every encrypt and decrypt re-initialises the single Cipher with that same
 * key and IV. encrypt appends the little-endian CRC32 of the message before padding and
 * encrypting; decrypt strips the padding, splits off the last four bytes and compares them with a
 * fresh CRC32. The CRC32 and Cipher objects are reused across calls.
 */
package app.ble.auth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CrcAesCipher implements AuthCipher {
    private final Cipher cipher;
    private final CRC32 crc;
    private final Key key;
    private final IvParameterSpec ivSpec;

    CrcAesCipher(final byte[] sharedSecret,
                 final byte[] remoteSeedKey,
                 final byte[] localSeedKey,
                 final byte[] authIv) {
        Objects.requireNonNull(sharedSecret);
        Objects.requireNonNull(remoteSeedKey);
        Objects.requireNonNull(localSeedKey);
        Objects.requireNonNull(authIv);

        crc = new CRC32();

        // IV layout is bytes 10–14 of the remote value, 5–9 of the local value, 0–4 of authIv,
        // then a zero byte: 5 + 5 + 5 + 1 = 16.
        byte[] ivBuffer = ByteBuffer.allocate(16).put(Arrays.copyOfRange(remoteSeedKey, 10, 15))
                .put(Arrays.copyOfRange(localSeedKey, 5, 10))
                .put(authIv, 0, 5)
                .put((byte) 0x00)
                .array();
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            key = new SecretKeySpec(sharedSecret, "AES");
            ivSpec = new IvParameterSpec(ivBuffer);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        crc.reset();
        crc.update(data);
        // With PKCS5 padding, a 10-byte message plus 4 CRC bytes encrypts to 16 bytes. A 12-byte
        // message gives 12 + 4 = 16 and grows to 32, because a full block of padding is added.
        byte[] toEncrypt = ByteBuffer.allocate(data.length + 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put(data)
                .putInt((int) crc.getValue())
                .array();

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            return cipher.doFinal(toEncrypt);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException, ChecksumException {
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            byte[] decrypted = cipher.doFinal(data);
            ByteBuffer decryptedBuffer = ByteBuffer.wrap(decrypted).order(ByteOrder.LITTLE_ENDIAN);

            byte[] message = new byte[decrypted.length - 4];
            decryptedBuffer.get(message);
            // The checksum is read little-endian to match encrypt. The CRC's long value is cast to
            // int, so both sides compare the low 32 bits.
            int checksum = decryptedBuffer.getInt();
            crc.reset();
            crc.update(message);
            if ((int) crc.getValue() != checksum) {
                throw new ChecksumException("CRC32 integrity check failed");
            }

            return message;
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getChecksumLength() {
        // Matches the four CRC32 bytes that encrypt appends.
        return 4;
    }

    @Override
    public int getFrameType() {
        return 0x01;
    }

    @Override
    public int getBlockSize() {
        return cipher.getBlockSize();
    }
}
