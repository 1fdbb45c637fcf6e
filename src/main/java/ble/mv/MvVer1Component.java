package ble.mv;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ble.GattConnection;

import gatt.GattUtils;

import results.DescriptorResponse;
import results.DiscoverResponse;

import logging.Logger;

import errors.CharacteristicPropertyException;
import errors.DeviceErrorSource;
import errors.NotFoundException;
import errors.StatusException;

import protocol.FwUpdateService;

import component.CharacteristicDispatcher;

import auth.FirmwareData;

public final class MvVer1Component extends MvCommand {

    private static final UUID SERVICE_UUID = FwUpdateService.SERVICE.getUuid();
    private static final UUID CHARACTERISTIC_UUID = GattUtils.deriveUuid(SERVICE_UUID, (short) 0x0001);

    private volatile Exchanger<byte[]> exchanger;

    public MvVer1Component(GattConnection connection, int id) {
        super(connection, id);
    }

    /**
     * Only values on the command characteristic whose leading little-endian short equals getId()
     * are passed on, with that two-byte id stripped.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
        if (!CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue()).order(ByteOrder.LITTLE_ENDIAN);
        if (getId() != (buffer.getShort() & 0xffff)) {
            return;
        }
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // When no sendCommand is waiting, the exchanger is null and the notification is dropped.
        try {
            // Held under the lock so the exchanger cannot be cleared between the null check and
            // the exchange. The call blocks this thread until sendCommand's exchange pairs with
            // it, for at most 5 seconds.
            synchronized (this) {
                if (exchanger != null) {
                    exchanger.exchange(data, 5L, TimeUnit.SECONDS);
                }
            }
        } catch (TimeoutException e) {
            // No sendCommand took the reply, as for a duplicate one; it is dropped.
        } catch (InterruptedException e) {
            // An interrupted hand-off is only logged, and the notification's data is lost.
            Thread thread = Thread.currentThread();
            Logger.error("MVVer1Component", "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.", e);
        }
    }

    /**
     * Discovery, enabling notifications and the reply each wait up to 5 seconds. A reply code of 0,
     * 6 or 4 maps to 0, 1 or 2. Any other code, or a timeout, raises DeviceErrorSource.
     */
    @Override
    public int sendCommand(short srcMajor, byte srcMinor, short dstMajor, byte dstMinor, FirmwareData data)
            throws InterruptedException, DeviceErrorSource {

        int mask = BluetoothGattCharacteristic.PROPERTY_READ |
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE |
                BluetoothGattCharacteristic.PROPERTY_NOTIFY;

        try {
            DiscoverResponse response = getConnection().discoverServices().get(5L, TimeUnit.SECONDS);
            BluetoothGattService service = response.getService(SERVICE_UUID);
            if (service == null) {
                throw new NotFoundException("Service " + SERVICE_UUID + " not found.");
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            if (characteristic == null) {
                throw new NotFoundException("Characteristic " + CHARACTERISTIC_UUID + " not found.");
            }
            if (!GattUtils.hasProperties(characteristic.getProperties(), mask)) {
                throw new CharacteristicPropertyException("Wrong characteristic " + CHARACTERISTIC_UUID + " properties: "
                        + characteristic.getProperties());
            }
            if (!response.isNotificationEnabled(characteristic)) {
                DescriptorResponse dsp = getConnection()
                        .setNotification(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        .get(5L, TimeUnit.SECONDS);
                int status = dsp.getStatus();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    throw new StatusException("Set characteristic notification status: " + status);
                }
            }

            // Six little-endian bytes: srcMajor (2), srcMinor (1), dstMajor (2), dstMinor (1). For
            // example, a srcMajor of 0x0102 is written as 02 01.
            ByteBuffer plainParams = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(srcMajor).put(srcMinor).putShort(dstMajor).put(dstMinor);

            byte[] param = data.encrypt(plainParams.array());
            // The 3 extra bytes are the two-byte id and the one-byte command code. For example, a
            // 16-byte encrypted block gives a 19-byte request.
            ByteBuffer requestBuffer = ByteBuffer.allocate(3 + param.length)
                    .order(ByteOrder.LITTLE_ENDIAN);

            // id, command code 7, encrypted parameters
            requestBuffer
                    .putShort((short) getId())
                    .put((byte) 7)
                    .put(param);

            byte[] request = requestBuffer.array();

            // Installed before the write, so a reply arriving right after it finds a partner
            // instead of being dropped.
            synchronized (this) {
                exchanger = new Exchanger<>();
            }

            getConnection().writeCharacteristic(characteristic, request);
            // Waits up to 5 seconds for onCharacteristicChanged to hand over the reply bytes that
            // follow the id.
            byte[] rsp = exchanger.exchange(null, 5L, TimeUnit.SECONDS);

            synchronized (this) {
                exchanger = null;
            }

            // Map the device's response code to the result code
            switch (rsp[0]) {
                case 0:
                    return 0;
                case 6:
                    return 1;
                case 4:
                    return 2;
                default:
                    throw new DeviceErrorSource("Mv response code: " + rsp[0], 1, getId(), rsp[0]);
            }
        } catch (TimeoutException e) {
            throw new DeviceErrorSource(e, 2, getId(), 0);
        } catch (ExecutionException e) {
            // Failures from the discovery or descriptor futures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
