/*
 * Defines the cipher that a finished authentication hands back for protecting later frames.
 * encrypt adds a checksum before encrypting, and decrypt reverses this and checks the checksum.
 * The three getters let callers size frames around the cipher, and every method may throw
 * DeviceErrorSource.
 */
package app.ble.auth;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import errors.DeviceErrorSource;

public interface AuthCipher {

    /**
     * Block size of the underlying cipher in bytes; CrcAesCipher reports the AES block size, 16.
     */
    int getBlockSize() throws DeviceErrorSource;

    /**
     * Number of checksum bytes that encrypt adds to each message before encrypting it.
     */
    int getChecksumLength() throws DeviceErrorSource;

    int getFrameType() throws DeviceErrorSource;

    /**
     * Encrypt frame data, and adds checksum
     * @param data Plain text message
     * @return encrypted data
     * @throws BadPaddingException there was an issue during encryption
     * @throws IllegalBlockSizeException there was an issue during encryption
     */
    byte[] encrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException, DeviceErrorSource;

    /**
     * Decrypt data read from remote element and verify its integrity
     * @param data Encrypted text message
     * @return decrypted data
     * @throws BadPaddingException there was an issue during decryption
     * @throws IllegalBlockSizeException there was an issue during decryption
     * @throws ChecksumException integrity check has failed
     */
    byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException, DeviceErrorSource,
            ChecksumException;
}
