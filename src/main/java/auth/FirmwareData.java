/*
 * Wraps a reader connection in an authenticated session that is reused once made. While
 * authenticate runs, the component field is set so the connection listener can pass notifications
 * to it, and it is cleared afterwards whether authentication succeeds or fails. close only
 * releases that listener.
 */
package auth;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import app.ble.auth.AuthCipher;
import app.ble.auth.AuthComponent;
import app.ble.auth.AuthVer1Component;
import app.ble.auth.AuthVer2Component;
import app.ble.auth.ChecksumException;
import app.ble.capabilities.CapabilitiesClient;
import ble.ConnectionListener;
import ble.GattConnection;
import errors.DeviceErrorSource;

/**
 * The authenticated session with a reader. It authenticates with auth v2 (interface 10) when the
 * reader reports it, else with auth v1 (interface 1), on the first call that needs the session,
 * and then encrypts and decrypts frames with the session cipher.
 */
public final class FirmwareData implements AutoCloseable {

    private final int appCode;
    private final byte[] key;
    private final CapabilitiesClient client;
    /**
     * Hands notifications to the running authentication; auth v1 waits for them on this path.
     */
    private final ConnectionListener listener;

    /**
     * Volatile because the listener reads it without the lock that authenticate holds.
     */
    private volatile AuthComponent component;
    /**
     * Null until authentication succeeds; it is read and written only under this object's lock.
     */
    private AuthCipher cipher;
    /**
     * Set just after the cipher, so errors raised by an existing session report the interface that
     * was used.
     */
    private int interfaceId;

    /**
     * @param appCode authentication type, 1 or 2
     * @param key     the reader's 16-byte AES key
     */
    public FirmwareData(int appCode, byte[] key, CapabilitiesClient client) {
        this.appCode = appCode;
        this.key = Objects.requireNonNull(key);
        this.client = Objects.requireNonNull(client);
        // Created once here and released in close.
        listener = new ConnectionListener(client.getConnection()) {
            @Override
            protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                // Read once into a local, so a component cleared during the call is never
                // dereferenced as null.
                AuthComponent running = component;
                if (running != null) {
                    running.onCharacteristicChanged(characteristic);
                }
            }
        };
    }

    /**
     * Runs the authentication and keeps the session cipher it gives.
     */
    public synchronized void authenticate() throws DeviceErrorSource {
        // Auth v2 is chosen only when interface 10 is reported; otherwise v1 with id 1 is tried,
        // even if interface 1 is not listed.
        AuthComponent auth = client.supports(10)
                ? new AuthVer2Component(getConnection(), 10)
                : new AuthVer1Component(getConnection(), 1);
        // Set before the exchange starts, so notifications that arrive during it reach the
        // component.
        component = auth;
        try {
            // If this throws, cipher keeps its previous value and the next call that needs the
            // session tries again.
            cipher = auth.authenticate(appCode, key);
            interfaceId = auth.getId();
        } finally {
            // Cleared in every case, so later notifications are dropped instead of going to a
            // finished exchange.
            component = null;
        }
    }

    public synchronized boolean isReady() {
        return cipher != null;
    }

    /**
     * Synchronized like authenticate, so two threads that need the session at the same time
     * authenticate only once.
     */
    private synchronized AuthCipher session() throws DeviceErrorSource {
        if (!isReady()) {
            authenticate();
        }
        return cipher;
    }

    public byte[] encrypt(byte[] data) throws DeviceErrorSource {
        try {
            return session().encrypt(data);
        } catch (BadPaddingException e) {
            // A padding failure maps to code 3 and a block size error to code 4, both with source
            // 2.
            throw new AuthException(e, 2, interfaceId, 3);
        } catch (IllegalBlockSizeException e) {
            throw new AuthException(e, 2, interfaceId, 4);
        }
    }

    public byte[] decrypt(byte[] data) throws DeviceErrorSource {
        try {
            return session().decrypt(data);
        } catch (BadPaddingException e) {
            throw new AuthException(e, 2, interfaceId, 3);
        } catch (IllegalBlockSizeException e) {
            throw new AuthException(e, 2, interfaceId, 4);
        } catch (ChecksumException e) {
            // A CRC mismatch in the decrypted frame gives code 5; encrypt cannot raise it.
            throw new AuthException(e, 2, interfaceId, 5);
        }
    }

    public GattConnection getConnection() {
        return client.getConnection();
    }

    public int getBlockSize() throws DeviceErrorSource {
        // Authenticates first if needed, because the size comes from the session cipher.
        return session().getBlockSize();
    }

    /**
     * PKCS#5 padding adds at least one byte, so a frame whose plain text fills whole blocks grows
     * by a block. Counting that byte keeps a full upload chunk within one 512-byte write.
     */
    public int getHeaderSize() {
        return 1;
    }

    public int getTrailerSize() throws DeviceErrorSource {
        // Likewise authenticates first; the trailer length is the cipher's checksum length.
        return session().getChecksumLength();
    }

    @Override
    public void close() {
        // The cipher is kept; only the listener is released.
        listener.close();
    }
}
