/*
 * Runs a single-command firmware update over one BLE GATT characteristic that carries both the
 * command and the notified replies. performUpdate discovers the characteristic and enables its
 * notifications if they are off. It then writes a command holding the component id in plain bytes
 * plus the encrypted firmware version, and waits up to 60 s for a reply. onCharacteristicChanged
 * hands a reply to the waiting thread through an Exchanger only when the reply's first two bytes
 * match this component's id, and onDisconnected hands over null to end the wait.
 */
package firmware.update;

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

import protocol.FwUpdateService;

import logging.Logger;

import results.DiscoverResponse;

public final class FirmwareUpdateV2Component extends FirmwareUpdateComponent {
    private static final UUID SERVICE_UUID = FwUpdateService.SERVICE.getUuid();
    private static final UUID CMD_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 1);

    private BluetoothGattCharacteristic cmdCharacteristic;
    /**
     * Null except while a command waits for its reply. While it is null, onCharacteristicChanged
     * and onDisconnected skip the hand-over.
     */
    private Exchanger<byte[]> responseExchanger;
    private FirmwareData cipher;

    public FirmwareUpdateV2Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Returns null when onDisconnected wakes the wait. Throws TimeoutException after 60 s
     * with no reply.
     */
    private byte[] readResponse() throws InterruptedException, TimeoutException {
        // The both sides of an Exchanger must invoke the exchange method to successfully exchange
        // objects. Each side receives the object provided by the other side. Both sides then
        // continue stand-alone processing. Exchanger may be useful for applications that make use
        // of operations in which two threads need to fill out objects, which are used by both of
        // them.
        // The responseExchanger is used by current thread to wait response object from background
        // thread (the side that invoked a notification).
        return responseExchanger.exchange(null, 60000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the 3-byte payload is encrypted: the major version as a little-endian short, then the
     * minor version as a byte. The 3-byte header in front of it stays plain so replies can be
     * matched by id. It holds the id as a little-endian short and opcode 1, so for id 7 the header
     * is 07 00 01.
     */
    private void sendCommand(FirmwareInfo firmwareDetails) throws DeviceErrorSource {
        Objects.requireNonNull(firmwareDetails);
        ByteBuffer payloadBuffer = ByteBuffer.allocate(3);
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN)
                .putShort(firmwareDetails.getMajor())
                .put(firmwareDetails.getMinor());

        byte[] encryptedPayload = cipher.encrypt(payloadBuffer.array());
        byte[] header = ByteBuffer.allocate(encryptedPayload.length + 3)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) getId())
                .put((byte) 1)
                .put(encryptedPayload)
                .array();

        // A new Exchanger is installed before the write, so a reply notified right after the write
        // already finds one to hand over through.
        synchronized (this) {
            responseExchanger = new Exchanger<>();
        }
        getConnection().writeCharacteristic(cmdCharacteristic, header);
    }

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
        // The command characteristic has to allow read, write without response and notify, because
        // it carries both the command and the reply.
        int requiredProps = BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        if (!GattUtils.hasProperties(cmdCharacteristic.getProperties(), requiredProps)) {
            throw new CharacteristicPropertyException("Update fw rsp characteristic has no required properties. Required: " + requiredProps + ", found: " + cmdCharacteristic.getProperties());
        }
        // Notifications are enabled only when the discovery result reports them off. That
        // setNotification future is not awaited.
        if (!discoveryResponse.isNotificationEnabled(cmdCharacteristic)) {
            getConnection().setNotification(cmdCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
        if (!CMD_UUID.equals(characteristic.getUuid())) {
            return;
        }
        byte[] value = characteristic.getValue();
        ByteBuffer valueBuffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // The first two bytes of the reply hold the id, compared as an unsigned value. For
        // example, id 40000 is sent as the short -25536 and read back as -25536 & 0xffff = 40000.
        if (getId() != (valueBuffer.getShort() & 0xffff)) {
            // Not a response on sent command.
            return;
        }
        try {
            // The lock stops performUpdate from replacing or clearing the field between the null
            // check and the exchange. The lock stays held for up to 5 s while waiting for the
            // update thread.
            synchronized (this) {
                if (responseExchanger == null) {
                    return;
                }
                responseExchanger.exchange(value, 5000L, TimeUnit.MILLISECONDS);
            }
        } catch (TimeoutException e) {
            Logger.warn("PFVer2Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
        } catch (InterruptedException e2) {
            Thread currentThread = Thread.currentThread();
            Logger.error("PFVer2Component", "Thread ID: " + currentThread.getId() + ", name: " + currentThread.getName() + " interrupted.", e2);
            currentThread.interrupt();
        }
    }

    @Override
    public void onDisconnected(int status) {
        CharacteristicDispatcher.onDisconnected(this, status);
        try {
            // Reads the field once into a local, so clearing the field after the null check does
            // not affect the exchange that follows. No lock is taken here.
            Exchanger<byte[]> exchanger = responseExchanger;
            if (exchanger == null) {
                return;
            }
            exchanger.exchange(null, 5000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn("PFVer2Component", "Exchanging timeout reached. Looks like another thread is interrupted. Exchange aborted.", e);
        } catch (InterruptedException e2) {
            Thread currentThread = Thread.currentThread();
            Logger.error("PFVer2Component", "Thread ID: " + currentThread.getId() + ", name: " + currentThread.getName() + " interrupted.", e2);
            currentThread.interrupt();
        }
    }

    @Override
    public int performUpdate(FirmwareInfo firmwareDetails, FirmwareData cipherComponent) throws InterruptedException, DeviceErrorSource {
        Objects.requireNonNull(cipherComponent);
        cipher = cipherComponent;
        try {
            discoverCharacteristics();
            sendCommand(firmwareDetails);
            byte[] dataResult = readResponse();
            // Clearing the field makes later notifications with this id be ignored until the next
            // sendCommand.
            synchronized (this) {
                responseExchanger = null;
            }
            // Byte 2 of the reply, right after the two id bytes, is the status. The reply bytes
            // are used as received, without decryption.
            if (dataResult != null && dataResult[2] != 0) {
                throw new DeviceErrorSource("Perform firmware rsp status: " + dataResult[2], 1, getId(), dataResult[2]);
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
