package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;

/**
 * Хранилище подключений, которые могут быть использованы для совместных
 * операций.
 * <p>
 * Работает с контекстом приложения, не зависящим от жизненного цикла активити.
 * Это позволяет получить доступ к существующему соединению из любого класса
 * приложения.
 */
public final class ConnectionPool {

    private static volatile ConnectionPool instance;

    private final Context context;

    private final ConcurrentMap<BluetoothDevice, PooledConnection> connections;

    /**
     * Registered on the application context for the whole life of the singleton.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, @Nullable final Intent intent) {
            if (intent == null) {
                return;
            }

            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            // при выключении Bluetooth отключаем все устройства
            final int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Only STATE_TURNING_OFF triggers teardown, so connections close while the adapter is
            // still up. All other states are ignored.
            if (bleState != BluetoothAdapter.STATE_TURNING_OFF) {
                return;
            }

            disconnectAll();
        }
    };

    private ConnectionPool(@NonNull final Context context) {
        // Keeps the application context, so the pool never holds an activity.
        this.context = Objects.requireNonNull(context).getApplicationContext();
        connections = new ConcurrentHashMap<>();
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Возвращает единственный экземпляр пула.
     * @param context {@link Context}
     * @return {@link ConnectionPool}
     */
    public static ConnectionPool getInstance(@NonNull final Context context) {
        // Double-checked locking relies on instance being volatile. The context of any later call
        // is ignored.
        if (instance == null) {
            synchronized (ConnectionPool.class) {
                if (instance == null) {
                    instance = new ConnectionPool(context);
                }
            }
        }

        return instance;
    }

    /**
     * Отключает все устройства, поддерживаемые пулом, и очищает набор.
     */
    private void disconnectAll() {
        // Every pooled connection is shut down and dropped, along with its reference count.
        // Callers holding one get rejected commands. A later releaseConnection for that device
        // finds nothing and returns.
        final Iterator<Map.Entry<BluetoothDevice, PooledConnection>> iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<BluetoothDevice, PooledConnection> next = iterator.next();
            next.getValue().connection.disconnect();
            iterator.remove();
        }
    }

    /**
     * Возвращает существующее или создаёт новое подключение для данного
     * устройства.
     *
     * @param device {@link BluetoothDevice}
     * @return {@link GattConnection}
     */
    public synchronized GattConnection getConnection(@NonNull final BluetoothDevice device) {
        Logger.info("ConnectionPool", "Get connection for device: " + device.getAddress());

        // Creating a connection does not connect. The first enqueued command does.
        if (!connections.containsKey(device)) {
            Logger.verbose("ConnectionPool", "Connection for device " + device.getAddress() + " not found. Creating new...");
            final PooledConnection holder = new PooledConnection(context, device);
            connections.put(device, holder);
        }

        Logger.verbose("ConnectionPool", "Connection for device " + device.getAddress() + " already exist. Return it.");
        final PooledConnection holder = Objects.requireNonNull(connections.get(device));
        // Each getConnection must be matched by exactly one releaseConnection.
        holder.refCount.incrementAndGet();

        return holder.connection;
    }

    /**
     * Уменьшает счетчик ссылок на подключение. Когда ссылок не остается, удаляет
     * подключение из пула и отключается от устройства.
     * @param device {@link BluetoothDevice}
     */
    public synchronized void releaseConnection(@NonNull final BluetoothDevice device) {
        Logger.info("ConnectionPool", "Release connection " + device.getAddress());

        final PooledConnection holder = connections.get(device);
        if (holder == null) {
            return;
        }

        final int refCount = holder.refCount.decrementAndGet();
        if (refCount <= 0) {
            // Removes only this exact holder. A disconnected GattConnection cannot run new
            // commands, so the next getConnection creates a fresh one.
            connections.remove(device, holder);
            holder.connection.disconnect();
        }
    }

    private static final class PooledConnection {
        private final GattConnection connection;
        private final AtomicInteger refCount;

        private PooledConnection(@NonNull final Context context, @NonNull final BluetoothDevice device) {
            // Starts at 0, and the getConnection that creates it raises it to 1.
            refCount = new AtomicInteger(0);
            connection = new GattConnection(context, device);
        }
    }
}
