package ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents Bluetooth GATT command.
 * Methods of the {@link BluetoothGattCallback} must be overridden in order to properly handle
 * the operation result.
 *
 * @param <T> command results, the value can be null
 */
public abstract class BleCommand<T> extends BluetoothGattCallback {

    /**
     * Executes GATT command
     *
     * @param gatt     an active {@link BluetoothGatt}
     * @param timeout  operation timeout
     * @param timeUnit {@link TimeUnit} of the timeout
     * @throws InterruptedException an operation has been interrupted
     * @throws TimeoutException     the specified timeout is elapsed
     */
    public abstract T execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException;

    /**
     * Defines whether the command produces result.
     *
     * @return {@code true} if result must be returned, {@code false} - otherwise.
     */
    public abstract boolean expectsResult();
}
