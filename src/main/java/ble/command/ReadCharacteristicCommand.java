/*
 * Reads one characteristic and returns the read status together with the characteristic. execute
 * starts the read, then parks on an Exchanger for up to the caller's timeout until
 * onCharacteristicRead hands over the result. Null means the read could not be started.
 */
package ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;
import results.CharacteristicResult;

/**
 * Reads the characteristic value.
 */
public class ReadCharacteristicCommand extends BleCommand<CharacteristicResult> {
    private static final String TAG = "ReadCharacteristicCommand";

    /**
     * execute offers null and receives the callback's result; the callback receives null back and
     * ignores it.
     */
    private final Exchanger<CharacteristicResult> resultExchanger = new Exchanger<>();

    private final BluetoothGattCharacteristic characteristic;

    public ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {
        this.characteristic = Objects.requireNonNull(characteristic);
    }
    @Override
    public boolean expectsResult() {
        return true;
    }

    @Override
    public CharacteristicResult execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + ReadCharacteristicCommand.class.getSimpleName() + " UUID " + characteristic.getUuid());
        if (!gatt.readCharacteristic(characteristic)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to initiate read characteristic operation.");
            return null;
        }
        // Throws TimeoutException when no read callback arrives within the timeout.
        return resultExchanger.exchange(null, timeout, timeUnit);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        try {
            // The characteristic wrapped here is the one passed to the callback, not the field. If
            // no caller is waiting within one second, the result is lost and a warning is logged.
            resultExchanger.exchange(new CharacteristicResult(status, characteristic), 1000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn(TAG, "", e);
        } catch (InterruptedException e) {
            Logger.error(TAG, "", e);
            Thread.currentThread().interrupt();
        }
    }
}
