/*
 * Every method has an empty default body, so an implementer overrides only the events it handles
 * and ignores the rest.
 */
package component;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Connection events a running component receives from its owner (FileManagerDevice, FirmwareData,
 * FirmwareUpdater). Each does nothing unless overridden.
 */
public interface ComponentCallback {

    default void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    default void onDisconnected(int status) {
    }

    default void onGattReacquired() {
    }
}
