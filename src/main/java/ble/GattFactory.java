package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Фабрика gatt подключений для {@link GattConnection}. По умолчанию
 * используется {@link DefaultGattFactory}.
 */
public abstract class GattFactory extends BluetoothGattCallback {

    /**
     * Прерывает ожидающее подключение
     */
    protected abstract void abort();

    /**
     * Сформировать новое соединение с устройством
     */
    protected abstract BluetoothGatt connect(@NonNull Context context,
                                             @NonNull BluetoothDevice device, @NonNull BluetoothGattCallback callback)
            throws InterruptedException;
}
