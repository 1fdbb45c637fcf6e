/*
 * Base class for observers of one GattConnection. The constructor registers the instance with the
 * connection and close unregisters it. While registered, the connection calls the three empty
 * hooks for characteristic changes, disconnects and reacquired gatt.
 */
package ble;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Используется для наблюдения за событиями подключения, например:
 * {@link android.bluetooth.BluetoothGattCallback#onCharacteristicChanged(android.bluetooth.BluetoothGatt, BluetoothGattCharacteristic)}
 */
public abstract class ConnectionListener implements AutoCloseable {

    private final GattConnection connection;

    protected ConnectionListener(@NonNull final GattConnection connection) {
        Objects.requireNonNull(connection, "Connection is null");
        this.connection = connection;
        // Registration happens inside the constructor, so the connection can call a hook from its
        // callback thread before a subclass constructor has set its own fields.
        connection.addListener(this);
    }

    @Override
    public void close() {
        connection.removeListener(this);
    }

    /**
     * Возвращает подключение, к которому этот listener привязан.
     * @return {@link GattConnection}
     */
    @NonNull
    public GattConnection getConnection() {
        return connection;
    }

    protected void onCharacteristicChanged(@NonNull final BluetoothGattCharacteristic characteristic) {
    }

    /**
     * statusCode is the GATT status of the state change that ended the link, passed on unchanged.
     */
    protected void onDisconnected(final int statusCode) {
    }

    protected void onGattReacquired() {
    }
}
