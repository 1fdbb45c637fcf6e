/*
 * Connects to a device by calling connectGatt and blocking the calling thread until the connection
 * state callback reports the outcome through an Exchanger. connect stores the new gatt, then waits
 * on the exchanger. onConnectionStateChange, running on the Bluetooth callback thread, offers
 * CONNECTED or FAILED and waits at most 3000 ms for connect to take it. abort disconnects and
 * closes the last stored gatt. The instance monitor guards the gatt field and also serializes
 * abort with the callback.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;

/**
 * Стандартный метод подключения к Gatt устройству. Обертка над
 * {@link BluetoothDevice#connectGatt(Context, boolean, BluetoothGattCallback)}
 */
public final class DefaultGattFactory extends GattFactory {

    /**
     * Rendezvous point: connect hands over null and receives the result, while the callback hands
     * over the result and receives null.
     */
    private final Exchanger<ConnectResult> exchanger;

    private volatile BluetoothGatt gatt;

    DefaultGattFactory() {
        exchanger = new Exchanger<>();
    }

    /**
     * Отключает и закрывает gatt, созданный последним запросом подключения.
     */
    @Override
    protected void abort() {
        Logger.info("DefaultGattFactory", "on abort");
        synchronized (this) {
            if (gatt != null) {
                Logger.info("DefaultGattFactory", "gatt not null, trying to close it.");
                gatt.disconnect();
                gatt.close();
            }
        }
    }

    /**
     * Запрашивает подключение и ждет его результата из
     * {@link #onConnectionStateChange(BluetoothGatt, int, int)}. Возвращает
     * null, если подключиться не удалось.
     * @param context  {@link Context}
     * @param device   {@link BluetoothDevice}
     * @param callback {@link BluetoothGattCallback}
     * @return {@link BluetoothGatt}
     */
    @Override
    protected BluetoothGatt connect(final Context context, final BluetoothDevice device,
                                    final BluetoothGattCallback callback) throws InterruptedException {
        Logger.verbose("DefaultGattFactory", "on new gatt requested");

        synchronized (this) {
            // autoConnect is false, so this is a direct connection attempt; the handle is stored
            // under the lock so that abort can reach it.
            gatt = device.connectGatt(context, false, callback);
        }

        // No timeout on this side: it waits until the callback offers a result or the thread is
        // interrupted, for example by the executor shutdown in GattConnection.disconnect, which
        // ends connect with InterruptedException.
        final ConnectResult status = exchanger.exchange(null);
        Logger.verbose("DefaultGattFactory", "Exchanged status: " + status);

        if (status == ConnectResult.CONNECTED) {
            return gatt;
        }

        return null;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onConnectionStateChange(@NonNull final BluetoothGatt gatt, final int status, final int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Logger.verbose("DefaultGattFactory", "on connection state change status: " + status + ", state: " + newState);

        synchronized (this) {
            try {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                    exchanger.exchange(ConnectResult.CONNECTED, 3000L, TimeUnit.MILLISECONDS);
                } else {
                    // On failure the gatt is closed here and connect returns null. A link reported
                    // as connected but with an error status is disconnected before being closed.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        gatt.disconnect();
                    }

                    gatt.close();
                    exchanger.exchange(ConnectResult.FAILED, 3000L, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                final Thread thread = Thread.currentThread();
                Logger.error("DefaultGattFactory",
                        "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.", e);
                thread.interrupt();
            } catch (TimeoutException e) {
                // Reached when no connect call takes the result within 3000 ms; the result is then
                // dropped.
                Logger.verbose("DefaultGattFactory", "Exchanging timeout reached. Looks like another thread is interrupted.");
            }
        }
    }

    private enum ConnectResult {
        CONNECTED,
        FAILED
    }
}
