/*
 * Static counterparts of the ComponentCallback default methods. Each takes the callback as its
 * first argument and, like those defaults, does nothing, so subclasses can call them before their
 * own handling.
 */
package component;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The default handling of ComponentCallback events, for overrides in classes that cannot call
 * {@code ComponentCallback.super} because the interface is not their direct one.
 */
public final class CharacteristicDispatcher {

    private CharacteristicDispatcher() {
    }

    public static void onCharacteristicChanged(ComponentCallback callback, BluetoothGattCharacteristic characteristic) {
    }

    public static void onDisconnected(ComponentCallback callback, int status) {
    }

    public static void onGattReacquired(ComponentCallback callback) {
    }
}
