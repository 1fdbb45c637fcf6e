/*
 * Runs a two-step firmware update over a BLE GATT service with a command characteristic and a
 * response characteristic. performUpdate finds both, enables notifications on the response one,
 * and writes an encrypted start command. It waits for the device's reply, then writes an encrypted
 * data command carrying the firmware version and waits for a second reply. Replies arrive on the
 * GATT callback thread. onCharacteristicChanged passes the changed characteristic through a shared
 * Exchanger to the waiting update thread, and onDisconnected passes null through it to end the
 * wait.
 */
package firmware.update;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.firmware.FirmwareInfo;

import ble.GattConnection;

import component.CharacteristicDispatcher;

import auth.FirmwareData;

import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;

import gatt.GattUtils;

import logging.Logger;

import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;

public final class FirmwareUpdateV1Component extends FirmwareUpdateComponent {
    /**
     * The device must expose this service. The command and response characteristic UUIDs are
     * derived from it with the short values 1 and 2.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("c6ff0000-d45d-43d7-917d-f2073ec1353b");
    private static final UUID CMD_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 1);
    private static final UUID RSP_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 2);

    /**
     * Set by discoverCharacteristics. The send methods and the notification setup use them, so
     * discovery has to run first.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic rspCharacteristic;
    /**
     * Set at the start of performUpdate and used to encrypt each command and decrypt each reply.
     */
    private FirmwareData cipher;
    /**
     * Meeting point between the update thread, which offers null and waits, and the callback
     * thread, which offers the changed characteristic, or null on disconnect.
     */
    private final Exchanger<BluetoothGattCharacteristic> responseExchanger = new Exchanger<>();

    public FirmwareUpdateV1Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Returns the decrypted reply after reading the handed-over characteristic again. A read
     * status other than GATT_SUCCESS becomes a StatusException.
     */
    private byte[] readResponse() throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        // Blocks up to 60 s until onCharacteristicChanged hands over the characteristic.
        // onDisconnected hands over null instead, which fails as a lost connection. If no
        // handover happens in time, this throws TimeoutException.
        BluetoothGattCharacteristic responseChar = responseExchanger.exchange(null, 60000L, TimeUnit.MILLISECONDS);
        if (responseChar == null) {
            throw new StatusException("Start reply connection lost");
        }
        // Waits on the read future, so a failed read surfaces as an ExecutionException, which
        // performUpdate maps to a device error with code 1.
        CharacteristicResult readResult = getConnection().readCharacteristic(responseChar).get();
        int status = readResult.getStatus();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            return cipher.decrypt(responseChar.getValue());
        }
        throw new StatusException("Read rsp characteristic status: " + status);
    }

    /**
     * Throws NotFoundException when the service or either characteristic is missing, and
     * CharacteristicPropertyException when a characteristic's properties do not contain the mask
     * checked for it (12 for command, 18 for response).
     */
    private void discoverCharacteristics() throws InterruptedException, ExecutionException, NotFoundException, CharacteristicPropertyException {
        Future<DiscoverResponse> discoveryFuture = getConnection().discoverServices();
        DiscoverResponse discoveryResponse = discoveryFuture.get();
        BluetoothGattService service = discoveryResponse.getService(SERVICE_UUID);
        if (service == null) {
            throw new NotFoundException("There is no such fw update service.");
        }
        cmdCharacteristic = service.getCharacteristic(CMD_UUID);
        if (cmdCharacteristic == null) {
            throw new NotFoundException("There is no such fw update cmd characteristic.");
        }
        rspCharacteristic = service.getCharacteristic(RSP_UUID);

        if (cmdCharacteristic == null || rspCharacteristic == null) {
            throw new NotFoundException("There is no such fw update rsp characteristic.");
        }
        if (!GattUtils.hasProperties(cmdCharacteristic.getProperties(), 12)) {
            throw new CharacteristicPropertyException("Update fw cmd characteristic has no required properties. Required: " + 12 + ", found: " + cmdCharacteristic.getProperties());
        } else if (!GattUtils.hasProperties(rspCharacteristic.getProperties(), 18)) {
            throw new CharacteristicPropertyException("Update fw rsp characteristic has no required properties. Required: " + 18 + ", found: " + rspCharacteristic.getProperties());
        }
    }

    /**
     * Builds a 3-byte little-endian request: opcode 0, then the component id as a short. For id 5
     * the plain bytes are 00 05 00 before encryption. Returns the write future so performUpdate
     * can check the write status.
     */
    private Future<CharacteristicResult> sendStartCommand() throws DeviceErrorSource {
        byte[] request = ByteBuffer.allocate(3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0)
                .putShort((short) getId())
                .array();
        byte[] cipherRequest = cipher.encrypt(request);
        return getConnection().writeCharacteristic(cmdCharacteristic, cipherRequest);
    }

    /**
     * Builds a 4-byte little-endian request: opcode 1, the major version as a short, then the
     * minor version as a byte. Major 2 and minor 3 give 01 02 00 03. The write is not awaited; the
     * next step waits for the reply notification instead.
     */
    private void sendDataCommand(FirmwareInfo firmwareDetails) throws DeviceErrorSource {
        Objects.requireNonNull(firmwareDetails);
        byte[] request = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 1)
                .putShort(firmwareDetails.getMajor())
                .put(firmwareDetails.getMinor())
                .array();
        byte[] cipherRequest = cipher.encrypt(request);
        getConnection().writeCharacteristic(cmdCharacteristic, cipherRequest);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(RSP_UUID)) {
            try {
                // Waits up to 5 s for the update thread to be waiting for a reply. If no thread is
                // waiting, the notification is dropped with a warning.
                responseExchanger.exchange(characteristic, 5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                Logger.warn("PFVer1Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
            } catch (InterruptedException e2) {
                // Restores the interrupt flag so code further up this callback thread still sees
                // the interruption.
                Thread currentThread = Thread.currentThread();
                Logger.error("PFVer1Component", "Thread ID: " + currentThread.getId() + ", name: " + currentThread.getName() + " interrupted.", e2);
                currentThread.interrupt();
            }
        }
    }

    @Override
    public void onDisconnected(int status) {
        CharacteristicDispatcher.onDisconnected(this, status);
        try {
            // Hands null to a waiting performUpdate so it stops blocking when the connection
            // drops. Gives up after 5 s if nothing is waiting.
            responseExchanger.exchange(null, 5000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn("PFVer1Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
        } catch (InterruptedException e2) {
            Thread currentThread = Thread.currentThread();
            Logger.error("PFVer1Component", "Thread ID: " + currentThread.getId() + ", name: " + currentThread.getName() + " interrupted.", e2);
            currentThread.interrupt();
        }
    }

    @Override
    public int performUpdate(FirmwareInfo firmwareDetails, FirmwareData cipherComponent) throws InterruptedException, DeviceErrorSource {
        Objects.requireNonNull(cipherComponent);
        cipher = cipherComponent;
        try {
            discoverCharacteristics();
            // Notifications are turned on and confirmed before the start command is written, so
            // the reply can come back as a notification.
            Future<DescriptorResponse> notificationFuture = getConnection().setNotification(rspCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            int notificationStatus = notificationFuture.get().getStatus();

            if (notificationStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic notification status: " + notificationStatus);
            }
            // The start write is awaited and has to report GATT_SUCCESS before the wait for the
            // reply begins.
            Future<CharacteristicResult> startFuture = sendStartCommand();
            int startStatus = startFuture.get().getStatus();

            if (startStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Write cmd characteristic status: " + startStatus);
            }
            byte[] startResponse = readResponse();
            // Byte 0 of the decrypted reply is the device's result code. Any nonzero value is
            // raised as a DeviceErrorSource built from 1, the id and that byte.
            byte startRspCode = startResponse[0];
            if (startResponse[0] != 0) {
                throw new DeviceErrorSource(1, getId(), startRspCode);
            }
            sendDataCommand(firmwareDetails);
            // A null here comes only from onDisconnected. In that case 0 is returned
            // without reading a reply.
            BluetoothGattCharacteristic dataChar = responseExchanger.exchange(null, 60000L, TimeUnit.MILLISECONDS);
            if (dataChar != null) {
                // Repeats readResponse's read and decrypt steps, and also turns response
                // notifications off once a reply has been read.
                Future<CharacteristicResult> readFuture = getConnection().readCharacteristic(dataChar);
                int readStatus = readFuture.get().getStatus();
                if (readStatus == BluetoothGatt.GATT_SUCCESS) {
                    byte[] dataResult = cipher.decrypt(dataChar.getValue());
                    // Notifications are disabled before the result code is checked, so they are
                    // turned off for both zero and nonzero codes. This future is not awaited.
                    getConnection().setNotification(rspCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    byte dataRspCode = dataResult[0];
                    if (dataRspCode != 0) {
                        throw new DeviceErrorSource("Perform firmware rsp code: " + dataRspCode, 1, getId(), dataRspCode);
                    }
                    return 0;
                }
                throw new StatusException("Read rsp characteristic status: " + readStatus);
            }
            return 0;
        } catch (ExecutionException ee) {
            throw new DeviceErrorSource(ee, 2, getId(), 1);
        } catch (TimeoutException te) {
            throw new DeviceErrorSource(te, 2, getId(), 2);
        } catch (StatusException se) {
            throw new DeviceErrorSource(se);
        }
    }
}
