/*
 * Immutable pair of a GATT status and the characteristic that a read or write reported. It keeps
 * the characteristic object itself, not a copy of its value.
 */
package results;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Outcome of a characteristic read or write: the GATT status and the characteristic it reports.
 */
public final class CharacteristicResult {
    private final int status;
    private final BluetoothGattCharacteristic characteristic;

    public CharacteristicResult(int status, BluetoothGattCharacteristic characteristic) {
        this.status = status;
        this.characteristic = characteristic;
    }

    public int getStatus() {
        return status;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
