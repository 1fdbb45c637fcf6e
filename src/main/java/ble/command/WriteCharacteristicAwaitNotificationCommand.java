package ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gatt.GattUtils;
import logging.Logger;
import results.CharacteristicResult;
import util.hex.Bytes;

/**
 * The commands writes data to characteristic and then waits for its notification if write result code is {@link BluetoothGatt#GATT_SUCCESS}.
 * The action taken on a received notification is chosen by the {@link NotificationHandler}:
 * <ol>
 *     <li>{@link NotificationAction#SKIP} - ignore the notification.</li>
 *     <li>{@link NotificationAction#GET} - read characteristic's value directly from the received notification.</li>
 *     <li>{@link NotificationAction#READ} - perform one more read operation on characteristic with {@link BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)} method.</li>
 * </ol>
 */
public class WriteCharacteristicAwaitNotificationCommand extends BleCommand<CharacteristicResult> {
    private static final String TAG = "WriteCharacteristicAwaitNotificationCommand";

    /**
     * Counts three events: write callback, notification and read callback. Every path must reach
     * three in total. A failed write counts all three, GET counts two on the notification, and
     * READ counts one there and one on the read. The latch cannot be reset, so a second execute
     * would not wait.
     */
    private final CountDownLatch completionLatch = new CountDownLatch(3);

    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;
    /**
     * Always null with the shown constructor, so execute always picks the write type from the
     * properties.
     */
    private final Integer writeType;
    private final NotificationHandler handler;

    /**
     * Volatile because callbacks set it on another thread and execute reads it after the latch
     * opens.
     */
    private volatile CharacteristicResult result;

    public WriteCharacteristicAwaitNotificationCommand(BluetoothGattCharacteristic characteristic, byte[] value, NotificationHandler handler) {
        this.characteristic = Objects.requireNonNull(characteristic);
        this.value = Objects.requireNonNull(value);
        this.writeType = null;
        this.handler = Objects.requireNonNull(handler);
    }

    @Override
    public boolean expectsResult() {
        return true;
    }

    @Override
    public CharacteristicResult execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + WriteCharacteristicAwaitNotificationCommand.class.getSimpleName() + " for characteristic " +
                characteristic.getUuid() + " with " + Bytes.toHex(value));

        final int properties = characteristic.getProperties();
        // setWriteType changes the passed characteristic object, so the chosen type stays on it
        // after this command.
        if (writeType == null) {
            if (GattUtils.hasAnyProperty(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS
                    | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                // One ATT write carries the MTU minus a 3-byte header. With MTU 23, values up to
                // 20 bytes fit.
                if (value.length <= handler.getMtu() - 3) {
                    if (GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (!GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    }
                } else if (GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)) {
                    // Longer values use the default type, except signed-only characteristics
                    // without extended properties.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else if (!GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                    Logger.warn(TAG, "It is impossible to write such long value using default write types. Queued write will be used instead.");
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                }
            } else {
                Logger.warn(TAG, "Characteristic " + characteristic.getUuid() + " does not contain any write property. \"Write Command\" or \"Queued Write\" will be used by default.");
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        } else {
            characteristic.setWriteType(writeType);
        }

        if (!characteristic.setValue(value)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to set characteristic value: " + Arrays.toString(value));
            return null;
        }

        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to start write characteristic operation.");
            return null;
        }
        // Throws if any expected callback is missing, even when the write itself succeeded.
        if (!completionLatch.await(timeout, timeUnit)) {
            throw new TimeoutException();
        }
        // Holds the last value set. A notification arriving before the write callback is
        // overwritten by the write status.
        return this.result;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        final NotificationAction action = handler.classify(characteristic);
        // SKIP counts nothing, so the command keeps waiting for a later notification or the
        // timeout.
        switch (action) {
            case GET:
                this.result = new CharacteristicResult(BluetoothGatt.GATT_SUCCESS, characteristic);
                completionLatch.countDown(); // notification received
                break;
            case READ:
                completionLatch.countDown(); // notification received
                // If the read cannot start, break reaches the shared countdown below in place of
                // the read callback.
                if (!gatt.readCharacteristic(characteristic)) {
                    Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to initiate read characteristic operation.");
                    break;
                }
                // onCharacteristicRead counts the third event.
                return;
            default:
                return;
        }
        // no read callback will follow
        completionLatch.countDown();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        this.result = new CharacteristicResult(status, characteristic);
        completionLatch.countDown();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        this.result = new CharacteristicResult(status, characteristic);
        // Counts the write event whatever the status.
        completionLatch.countDown();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            // if the status is not SUCCESS, then onCharacteristicChanged() and onCharacteristicRead() won't be called
            completionLatch.countDown(); // onCharacteristicChanged
            completionLatch.countDown(); // onCharacteristicRead
        }
    }

    /**
     * Modes of the characteristic reading.
     */
    public enum NotificationAction {
        /**
         * Get characteristic value directly from the notification.
         */
        GET,
        /**
         * Ignore notification and do not perform additional read operation.
         */
        SKIP,
        /**
         * Read characteristic value after receiving notification.
         */
        READ
    }

    /**
     * The implementation of this interface chooses the actions
     * which must be performed after receiving the characteristic notification.
     */
    public interface NotificationHandler {
        /**
         * Checks the characteristic and chooses an appropriate action
         *
         * @param characteristic a characteristic that asks for additional action
         * @return the action to be performed
         */
        NotificationAction classify(BluetoothGattCharacteristic characteristic);

        /**
         * Actual GATT MTU value
         *
         * @return MTU size in bytes
         */
        int getMtu();
    }
}
