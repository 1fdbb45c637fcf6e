/*
 * Sends a version command to a device over a single GATT characteristic that carries both commands
 * and notified responses. execute finds the service and checks the characteristic's properties. It
 * turns notifications on if discovery reports them off, then sends the command built in
 * deleteFile. onCharacteristicChanged passes each notification whose leading node id matches this
 * operation's id through responseExchanger, where readResponse collects it. Responses are used as
 * received, and timeouts and execution failures become DeviceErrorSource with fixed codes.
 */
package app.device.rm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.firmware.FirmwareInfo;

import ble.GattConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gatt.GattUtils;

import results.DiscoverResponse;

import logging.Logger;

import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;

import protocol.FwUpdateService;

import auth.FirmwareData;

public final class RmVer2DownloadOperation extends RmOperation {
    private static final UUID SERVICE_UUID = FwUpdateService.SERVICE.getUuid();
    /**
     * This one characteristic, derived with 1, is used both to write commands and to receive
     * responses.
     */
    private static final UUID RSP_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 1);

    /**
     * Hands the raw notification payload from the GATT callback thread to the thread blocked in
     * readResponse.
     */
    private final Exchanger<byte[]> responseExchanger = new Exchanger<>();

    /**
     * Null until discoverCharacteristics has run.
     */
    private BluetoothGattCharacteristic characteristic;

    public RmVer2DownloadOperation(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Returns the next matching notification payload, or throws TimeoutException after 30 seconds;
     * the null sent from this side is ignored by the callback.
     */
    private byte[] readResponse() throws InterruptedException, TimeoutException {
        return responseExchanger.exchange(null, 30, TimeUnit.SECONDS);
    }

    /**
     * Only the version part is passed through data.encrypt. Node id and opcode are sent plain, e.g.
     * node 5 gives 05 00 06 followed by the encoded version.
     */
    private int deleteFile(FirmwareInfo firmwareMetadata, FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        byte[] fwVersion =
                data.encrypt(
                        ByteBuffer.allocate(3 /* 2b major + 1b minor */)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .putShort(firmwareMetadata.getMajor())
                                .put(firmwareMetadata.getMinor())
                                .array());

        // The buffer is sized from the encrypted length, so the command is always 3 bytes longer
        // than whatever encrypt returns.
        byte[] cmd =
                ByteBuffer.allocate(3 /* 2b nodeId + 1b command */ + fwVersion.length)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) getId())
                        .put((byte) 6)
                        .put(fwVersion)
                        .array();
        // The write is awaited for at most 5 seconds, and only its GATT status is checked.
        int cmdWriteStatus =
                getConnection().writeCharacteristic(characteristic, cmd)
                        .get(5, TimeUnit.SECONDS)
                        .getStatus();
        if (cmdWriteStatus != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Delete file cmd status: " + cmdWriteStatus);
        }

        // Byte 2 is the first byte after the 2-byte node id that onCharacteristicChanged already
        // matched. The mapping is 0x00 to 0, 0x04 to 2 and 0x06 to 1; any other value throws with
        // the unsigned byte, e.g. 0x80 becomes 128. A 2-byte payload throws
        // ArrayIndexOutOfBoundsException.
        byte status = readResponse()[2];
        if (status == 0x00) {
            return 0;
        } else if (status == 0x04) {
            return 2;
        } else if (status == 0x06) {
            return 1;
        } else {
            throw new DeviceErrorSource(
                    1, getId(), status & 0xff);
        }
    }

    private void discoverCharacteristics()
            throws InterruptedException, ExecutionException, TimeoutException, StatusException,
                    NotFoundException, CharacteristicPropertyException {
        Future<DiscoverResponse> discoverFuture =
                getConnection().discoverServices();
        DiscoverResponse discoverResponse = discoverFuture.get(5, TimeUnit.SECONDS);
        if (discoverResponse.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Discover attributes status: " + discoverResponse.getStatus());
        }
        BluetoothGattService service = discoverResponse.getService(SERVICE_UUID);
        if (service == null) {
            throw new NotFoundException("There is no such download service.");
        }
        // The lookup fails with NotFoundException when the characteristic is absent, and with
        // CharacteristicPropertyException unless GattUtils.hasProperties accepts NOTIFY,
        // WRITE_NO_RESPONSE and READ.
        characteristic = service.getCharacteristic(RSP_UUID);
        if (characteristic == null) {
            throw new NotFoundException("There is no such download cmd characteristic.");
        } else if (!GattUtils.hasProperties(
                characteristic.getProperties(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_READ)) {
            throw new CharacteristicPropertyException(
                    "Wrong download cmd characteristic properties. Required: "
                            + (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                    | BluetoothGattCharacteristic.PROPERTY_READ)
                            + ", found: "
                            + characteristic.getProperties());
        }
        // Notifications are enabled only when discovery reports them off, and that descriptor
        // write is awaited for at most 5 seconds.
        if (!discoverResponse.isNotificationEnabled(characteristic)) {
            int status =
                    getConnection().setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                            .get(5, TimeUnit.SECONDS)
                            .getStatus();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic status: " + status);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (!RSP_UUID.equals(characteristic.getUuid())) {
            return;
        }
        byte[] response = characteristic.getValue();
        // A payload shorter than 2 bytes makes getShort throw BufferUnderflowException. The id is
        // read unsigned, so an id above 0x7FFF matches too.
        ByteBuffer buffer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
        int nodeId = buffer.getShort() & 0xffff;
        // Responses for another id return without an exchange, so a reader in readResponse keeps
        // waiting until a matching one arrives or its 30 seconds pass.
        if (getId() != nodeId) {
            return;
        }
        try {
            // If no reader is waiting within 5 seconds, the payload is dropped with a warning.
            responseExchanger.exchange(response, 5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            Logger.warn(
                    "RMVer2Component",
                    "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.",
                    e);
        } catch (InterruptedException e) {
            Thread thread = Thread.currentThread();
            Logger.error(
                    "RMVer2Component",
                    "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.",
                    e);
            // The interrupt flag is restored after logging, because this override cannot throw
            // InterruptedException.
            thread.interrupt();
        }
    }

    /**
     * Discovery must come before deleteFile, which uses the characteristic field. The result is 0,
     * 1 or 2. ExecutionException becomes DeviceErrorSource(e, 2, id, 1) and TimeoutException
     * becomes (e, 2, id, 2); other errors propagate.
     */
    @Override
    public int execute(FirmwareInfo firmwareMetadata, FirmwareData data) throws InterruptedException, DeviceErrorSource {
        try {
            discoverCharacteristics();
            return deleteFile(firmwareMetadata, data);
        } catch (ExecutionException e) {
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(e, 2, getId(), 2);
        }
    }
}
