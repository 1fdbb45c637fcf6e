/*
 * Writes the given bytes to the characteristic's Client Characteristic Configuration descriptor
 * and waits for the device to confirm the write. execute finds the descriptor, stores the value in
 * it and starts the write, returning null at the first step that fails. Otherwise it blocks on an
 * Exchanger until onDescriptorWrite hands over a DescriptorResponse with the status and
 * descriptor. Only the remote descriptor is written here.
 */
package ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gatt.GattUtils;
import logging.Logger;
import results.DescriptorResponse;
import util.hex.Bytes;

/**
 * Writes the given value to the notification configuration descriptor of the characteristic.
 */
public class SetCharacteristicNotificationCommand extends BleCommand<DescriptorResponse> {
    private static final String TAG = "SetCharacteristicNotificationCommand";

    private final Exchanger<DescriptorResponse> resultExchanger = new Exchanger<>();

    private final BluetoothGattCharacteristic characteristic;
    /**
     * The raw descriptor bytes, written unchanged. The array is held by reference, so changing it
     * before execute runs changes what gets written.
     */
    private final byte[] value;

    public SetCharacteristicNotificationCommand(BluetoothGattCharacteristic characteristic, byte[] value) {
        this.characteristic = Objects.requireNonNull(characteristic);
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public boolean expectsResult() {
        return true;
    }

    @Override
    public DescriptorResponse execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + SetCharacteristicNotificationCommand.class.getSimpleName() + " for characteristic " +
                characteristic.getUuid() + " with value " + Bytes.toHex(value));

        // 0x2902: Client Characteristic Configuration descriptor
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUtils.uuidFromShort((short) 0x2902));
        // A characteristic without this descriptor cannot be configured, so null is returned
        // before any GATT operation starts.
        if (descriptor == null) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " notification descriptor not found.");
            return null;
        }
        // The value is stored on the descriptor object first, because writeDescriptor sends
        // whatever value the descriptor holds.
        if (!descriptor.setValue(value)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to set notification descriptor value " + Bytes.toHex(value));
            return null;
        }
        if (!gatt.writeDescriptor(descriptor)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to initiate write notification descriptor operation");
            return null;
        }

        // Blocks until onDescriptorWrite answers; if the timeout passes first, a TimeoutException
        // is thrown.
        return resultExchanger.exchange(null, timeout, timeUnit);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        try {
            // Any descriptor write reported to this instance is handed over. The one-second wait
            // lets the callback give up when execute is no longer waiting.
            resultExchanger.exchange(new DescriptorResponse(status, descriptor), 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(TAG, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(TAG, "", e);
        }
    }
}
