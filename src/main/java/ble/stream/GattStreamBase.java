package ble.stream;

import android.bluetooth.BluetoothGattCharacteristic;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;

import ble.GattConnection;

import component.CharacteristicDispatcher;
import component.ComponentCallback;

/**
 * InputStream driven by GATT events. Every characteristic change and reacquired connection is
 * forwarded to CharacteristicDispatcher with this stream as the listener.
 */
public abstract class GattStreamBase extends InputStream implements ComponentCallback {

    private final GattConnection connection;
    /**
     * The interface id, fixed at construction. GattDownloadStream sends it as the request id.
     */
    private final int id;

    public GattStreamBase(GattConnection connection, int id) {
        Intrinsics.checkNotNullParameter(connection, "connection");
        this.connection = connection;
        this.id = id;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        CharacteristicDispatcher.onCharacteristicChanged(this, characteristic);
    }

    @Override
    public void onGattReacquired() {
        CharacteristicDispatcher.onGattReacquired(this);
    }

    public final GattConnection getConnection() {
        return connection;
    }

    public final int getId() {
        return id;
    }

}
