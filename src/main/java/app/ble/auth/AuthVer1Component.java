/*
 * Runs a three-round challenge–response handshake with a remote device over one GATT service and
 * returns a CrcAesCipher keyed with a derived session key. authenticate sets the AES key and a
 * fresh exchanger, then runAuthentication finds and checks the service, turns on notifications for
 * the response characteristic and writes each command to the command characteristic, reading the
 * reply after each write. readResponse blocks until onCharacteristicChanged, running on the GATT
 * callback thread, meets it at the shared Exchanger, and only then reads the response value. One
 * AES/CBC cipher is re-initialised before every use, and localRnd and remoteRnd carry state from
 * the second round into the third.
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
import java.util.UUID;
import java.util.concurrent.Exchanger;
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
import util.hex.Bytes;
import component.CharacteristicDispatcher;
import errors.CharacteristicPropertyException;
import errors.NotFoundException;
import errors.StatusException;
import gatt.GattUtils;
import logging.Logger;
import lombok.SneakyThrows;
import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;

/**
 * Implementation of the first version of the authentication procedure.
 */
public final class AuthVer1Component extends AuthComponent
{
    /**
     * Authentication service UUID.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("5ac60000-c2a2-70ac-3747-fa350999439b");

    /**
     * Authentication characteristic containing commands. Writable.
     */
    private static final UUID CMD_CHARACTERISTIC_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 0x0001);

    /**
     * Authentication characteristic containing responses. Read and notifiable.
     */
    private static final UUID RSP_CHARACTERISTIC_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 0x0002);

    /**
     * Sixteen-byte IV, one AES block long, used by every cipher init in this class through ivSpec.
     */
    private static final byte[] ZERO_IV = new byte[16];

    /**
     * Assigned by discoverAndValidate and written to by every send method, so it must be set
     * before any send.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;

    /**
     * Assigned by discoverAndValidate; readResponse reads it and the finally block of
     * runAuthentication turns its notifications off.
     */
    private BluetoothGattCharacteristic rspCharacteristic;

    /**
     * One cipher is shared by encryption and decryption, so every use first calls init with the
     * mode it needs; a step that skipped init would run in whatever mode the previous step left.
     */
    private final Cipher cipher;

    /**
     * Long-term AES key taken from the secret passed to authenticate; it is used in every round
     * and to encrypt the session key material.
     */
    private Key key;

    private final IvParameterSpec ivSpec = new IvParameterSpec(ZERO_IV);

    /**
     * Sixteen random bytes made in sendEncryptedRnd, then checked against the last response and
     * mixed into the session key.
     */
    private byte[] localRnd;

    /**
     * Sixteen bytes decrypted from the app code response; rotated into the second-round command
     * and mixed into the session key.
     */
    private byte[] remoteRnd;

    /**
     * Rendezvous point between the notification callback thread and the thread running the
     * handshake; both sides must call exchange for either one to return.
     */
    private Exchanger<Void> exchanger = new Exchanger<>();

    /**
     * Creates authentication component for the given {@link GattConnection} and type.
     *
     * @param conn Gatt connection
     */
    public AuthVer1Component(final GattConnection conn, final int type)
    {
        super(conn, type);

        try
        {
            // NoPadding means every input to doFinal must be a multiple of 16 bytes, or
            // IllegalBlockSizeException is thrown.
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        }
        catch(final NoSuchAlgorithmException | NoSuchPaddingException e)
        {
            // If the platform lacks this transformation, construction fails at once instead of at
            // the first authentication.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends app code and type of authentication.
     *
     * @param appCode App code.
     * @return Future with write result.
     */
    private Future<CharacteristicResult> sendAppCode(final int appCode)
    {
        // Command layout is an opcode byte followed by the low byte of the app code; for example,
        // appCode 2 gives {0x01, 0x02}.
        final byte[] data = new byte[2];
        data[0] = 1;
        data[1] = (byte) appCode;

        return getConnection().writeCharacteristic(this.cmdCharacteristic, data);
    }

    /**
     * Sends this side generated random data (rndA) and encrypted remote random data (rndB).
     *
     * @return Future with write result.
     */
    private Future<CharacteristicResult> sendEncryptedRnd()
        throws BadPaddingException, IllegalBlockSizeException
    {
        // A new challenge is made on every call, so decryptAndVerify always checks against the
        // value sent in the most recent round.
        this.localRnd = new byte[16];

        new SecureRandom().nextBytes(this.localRnd);
        // Plaintext is 32 bytes: rndA in bytes 0 to 15 and remoteRnd rotated left by one through
        // Bytes.rotateLeft in bytes 16 to 31, exactly two AES blocks as NoPadding needs.
        final byte[] textPlain = ByteBuffer
            .allocate(32)
            .put(this.localRnd)
            .put(Bytes.rotateLeft(this.remoteRnd, 1))
            .array();

        try
        {
            // Re-init is needed because decrypt last left the shared cipher in decrypt mode.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.ivSpec);

            final byte[] textEncrypted = this.cipher.doFinal(textPlain);
            // Prefixes opcode 2 to the 32-byte ciphertext, giving a 33-byte command.
            final byte[] data = ByteBuffer
                .allocate(textEncrypted.length + 1)
                .put((byte) 2)
                .put(textEncrypted)
                .array();

            return getConnection().writeCharacteristic(this.cmdCharacteristic, data);
        }
        catch(final InvalidAlgorithmParameterException | InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for remote to notify this side, then reads the response characteristic.
     * The exchanger syncs the notification callback with this thread.
     */
    private byte[] readResponse()
        throws InterruptedException, ExecutionException, TimeoutException, StatusException
    {
        // Blocks until onCharacteristicChanged calls exchange for a response notification; after
        // 5000 ms without one a TimeoutException is thrown and runAuthentication maps it to an
        // AuthException.
        this.exchanger.exchange(null, 5000, TimeUnit.MILLISECONDS);

        // The value is read only after the notification, so the read returns the response to the
        // command just written.
        final CharacteristicResult result = getConnection().readCharacteristic(this.rspCharacteristic)
            .get(5000, TimeUnit.MILLISECONDS);

        // A read that completes but reports a failure status becomes a StatusException, which
        // runAuthentication wraps in an AuthException.
        if(result.getStatus() != BluetoothGatt.GATT_SUCCESS)
        {
            throw new StatusException("Read characteristic "
                + result.getCharacteristic().getUuid()
                + " status: " + result.getStatus());
        }

        // First byte is the status and the rest is the payload, as getStatus and stripStatus
        // expect.
        return result.getCharacteristic().getValue();
    }

    /**
     * There are some checks we have to make before we can actually
     * run the authentication procedure. Here is where we run those tests.
     *
     * @throws InterruptedException          if thread is interrupted
     * @throws ExecutionException            if this computation threw an exception
     * @throws TimeoutException              if waiting timed out
     * @throws StatusException               if service discovery has failed
     * @throws NotFoundException             if required elements not found in GATT
     * @throws CharacteristicPropertyException if no required properties are defined for characteristics
     */
    private void discoverAndValidate()
        throws InterruptedException, ExecutionException, TimeoutException,
        StatusException, NotFoundException, CharacteristicPropertyException
    {
        // Discovery is limited to 5 seconds; a timeout or a failed future is reported through
        // runAuthentication's catch blocks.
        final DiscoverResponse discoverResponse = getConnection()
            .discoverServices()
            .get(5, TimeUnit.SECONDS);

        if(discoverResponse.getStatus() != BluetoothGatt.GATT_SUCCESS)
        {
            throw new StatusException("Discover attributes status: " + discoverResponse.getStatus());
        }
        else
        {
            // Checks run in a fixed order: service, command characteristic, response
            // characteristic, response properties, then command properties; the first failure
            // stops the rest.
            final BluetoothGattService service = discoverResponse.getService(SERVICE_UUID);

            if(service == null)
            {
                throw new NotFoundException("Remote device has no authentication service.");
            }
            else
            {
                // The field is set even if a later check fails, so on failure it may hold a
                // characteristic from a service that was rejected.
                this.cmdCharacteristic = service.getCharacteristic(CMD_CHARACTERISTIC_UUID);

                if(this.cmdCharacteristic == null)
                {
                    throw new NotFoundException("Remote device has no authentication cmd characteristic.");
                }
                else
                {
                    this.rspCharacteristic = service.getCharacteristic(RSP_CHARACTERISTIC_UUID);

                    if(this.rspCharacteristic == null)
                    {
                        throw new NotFoundException("Remote device has no authentication rsp characteristic.");
                    }
                    else if(!GattUtils.hasProperties(this.rspCharacteristic.getProperties(),
                        BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY))
                    {
                        // The message shows masks as plain ints; READ (0x02) with NOTIFY (0x10)
                        // prints as "Required: 18".
                        throw new CharacteristicPropertyException("Authentication rsp characteristic has no required"
                            + " properties. Required: "
                            + (BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                            + ", found: "
                            + this.rspCharacteristic.getProperties());
                    }
                    else if(!GattUtils.hasProperties(this.cmdCharacteristic.getProperties(),
                        BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
                    {
                        // WRITE (0x08) with WRITE_NO_RESPONSE (0x04) prints as "Required: 12".
                        throw new CharacteristicPropertyException("Authentication cmd characteristic has no required"
                            + " properties. Required: "
                            + (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                            + ", found: "
                            + this.cmdCharacteristic.getProperties());
                    }
                }
            }
        }
    }

    /**
     * Runs the authentication procedure:
     * </p>
     * 1.) Discovers and validates the authentication service and enables response notifications.
     * 2.) Sends the init request and checks the response status byte.
     * </p>
     * 3.) Sends the app code. The response holds one status byte followed by
     * 16 bytes of encrypted remote random data (rndB).
     * </p>
     * 4.) Sends own random data (rndA) together with the rotated rndB, encrypted,
     * and checks the response status byte.
     * </p>
     * 5.) Decrypts and verifies the final response and creates the session cipher.
     * Notifications are disabled again in any case.
     */
    @SneakyThrows
    private AuthCipher runAuthentication(final int appCode)
        throws NotFoundException, CharacteristicPropertyException, AuthException
    {
        // SneakyThrows lets checked exceptions that are not caught below, such as
        // InterruptedException from readResponse, leave this method without being declared.
        try
        {
            this.discoverAndValidate();

            // The returned value is not awaited, so the exchange can go on before the MTU request
            // finishes.
            getConnection().requestMtu(515);

            // Notifications must be on before the first command, because readResponse waits for a
            // notification before each read.
            final DescriptorResponse descResponse = getConnection()
                .setNotification(this.rspCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                .get(5000, TimeUnit.MILLISECONDS);

            if(descResponse.getStatus() != BluetoothGatt.GATT_SUCCESS)
            {
                throw new StatusException("Set characteristic notification status: " + descResponse.getStatus());
            }
            else
            {
                // Round one writes opcode 0 with the id; both the write status and the response
                // status byte must be zero to go on.
                final CharacteristicResult charResult = this.sendInitRequest().get(5000, TimeUnit.MILLISECONDS);

                if(charResult.getStatus() != BluetoothGatt.GATT_SUCCESS)
                {
                    throw new StatusException("Init authentication status: " + charResult.getStatus());
                }
                else
                {
                    final byte[] response = this.readResponse();

                    final byte authInit = this.getStatus(response);

                    if(authInit != 0)
                    {
                        // Every non-zero response status becomes an AuthException carrying the
                        // status as an unsigned value, so 0xFF is passed as 255, not -1.
                        throw new AuthException("Init authentication response status: " + authInit,
                            1,
                            this.getId(),
                            authInit & 0xFF);
                    }
                    else
                    {
                        // Round two sends the app code; its reply carries the encrypted remote
                        // challenge after the status byte.
                        final CharacteristicResult appCodeResult = this.sendAppCode(appCode)
                            .get(5000, TimeUnit.MILLISECONDS);

                        if(appCodeResult.getStatus() != BluetoothGatt.GATT_SUCCESS)
                        {
                            throw new StatusException("Authentication step one status: " + appCodeResult.getStatus());
                        }
                        else
                        {
                            final byte[] appCodeResponse = this.readResponse();
                            final byte appCodeStatus = this.getStatus(appCodeResponse);

                            if(appCodeStatus != 0)
                            {
                                throw new AuthException("Authentication step one response status: " + appCodeStatus,
                                    1,
                                    this.getId(),
                                    appCodeStatus & 0xFF);
                            }
                            else
                            {
                                // Bytes 1 to 16 hold one AES block; if the response is shorter,
                                // copyOfRange pads the copy with zero bytes up to 16.
                                final byte[] payload = Arrays.copyOfRange(appCodeResponse, 1, 17);

                                // remoteRnd must be set here, before sendEncryptedRnd rotates it
                                // into the second-round plaintext.
                                this.remoteRnd = this.decrypt(payload);

                                // Round three sends rndA with the rotated remoteRnd, encrypted
                                // under the long-term key.
                                final CharacteristicResult rndResult = this.sendEncryptedRnd().get(5000, TimeUnit.MILLISECONDS);

                                if(rndResult.getStatus() != BluetoothGatt.GATT_SUCCESS)
                                {
                                    throw new StatusException("Authentication step two status: " + rndResult.getStatus());
                                }
                                else
                                {
                                    final byte[] rndResponse = this.readResponse();
                                    final byte lastStatus = this.getStatus(rndResponse);

                                    if(lastStatus != 0)
                                    {
                                        throw new AuthException("Authentication step two response status: " + lastStatus,
                                            1,
                                            this.getId(),
                                            lastStatus & 0xFF);
                                    }
                                    else
                                    {
                                        // The payload after the status byte must decrypt to at
                                        // least 32 bytes for decryptAndVerify.
                                        final byte[] data = this.stripStatus(rndResponse);

                                        return this.decryptAndVerify(data);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(final ExecutionException e)
        {
            // The cause is unwrapped so the AuthException holds the real GATT failure, not the
            // Future wrapper; the last argument tells failures apart: 1 execution, 2 timeout, 5
            // bad padding, 7 block size.
            throw new AuthException(e.getCause(),
                2,
                this.getId(),
                1);
        }
        catch(final TimeoutException e)
        {
            throw new AuthException(e,
                2,
                this.getId(),
                2);
        }
        catch(final BadPaddingException e)
        {
            throw new AuthException(e,
                2,
                this.getId(),
                5);
        }
        catch(final IllegalBlockSizeException e)
        {
            throw new AuthException(e,
                2,
                this.getId(),
                7);
        }
        catch(final StatusException e)
        {
            // Status failures from writes, reads and descriptor setup are all passed on through
            // this single-argument form.
            throw new AuthException(e);
        }
        finally
        {
            // Runs on success and on every failure; its future is not awaited, so the method
            // returns without waiting for notifications to turn off.
            getConnection().setNotification(this.rspCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException on an empty array; a one-byte array yields an empty
     * array.
     */
    private byte[] stripStatus(final byte[] bytes)
    {
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException on an empty response, which no catch block in
     * runAuthentication handles.
     */
    private byte getStatus(final byte[] bytes)
    {
        return bytes[0];
    }

    /**
     * Sends the init request holding the device type.
     *
     * @return Future with write result
     */
    private Future<CharacteristicResult> sendInitRequest()
    {
        // Layout is opcode 0 then the id as a little-endian short; for example, id 0x0102 gives
        // {0x00, 0x02, 0x01}, and ids above 0xFFFF lose their high bits.
        final byte[] data = ByteBuffer
            .allocate(1 + Short.BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) 0)
            .putShort((short) this.getId())
            .array();

        return getConnection().writeCharacteristic(this.cmdCharacteristic, data);
    }

    /**
     * Decrypts remote data.
     *
     * @param data Data to decrypt.
     * @return Decrypted data.
     * @throws BadPaddingException       if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not bounded (un)padded according to the padding scheme in effect
     * @throws IllegalBlockSizeException if this cipher is a block cipher, no padding has been requested (only in encryption mode),
     * and the total input length of the data processed by this cipher is not a multiple of block size; or if this encryption algorithm is unable to process the input data provided.
     */
    private byte[] decrypt(final byte[] data)
        throws BadPaddingException, IllegalBlockSizeException
    {
        Objects.requireNonNull(data);

        try
        {
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.ivSpec);

            // With NoPadding the input length must be a multiple of 16; the 16-byte payload from
            // round two decrypts to 16 bytes.
            return this.cipher.doFinal(data);
        }
        catch(final InvalidAlgorithmParameterException | InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypts remote data. It also verifies if
     * challenges match.
     *
     * @param data Data to decrypt.
     * @return Result.
     * @throws BadPaddingException       if this cipher is in decryption mode,
     * and (un)padding has been requested, but the decrypted data is not bounded (un)padded according to the padding scheme in effect
     * @throws IllegalBlockSizeException if this cipher is a block cipher, no padding has been requested (only in encryption mode),
     * and the total input length of the data processed by this cipher is not a multiple of block size; or if this encryption algorithm is unable to process the input data provided.
     */
    private AuthCipher decryptAndVerify(final byte[] data)
        throws BadPaddingException, IllegalBlockSizeException, AuthException
    {
        Objects.requireNonNull(data);

        try
        {
            // The cipher is re-initialised because sendEncryptedRnd last left it in encrypt mode.
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.ivSpec);

            // The first 32 decrypted bytes are split into two 16-byte halves; any extra bytes are
            // ignored, and fewer than 32 throws BufferUnderflowException.
            final ByteBuffer buffer = ByteBuffer.wrap(this.cipher.doFinal(data));
            final byte[] rndA = new byte[16];
            final byte[] rndB = new byte[16];
            buffer.get(rndA);
            buffer.get(rndB);

            // The second half, rotated right by one through Bytes.rotateRight, must equal the rndA
            // sent in round three, proving the remote decrypted that command.
            if(!Arrays.equals(this.localRnd, Bytes.rotateRight(rndB, 1)))
            {
                throw new AuthException("Local rnd and remote rnd did not match.",
                    2,
                    this.getId(),
                    9);
            }
            else
            {
                // Session key material takes 4 bytes at a time in this order: localRnd 0 to 3,
                // remoteRnd 12 to 15, localRnd 4 to 7, remoteRnd 8 to 11, which is 16 bytes in
                // all.
                final byte[] sessionKeyBytes = ByteBuffer.allocate(16)
                    .put(Arrays.copyOfRange(this.localRnd, 0, 4))
                    .put(Arrays.copyOfRange(this.remoteRnd, 12, 16))
                    .put(Arrays.copyOfRange(this.localRnd, 4, 8))
                    .put(Arrays.copyOfRange(this.remoteRnd, 8, 12))
                    .array();

                // Switches back to encrypt mode so the material is encrypted, not decrypted, under
                // the long-term key.
                this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.ivSpec);

                // Sixteen bytes in, with no padding, gives a 16-byte session key.
                final byte[] sessionKey = this.cipher.doFinal(sessionKeyBytes);

                // The returned cipher also gets both challenges and the rndA half decrypted from
                // the last response.
                return new CrcAesCipher(sessionKey, this.remoteRnd, this.localRnd, rndA);
            }
        }
        catch(final InvalidAlgorithmParameterException | InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called on the GATT callback thread; for response notifications it blocks that thread until
     * readResponse pairs with it.
     */
    @Override
    public void onCharacteristicChanged(final BluetoothGattCharacteristic characteristic)
    {
        // Dispatch comes first, so other handlers still see the change even if the exchange below
        // times out.
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);

        // Only response notifications touch the exchanger; a notification from any other
        // characteristic would leave readResponse waiting.
        if(characteristic.getUuid().equals(RSP_CHARACTERISTIC_UUID))
        {
            try
            {
                // A notification arriving when no readResponse is waiting makes this call wait up
                // to 5000 ms, then time out.
                this.exchanger.exchange(null, 5000, TimeUnit.MILLISECONDS);
            }
            catch(final TimeoutException e)
            {
                // A timeout here is only logged; the handshake thread then times out in its own
                // exchange.
                Logger.warn("AuthVer1Component",
                    "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.",
                    e);
            }
            catch(final InterruptedException e)
            {
                // The interrupt is logged with thread details and the method returns without
                // pairing.
                final Thread thread = Thread.currentThread();

                Logger.error("AuthVer1Component",
                    "Thread ID: "
                        + thread.getId()
                        + ", name: "
                        + thread.getName()
                        + " interrupted.",
                    e);
            }
        }
    }

    /**
     * Lengths other than 16, 24 or 32 bytes for secret fail at the first cipher init, which the
     * code turns into a RuntimeException.
     */
    @Override
    public AuthCipher authenticate(final int appCode, final byte[] secret)
        throws NotFoundException, CharacteristicPropertyException, AuthException
    {
        // Only app codes 1 and 2 are accepted; any other value throws before any GATT traffic.
        if(appCode != 1 && appCode != 2)
        {
            throw new IllegalArgumentException("AppCode must be one of AUTH_TYPE_SERVICE or AUTH_TYPE_ID");
        }
        else
        {
            // A fresh exchanger for each run means a callback still waiting on the previous one
            // cannot pair with this run's first readResponse.
            this.exchanger = new Exchanger<>();
            // The key is replaced on every call, so a later call with a different secret does not
            // reuse the earlier one.
            this.key = new SecretKeySpec(secret, "AES");
            return this.runAuthentication(appCode);
        }
    }
}
