/*
 * FirmwareData.decrypt rethrows it as an AuthException with code 5.
 */
package app.ble.auth;

import java.security.GeneralSecurityException;

/**
 * A decrypted frame's CRC32 does not match its message.
 */
public class ChecksumException extends GeneralSecurityException {
    public ChecksumException(String message) {
        super(message);
    }
}
