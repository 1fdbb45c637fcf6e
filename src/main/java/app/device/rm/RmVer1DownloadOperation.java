/*
 * Runs a fixed request and response exchange with a device's download service over GATT. It uses
 * one characteristic for commands and a separate response characteristic that both notifies and
 * can be read. execute checks both characteristics, turns response notifications on, sends the
 * initLs command and then the version command built by deleteFile, and finally turns notifications
 * off. Each command is encrypted through FirmwareData. For each response, readResponse meets
 * onCharacteristicChanged on responseExchanger, then reads the response characteristic and
 * decrypts it. Timeouts and execution failures are wrapped into DeviceErrorSource with fixed
 * codes.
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

import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;

import logging.Logger;

import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;

import auth.FirmwareData;

public final class RmVer1DownloadOperation extends RmOperation {
    private static final UUID SERVICE_UUID =
            UUID.fromString("81d70000-f18e-31aa-0140-1de0944be646");

    /**
     * Both characteristic UUIDs come from the service UUID through GattUtils.deriveUuid, with 1
     * for the command characteristic and 2 for the response characteristic.
     */
    private static final UUID CMD_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 1);
    private static final UUID RSP_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 2);

    /**
     * Carries no data. It only pairs the thread blocked in readResponse with the GATT callback
     * thread that saw a response notification, so one notification releases one pending read.
     */
    private final Exchanger<Void> responseExchanger = new Exchanger<>();

    /**
     * Both fields stay null until discoverCharacteristics succeeds, so that method must run before
     * any other method here.
     */
    private BluetoothGattCharacteristic cmdCharacteristic;
    private BluetoothGattCharacteristic rspCharacteristic;

    public RmVer1DownloadOperation(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Blocks up to 30 seconds for a response notification, then reads the response characteristic
     * and decrypts its value; the notification is only a signal, and the payload comes from the
     * read.
     */
    private byte[] readResponse(FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        responseExchanger.exchange(null, 30, TimeUnit.SECONDS);
        CharacteristicResult result =
                getConnection().readCharacteristic(rspCharacteristic).get();
        int status = result.getStatus();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Read rsp characteristic status: " + status);
        }
        return data.decrypt(result.getCharacteristic().getValue());
    }

    private void discoverCharacteristics()
            throws InterruptedException, ExecutionException, TimeoutException, StatusException,
                    NotFoundException, CharacteristicPropertyException {
        // Service discovery is bounded at 5 seconds; a slower result raises TimeoutException,
        // which execute maps to code 2.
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
        cmdCharacteristic = service.getCharacteristic(CMD_UUID);
        if (cmdCharacteristic == null) {
            throw new NotFoundException("There is no such download cmd characteristic.");
        }
        rspCharacteristic = service.getCharacteristic(RSP_UUID);
        if (rspCharacteristic == null) {
            throw new NotFoundException("There is no such download rsp characteristic.");
        } else if ((rspCharacteristic.getProperties()
                        & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                | BluetoothGattCharacteristic.PROPERTY_READ))
                != (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_READ)) {
            // The mask keeps just the NOTIFY and READ bits, so both must be set; for example, a
            // characteristic with READ alone fails here. The message prints both property values
            // as decimal ints.
            throw new CharacteristicPropertyException(
                    "Wrong download rsp characteristic properties. Required: "
                            + (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                                    | BluetoothGattCharacteristic.PROPERTY_READ)
                            + ", found: "
                            + rspCharacteristic.getProperties());
        } else if (!GattUtils.hasProperties(
                cmdCharacteristic.getProperties(),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE)) {
            // The command characteristic is checked through GattUtils.hasProperties against
            // WRITE_NO_RESPONSE | WRITE, and only after the response characteristic has passed.
            throw new CharacteristicPropertyException(
                    "Wrong download cmd characteristic properties. Required: "
                            + (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                    | BluetoothGattCharacteristic.PROPERTY_WRITE)
                            + ", found: "
                            + cmdCharacteristic.getProperties());
        }
    }

    /**
     * Sends command byte 6 with the firmware version and maps the first decrypted response byte:
     * 0x00 gives 0, 0x0a gives 2, and any other value throws DeviceErrorSource with the byte read
     * unsigned, e.g. 0xf0 becomes 240.
     */
    private int deleteFile(FirmwareInfo firmwareMetadata, FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        // The plain layout before encryption is 4 bytes: opcode, major as a little-endian short,
        // then minor; major 2 and minor 5 give 06 02 00 05.
        byte[] cmd =
                data.encrypt(
                        ByteBuffer.allocate(3 /* 1b cmd + 2b major */ + 1 /* b minor */)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 6)
                                .putShort(firmwareMetadata.getMajor())
                                .put(firmwareMetadata.getMinor())
                                .array());
        int cmdWriteStatus =
                getConnection().writeCharacteristic(cmdCharacteristic, cmd)
                        .get()
                        .getStatus();
        if (cmdWriteStatus != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Delete file cmd status: " + cmdWriteStatus);
        }

        // An empty decrypted response makes this index throw ArrayIndexOutOfBoundsException.
        byte response = readResponse(data)[0];
        if (response == 0x00) {
            return 0;
        } else if (response == 0x0a) {
            return 2;
        } else {
            throw new DeviceErrorSource(
                    1, getId(), response & 0xff);
        }
    }

    /**
     * Sends opcode 0 with this operation's id and requires 0x00 as the first response byte. The
     * plain layout is the opcode, then the id as a little-endian short, so id 5 gives 00 05 00.
     * The cast keeps only the low 16 bits of the id.
     */
    private void initLs(FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        byte[] cmd =
                data.encrypt(
                        ByteBuffer.allocate(3 /* 1b cmd + 2b nodeId */)
                                .order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0)
                                .putShort((short) getId())
                                .array());
        int cmdWriteStatus =
                getConnection().writeCharacteristic(cmdCharacteristic, cmd)
                        .get()
                        .getStatus();
        if (cmdWriteStatus != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Init ls status: " + cmdWriteStatus);
        }

        byte response = readResponse(data)[0];
        if (response != 0x00) {
            throw new DeviceErrorSource(
                    1, getId(), response & 0xff);
        }
    }

    /**
     * Writes the given descriptor value for the response characteristic through setNotification.
     * With needWait false the future is not awaited, so the call returns at once and its status is
     * not examined.
     */
    private void writeCharacteristic(byte[] descriptor, boolean needWait)
            throws InterruptedException, ExecutionException, StatusException {
        Future<DescriptorResponse> writeFuture =
                getConnection().setNotification(rspCharacteristic, descriptor);
        if (needWait) {
            int status = writeFuture.get().getStatus();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic status: " + status);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(RSP_UUID)) {
            try {
                // Waits up to 5 seconds for readResponse to be waiting; a notification that
                // arrives while no read is pending times out here and is dropped with a warning.
                responseExchanger.exchange(null, 5, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                Logger.warn(
                        "RMVer1Component",
                        "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.",
                        e);
            } catch (InterruptedException e) {
                // The interrupt is logged and its flag restored; the callback returns without
                // rethrowing.
                Thread thread = Thread.currentThread();
                Logger.error(
                        "RMVer1Component",
                        "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.",
                        e);
                thread.interrupt();
            }
        }
    }

    /**
     * The order matters: discovery fills the characteristic fields, and notifications must be on
     * before any command because readResponse waits for one. ExecutionException becomes
     * DeviceErrorSource(e, 2, id, 1) and TimeoutException becomes (e, 2, id, 2); other errors
     * propagate unchanged.
     */
    @Override
    public int execute(FirmwareInfo firmwareMetadata, FirmwareData data)
            throws InterruptedException, DeviceErrorSource {
        try {
            discoverCharacteristics();
            writeCharacteristic(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, true);
            initLs(data);
            int initFileResult = deleteFile(firmwareMetadata, data);
            writeCharacteristic(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, false);
            return initFileResult;
        } catch (ExecutionException e) {
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(e, 2, getId(), 2);
        }
    }
}
