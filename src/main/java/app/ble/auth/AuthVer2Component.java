/*
 * Runs a two-step challenge-response handshake with a device over one GATT characteristic and
 * turns the result into a CrcAesCipher. authenticate first discovers the service, checks the
 * characteristic and enables its notifications. Step one sends the authentication type and gets
 * back the device's encrypted random value. Step two returns a fresh local random value together
 * with the rotated remote one, both encrypted under the app key. The device's reply must echo the
 * local value, and the two values then feed the session key and IV; the steps share the cipher,
 * key and random values through fields, so they must run in this order.
 */
package app.ble.auth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import auth.AuthException;
import ble.GattConnection;
import ble.command.WriteCharacteristicAwaitNotificationCommand;
import errors.CharacteristicPropertyException;
import errors.NotFoundException;
import errors.StatusException;
import gatt.GattUtils;
import logging.Logger;
import lombok.SneakyThrows;
import protocol.FwUpdateService;
import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;
import util.hex.Bytes;

public final class AuthVer2Component extends AuthComponent {
    /**
     * Service and command characteristic are found by UUID during discovery; the characteristic
     * UUID is derived from the service UUID with 0x0001.
     */
    private static final UUID serviceUuid = FwUpdateService.SERVICE.getUuid();
    private static final UUID characteristicUuid = GattUtils.deriveUuid(serviceUuid, (short) 0x0001);

    /**
     * SecureRandom supplies the 16-byte local random value that step two sends.
     */
    private final Random random = new SecureRandom();
    /**
     * One IV is used for every operation under the app key, so each single-block result depends
     * only on the key and the input.
     */
    private final IvParameterSpec ivSpec;
    /**
     * One AES/CBC/NoPadding instance is shared by all steps, and every use calls init first.
     * Inputs must be whole 16-byte blocks, or doFinal throws IllegalBlockSizeException.
     */
    private final Cipher cipher;

    /**
     * Set by authenticate before any cipher use.
     */
    private Key key;
    /**
     * Set by discoverAuthCharacteristic; the notification handlers compare against it by
     * reference.
     */
    private BluetoothGattCharacteristic responseCharacteristic;

    /**
     * localRnd is created in step two and checked against the device's echo in decryptResponse.
     * Both values also feed the session key and the CrcAesCipher IV.
     */
    private byte[] localRnd;
    /**
     * The decrypted step-one challenge; step two needs it before it can build its plain text.
     */
    private byte[] remoteRnd;

    public AuthVer2Component(final GattConnection gattConnection, final int interfaceCode) {
        super(gattConnection, interfaceCode);

        // The IV is one AES block of sixteen zero bytes.
        final byte[] randomBytes = new byte[16];
        Arrays.fill(randomBytes, (byte) 0x00);
        ivSpec = new IvParameterSpec(randomBytes);

        try {
            // No padding is needed because every message here is an exact number of AES blocks: 16
            // bytes in step one and 32 in step two.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Missing AES support cannot be recovered from here, so it surfaces unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the step-one request on the command characteristic and returns the future of the
     * enqueued command.
     */
    private Future<CharacteristicResult> startStepOne(final int appCode) {
        // The frame is 4 bytes: the interface id as a little-endian short, step number 1, then the
        // authentication type; id 0x0102 with type 2 gives 02 01 01 02.
        final byte[] btBuff = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getId())
                .put((byte) 1)
                .put((byte) appCode)
                .array();
        final WriteCharacteristicAwaitNotificationCommand.NotificationHandler notificationHandler = new WriteCharacteristicAwaitNotificationCommand.NotificationHandler() {
            @Override
            public int getMtu() {
                return getConnection().getMtu();
            }

            @Override
            public WriteCharacteristicAwaitNotificationCommand.NotificationAction classify(BluetoothGattCharacteristic characteristic) {
                Logger.debug(AuthVer2Component.class.getSimpleName(), "on notification callback");

                // Compared by reference, so only the instance found during discovery counts and
                // notifications from any other characteristic are skipped.
                if (characteristic != responseCharacteristic) {
                    Logger.debug(AuthVer2Component.class.getSimpleName(), "characteristic did not match");

                    return WriteCharacteristicAwaitNotificationCommand.NotificationAction.SKIP;
                }

                final ByteBuffer btBuff = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                // The first two bytes are the little-endian interface id. Masking with 0xffff
                // reads them unsigned, so an id of 0xFFFE compares as 65534, not -2.
                if ((0x0000ffff & btBuff.getShort()) != getId()) {
                    Logger.debug(AuthVer2Component.class.getSimpleName(), "interface code did not match");

                    return WriteCharacteristicAwaitNotificationCommand.NotificationAction.SKIP;
                }

                // Taken as is; authenticate then reads the status at byte 2 and the 16-byte
                // challenge at bytes 3 to 18.
                return WriteCharacteristicAwaitNotificationCommand.NotificationAction.GET;
            }
        };

        return getConnection().enqueue(new WriteCharacteristicAwaitNotificationCommand(responseCharacteristic, btBuff, notificationHandler));
    }

    /**
     * Builds the answer to the device's challenge. It needs remoteRnd and key already set, and it
     * replaces localRnd with a fresh value on every call.
     */
    private Future<CharacteristicResult> startStepTwo() throws BadPaddingException, IllegalBlockSizeException {
        localRnd = new byte[16];
        random.nextBytes(localRnd);
        // The plain text is 32 bytes: localRnd followed by remoteRnd passed through
        // Bytes.rotateLeft by 1, so it encrypts to exactly two AES blocks.
        final byte[] plain = ByteBuffer.allocate(32)
                .put(localRnd)
                .put(Bytes.rotateLeft(remoteRnd, 1))
                .array();
        final byte[] authData;
        try {
            // The shared cipher is re-initialised here because decrypt and decryptResponse leave
            // it set up for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            authData = cipher.doFinal(plain);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        // The frame is 3 + 32 = 35 bytes: the little-endian id, step number 2, then the encrypted
        // data.
        final byte[] btBuff = ByteBuffer.allocate(3 + authData.length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getId())
                .put((byte) 2)
                .put(authData)
                .array();
        final WriteCharacteristicAwaitNotificationCommand.NotificationHandler notificationHandler = new WriteCharacteristicAwaitNotificationCommand.NotificationHandler() {
            @Override
            public int getMtu() {
                return getConnection().getMtu();
            }

            @Override
            public WriteCharacteristicAwaitNotificationCommand.NotificationAction classify(BluetoothGattCharacteristic characteristic) {
                Logger.debug(AuthVer2Component.class.getSimpleName(), "on notification callback");

                // Filters by characteristic and interface id just as step one does.
                if (characteristic != responseCharacteristic) {
                    Logger.debug(AuthVer2Component.class.getSimpleName(), "characteristic did not match");

                    return WriteCharacteristicAwaitNotificationCommand.NotificationAction.SKIP;
                }

                final ByteBuffer btBuff = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
                if ((0x0000ffff & btBuff.getShort()) != getId()) {
                    Logger.debug(AuthVer2Component.class.getSimpleName(), "interface code did not match");

                    return WriteCharacteristicAwaitNotificationCommand.NotificationAction.SKIP;
                }

                // the response carries the status byte and 32 bytes of encrypted data after the
                // interface code
                if (btBuff.remaining() < 1 + 32) {
                    // authenticate later copies bytes 3 to 34, so a notification holding fewer is
                    // not taken as is but answered with READ.
                    return WriteCharacteristicAwaitNotificationCommand.NotificationAction.READ;
                }

                return WriteCharacteristicAwaitNotificationCommand.NotificationAction.GET;
            }
        };

        return getConnection().enqueue(new WriteCharacteristicAwaitNotificationCommand(responseCharacteristic, btBuff, notificationHandler));
    }

    /**
     * Decrypts under the app key with the shared IV. It is used on the 16-byte step-one challenge,
     * which yields one 16-byte block that becomes remoteRnd.
     */
    private byte[] decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException {
        Objects.requireNonNull(data);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            return cipher.doFinal(data);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the device's step-two reply and builds the session cipher. The 32 decrypted bytes are
     * a 16-byte IV part followed by the device's rotated copy of localRnd.
     */
    private AuthCipher decryptResponse(byte[] cipherText) throws BadPaddingException, IllegalBlockSizeException, AuthException {
        Objects.requireNonNull(cipherText);

        final ByteBuffer result;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            result = ByteBuffer.wrap(cipher.doFinal(cipherText));
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        final byte[] receivedIv = new byte[16];
        result.get(receivedIv);

        final byte[] receivedRnds = new byte[16];
        result.get(receivedRnds);
        // Rotating the echo right by 1 undoes the device's rotation. A mismatch fails with code 5
        // before any session key is derived.
        if (!Arrays.equals(localRnd, Bytes.rotateRight(receivedRnds, 1))) {
            throw new AuthException("Local rnd and remote rnd did not match.", 2, getId(), 5);
        }

        // the session key is the encryption of interleaved parts of both random values
        final byte[] sessionIv = ByteBuffer.allocate(16)
                .put(Arrays.copyOfRange(localRnd, 0, 4))
                .put(Arrays.copyOfRange(remoteRnd, 12, 16))
                .put(Arrays.copyOfRange(localRnd, 4, 8))
                .put(Arrays.copyOfRange(remoteRnd, 8, 12))
                .array();
        // The 16-byte input is bytes 0–3 of localRnd, 12–15 of remoteRnd, 4–7 of localRnd and 8–11
        // of remoteRnd. As one block without padding, it encrypts to exactly a 16-byte AES key.
        final byte[] sessionKey;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            sessionKey = cipher.doFinal(sessionIv);
        } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        // CrcAesCipher takes only the first 5 bytes of receivedIv, together with slices of both
        // random values.
        return new CrcAesCipher(sessionKey, remoteRnd, localRnd, receivedIv);
    }

    /**
     * Finds the command characteristic and makes sure its notifications arrive. It must run before
     * either step, because both the commands and the handlers use responseCharacteristic.
     */
    private void discoverAuthCharacteristic() throws InterruptedException, ExecutionException, TimeoutException, StatusException, NotFoundException, CharacteristicPropertyException {
        // Waits up to 25 seconds; a timeout becomes AuthException code 2 in authenticate.
        final DiscoverResponse discoverResponse = getConnection().discoverServices().get(25, TimeUnit.SECONDS);

        if (discoverResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Discover attributes status: " + discoverResponse.getStatus());
        }

        final BluetoothGattService authService = discoverResponse.getService(serviceUuid);
        if (authService == null) {
            throw new NotFoundException("Remote device has no authentication service.");
        }
        responseCharacteristic = authService.getCharacteristic(characteristicUuid);
        if (responseCharacteristic == null) {
            throw new NotFoundException("Remote device has no authentication cmd characteristic.");
        }
        // The characteristic must support notify, write without response and read all at once.
        final int requiredProperties = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ;
        if (!GattUtils.hasProperties(responseCharacteristic.getProperties(), requiredProperties)) {
            throw new CharacteristicPropertyException("Authentication rsp characteristic has no required properties. Required: " + requiredProperties + ", found: " + responseCharacteristic.getProperties());
        }

        // The notification descriptor is written only when discovery reports notifications off,
        // again waiting up to 25 seconds.
        if (!discoverResponse.isNotificationEnabled(responseCharacteristic)) {
            final DescriptorResponse setDescriptorResponse = getConnection().setNotification(responseCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE).get(25, TimeUnit.SECONDS);
            if (setDescriptorResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic notification status: " + setDescriptorResponse.getStatus());
            }
        }
    }

    /**
     * @param appCode authentication type, 1 or 2
     * @param appKey AES key used for authentication
     */
    @Override
    @SneakyThrows
    public AuthCipher authenticate(final int appCode, final byte[] appKey) throws NotFoundException, CharacteristicPropertyException, AuthException {
        // Only 1 and 2 are accepted, checked before any field or connection state is touched.
        // @SneakyThrows lets the InterruptedException from the waits propagate without being
        // declared.
        if (appCode != 1 && appCode != 2) {
            throw new IllegalArgumentException("AppCode must be one of AUTH_TYPE_SERVICE or AUTH_TYPE_ID");
        }
        // A key of the wrong AES length is not rejected here. It fails at the first cipher.init,
        // which wraps the InvalidKeyException in a RuntimeException.
        key = new SecretKeySpec(appKey, "AES");

        try {
            discoverAuthCharacteristic();
            // Asks for a 515-byte MTU before the exchange; the handlers report the connection's
            // current MTU to each command.
            getConnection().requestMtu(515);

            final Future<CharacteristicResult> stepOneResponseFuture = startStepOne(appCode);
            // Each step waits at most 5000 ms for the notification the handler accepts.
            final CharacteristicResult stepOneResponse = stepOneResponseFuture.get(5000, TimeUnit.MILLISECONDS);

            if (stepOneResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Authentication step one status: " + stepOneResponse.getStatus());
            }

            final byte[] response = stepOneResponse.getCharacteristic().getValue();
            // Byte 2, after the 2-byte id, is the device's status. A non-zero value is passed on
            // unsigned, so 0xF0 becomes 240.
            if (response[2] != 0) {
                throw new AuthException("Authentication step one response status: " + response[2], 1, getId(), response[2] & 0xff);
            }

            // Bytes 3 to 18 hold the encrypted challenge, which must be decrypted before step two
            // can rotate it and send it back.
            remoteRnd = decrypt(Arrays.copyOfRange(response, 3, 19));

            final Future<CharacteristicResult> stepTwoResponseFuture = startStepTwo();
            final CharacteristicResult stepTwoResponse = stepTwoResponseFuture.get(5000, TimeUnit.MILLISECONDS);

            if (stepTwoResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Authentication step two status: " + stepTwoResponse.getStatus());
            }

            final byte[] receivedAuthData = stepTwoResponse.getCharacteristic().getValue();
            if (receivedAuthData[2] != 0) {
                throw new AuthException("Authentication step two response status: " + receivedAuthData[2], 1, getId(), receivedAuthData[2] & 0xff);
            }

            // Bytes 3 to 34 hold the 32-byte encrypted reply, which decryptResponse verifies
            // before returning the session cipher.
            return decryptResponse(Arrays.copyOfRange(receivedAuthData, 3, 35));
        } catch (ExecutionException e) {
            // Failures here are passed with 2 and the interface id plus a code: 1 for a failed
            // command future (keeping its cause), 2 for a timeout, 3 and 4 for cipher errors.
            // StatusException is wrapped as it is.
            throw new AuthException(e.getCause(), 2, getId(), 1);
        } catch (TimeoutException e) {
            throw new AuthException(e, 2, getId(), 2);
        } catch (BadPaddingException e) {
            throw new AuthException(e, 2, getId(), 3);
        } catch (IllegalBlockSizeException e) {
            throw new AuthException(e, 2, getId(), 4);
        } catch (StatusException e) {
            throw new AuthException(e);
        }
    }
}
