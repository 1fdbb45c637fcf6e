/*
 * Shared machinery for listing reader files. Subclasses implement list using discover, find and
 * transceive, and execute wraps list so that failures of the GATT futures become
 * DeviceErrorSource. discover and find resolve the characteristics and enable notifications, and
 * transceive performs one request and reply. readEntry decodes one 23-byte entry from a buffer
 * whose byte order the caller has already set. Every GATT wait is bounded by 25 seconds.
 */
package copy;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.firmware.FirmwareInfo;
import auth.FirmwareData;
import ble.GattConnection;
import ble.command.WriteCharacteristicAwaitNotificationCommand;
import ble.command.WriteCharacteristicAwaitNotificationCommand.NotificationAction;
import component.BaseComponent;
import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;
import gatt.GattUtils;
import results.CharacteristicResult;
import results.DiscoverResponse;

/**
 * Lists the files stored on the reader. Every file is one entry of 23 bytes, little-endian:
 * major u16, minor u8, size u32, md5[16]. The list is asked for from index 0 on until the reader
 * answers that no file has the index.
 */
public abstract class CopyOperation extends BaseComponent {

    /**
     * Package-private, so only the operations in this package can extend it.
     */
    CopyOperation(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Adds the reader's files to out. Returns 0; a failed GATT call gives code 1 and a timeout
     * code 2.
     */
    public final int execute(Collection<FirmwareInfo> out, FirmwareData data)
            throws InterruptedException, DeviceErrorSource {
        try {
            list(out, data);
            return 0;
        } catch (ExecutionException e) {
            // Both wrapped cases pass 2 as the second argument, while status failures thrown from
            // list pass 1, so the two kinds of failure can be told apart.
            throw new DeviceErrorSource(e, 2, getId(), 1);
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(e, 2, getId(), 2);
        }
    }

    abstract void list(Collection<FirmwareInfo> out, FirmwareData data)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource;

    final DiscoverResponse discover() throws InterruptedException, ExecutionException, TimeoutException, StatusException {
        // Services are rediscovered on every call, and a GATT status other than success is thrown
        // as StatusException rather than returned.
        DiscoverResponse discovered = getConnection().discoverServices().get(25, TimeUnit.SECONDS);
        if (discovered.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("Discover attributes status: " + discovered.getStatus());
        }
        return discovered;
    }

    /**
     * Finds characteristic code of the service and checks its properties. Notifications are turned
     * on when properties include PROPERTY_NOTIFY.
     */
    final BluetoothGattCharacteristic find(DiscoverResponse discovered, UUID serviceUuid, short code, int properties)
            throws InterruptedException, ExecutionException, TimeoutException, DeviceErrorSource {
        BluetoothGattService service = discovered.getService(serviceUuid);
        if (service == null) {
            throw new NotFoundException("There is no such file manager service.");
        }
        // The characteristic UUID is derived from the service UUID and the short code; for
        // example, codes 1 and 2 give the command and response characteristics that
        // CopyVer1Operation uses.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUtils.deriveUuid(serviceUuid, code));
        if (characteristic == null) {
            throw new NotFoundException("There is no such file manager characteristic.");
        }
        // The characteristic's own flags are checked against the requested ones through
        // GattUtils.hasProperties, and the error message reports both values as decimal ints.
        if (!GattUtils.hasProperties(characteristic.getProperties(), properties)) {
            throw new CharacteristicPropertyException("Wrong file manager characteristic properties. Required: "
                    + properties + ", found: " + characteristic.getProperties());
        }
        // The descriptor is written only when the caller asked for NOTIFY and the discover
        // response does not already show notifications enabled. This avoids a redundant write on
        // every call.
        if (GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                && !discovered.isNotificationEnabled(characteristic)) {
            int status = getConnection().setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    .get(25, TimeUnit.SECONDS).getStatus();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new StatusException("Set characteristic status: " + status);
            }
        }
        return characteristic;
    }

    /**
     * Writes request to cmd, waits for the notification on rsp (when idPrefix, only one that starts
     * with this component's id) and returns rsp's value, read after the notification.
     */
    final byte[] transceive(BluetoothGattCharacteristic cmd, BluetoothGattCharacteristic rsp, byte[] request,
                            boolean idPrefix)
            throws InterruptedException, ExecutionException, TimeoutException, StatusException {
        // The handler is consulted for each notification while the command waits. SKIP ignores the
        // notification, and READ ends the wait by reading rsp.
        WriteCharacteristicAwaitNotificationCommand command = new WriteCharacteristicAwaitNotificationCommand(cmd, request,
                new WriteCharacteristicAwaitNotificationCommand.NotificationHandler() {
                    @Override
                    public NotificationAction classify(BluetoothGattCharacteristic characteristic) {
                        // Notifications on other characteristics are ignored, including those on
                        // cmd when cmd differs from rsp.
                        if (!rsp.getUuid().equals(characteristic.getUuid())) {
                            return NotificationAction.SKIP;
                        }
                        byte[] value = characteristic.getValue();
                        // With idPrefix set, the first two bytes are read as an unsigned
                        // little-endian 16-bit id; for example, bytes 0B 00 give 11. A frame
                        // shorter than two bytes, or one that names another interface, is skipped.
                        if (idPrefix && (value == null || value.length < 2
                                || (ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF) != getId())) {
                            return NotificationAction.SKIP;
                        }
                        return NotificationAction.READ;
                    }

                    @Override
                    public int getMtu() {
                        // The command takes the current MTU from the connection each time it asks.
                        return getConnection().getMtu();
                    }
                });
        // One 25-second limit covers the write, the notification and the read together. Exceeding
        // it throws TimeoutException, which execute maps to code 2.
        CharacteristicResult result = getConnection().enqueue(command).get(25, TimeUnit.SECONDS);
        if (result.getStatus() != BluetoothGatt.GATT_SUCCESS) {
            throw new StatusException("List files status: " + result.getStatus());
        }
        // The value is returned as received; each subclass decrypts whatever its frame format
        // requires.
        return result.getCharacteristic().getValue();
    }

    /**
     * Consumes exactly 23 bytes from the buffer's current position. The buffer's byte order
     * decides the endianness of major and size, and fewer remaining bytes throw
     * BufferUnderflowException.
     */
    static FirmwareInfo readEntry(ByteBuffer buffer) {
        short major = buffer.getShort();
        byte minor = buffer.get();
        int size = buffer.getInt();
        byte[] md5 = new byte[16];
        buffer.get(md5);
        return new FirmwareInfo(major, minor, size, md5);
    }
}
