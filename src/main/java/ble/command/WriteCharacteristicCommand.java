/*
 * Writes a byte value to a characteristic and, once onCharacteristicWrite fires, returns the write
 * status with the characteristic. execute first picks a write type from the characteristic's
 * properties and the MTU, stores the value, and starts the write. It then blocks on an Exchanger
 * until the callback hands over the result. Null is returned when the value cannot be set or the
 * write cannot start, and a TimeoutException is thrown when no callback arrives in time.
 */
package ble.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gatt.GattUtils;
import logging.Logger;
import results.CharacteristicResult;
import util.hex.Bytes;

/**
 * Commands writes value to the characteristic.
 * Write operation completes when {@link android.bluetooth.BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)}
 * is called.
 * The write type is selected according to {@link BluetoothGattCharacteristic#getProperties()} and the MTU.
 */
public class WriteCharacteristicCommand extends BleCommand<CharacteristicResult> {
    private static final String TAG = "WriteCharacteristicCommand";

    /**
     * execute offers null and receives the callback's result; the callback receives null back.
     */
    private final Exchanger<CharacteristicResult> resultExchanger;
    private final BluetoothGattCharacteristic characteristic;
    private final byte[] value;
    private final MtuReader mtuReader;
    /**
     * The only constructor sets this to null, so the write type is always derived inside execute.
     */
    private final Integer writeType;

    public WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic, byte[] value, MtuReader mtuReader) {
        this.characteristic = Objects.requireNonNull(characteristic);
        this.value = Objects.requireNonNull(value);
        this.writeType = null;
        this.mtuReader = Objects.requireNonNull(mtuReader);
        this.resultExchanger = new Exchanger<>();
    }

    @Override
    public boolean expectsResult() {
        return true;
    }

    @Override
    public CharacteristicResult execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + WriteCharacteristicCommand.class.getSimpleName() + " for characteristic " +
                characteristic.getUuid() + " with value " + Bytes.toHex(value));

        if (writeType == null) {
            final int properties = characteristic.getProperties();
            // Any one of these bits counts as writable. A characteristic with none of them still
            // gets the default type in the last else.
            if (GattUtils.hasAnyProperty(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS
                    | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                // The MTU is read at execute time, not at construction, so an MTU change made by
                // an earlier command is taken into account.
                final int mtu = mtuReader.getMtu();
                // One ATT write carries the MTU minus 3 header bytes (opcode and handle). Example:
                // with an MTU of 23, a 20-byte value takes this branch and a 21-byte value takes
                // the long-value branch below.
                if (value.length <= mtu - 3) {
                    // For short values, write-without-response is preferred, then plain write.
                    // Signed write is chosen only when the characteristic offers signed write but
                    // not write-without-response.
                    if (GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (!GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                    }
                } else if (GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS)
                        || !GattUtils.hasProperties(properties, BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) {
                    // Long values use the default type when extended properties are present or
                    // signed write is absent. Only a signed-write characteristic without extended
                    // properties gets the signed type.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                }
            } else {
                Logger.warn(TAG, "Characteristic " + characteristic.getUuid() + " does not contain any write property. \"Write Command\" or \"Queued Write\" will be used by default.");
                // The default type is also used when no write property is set, so the write is
                // still attempted.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
        } else {
            characteristic.setWriteType(writeType);
        }

        // The write type chosen above is set on the characteristic object itself, so it stays
        // there for later users of the same object.
        if (!characteristic.setValue(value)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to set characteristic " + characteristic.getUuid() + " value: " + Bytes.toHex(value));
            return null;
        }

        if (!gatt.writeCharacteristic(characteristic)) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to initiate write characteristic operation.");
            return null;
        }

        // The timeout covers only the wait for the write callback, not the steps above.
        return resultExchanger.exchange(null, timeout, timeUnit);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        try {
            // If execute has stopped waiting, this exchange gives up after one second and the
            // result is only logged, so a late callback blocks the callback thread for no longer
            // than that.
            resultExchanger.exchange(new CharacteristicResult(status, characteristic), 1000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error(TAG, "", e);
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            Logger.warn(TAG, "", e);
        }
    }

    /**
     * Defines interface for obtaining MTU value
     */
    public interface MtuReader {
        /**
         * Obtain MTU value
         *
         * @return MTU in bytes
         */
        int getMtu();
    }
}
