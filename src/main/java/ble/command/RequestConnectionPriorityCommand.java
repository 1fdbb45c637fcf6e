/*
 * Asks the stack to change the connection priority and returns at once without waiting for a
 * callback, so timeout and timeUnit are unused and the result is always null.
 */
package ble.command;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.TimeUnit;

import logging.Logger;

public class RequestConnectionPriorityCommand extends BleCommand<Void> {
    private static final String TAG = "RequestConnectionPriorityCommand";

    private final int priority;

    public RequestConnectionPriorityCommand(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean expectsResult() {
        return false;
    }

    @Override
    public Void execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) {
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + RequestConnectionPriorityCommand.class.getSimpleName() + " priority: " + priority);
        // A rejected request is only logged, so the caller cannot tell it from success.
        if (!gatt.requestConnectionPriority(priority)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible request connection priority: " + priority);
        }
        return null;
    }
}
