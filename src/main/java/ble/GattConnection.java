/*
 * Manages one BLE device link. Commands submitted through enqueue run one at a time on a
 * single-thread executor; each obtains a connected BluetoothGatt from the factory, retrying until
 * it gets one, then executes with a 25 s limit. One BluetoothGattCallback routes every platform
 * event. While the gatt field is null, events go to the factory; otherwise they go to the command
 * waiting for a result, and characteristic changes also go to the listeners. A disconnect or error
 * state resets the connection state and notifies listeners. The instance monitor guards the shared
 * fields, and disconnect shuts the executor down permanently.
 */
package ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import gatt.GattUtils;
import results.CharacteristicResult;
import results.DescriptorResponse;
import results.DiscoverResponse;
import results.MtuResult;
import logging.Logger;
import ble.command.BleCommand;
import ble.command.DiscoverServicesCommand;
import ble.command.IncreaseMtuCommand;
import ble.command.ReadCharacteristicCommand;
import ble.command.RequestConnectionPriorityCommand;
import ble.command.SetCharacteristicNotificationCommand;
import ble.command.WriteCharacteristicCommand;

/**
 * Подключение к BLE устройству. Распределяет коллбеки Gatt между фабрикой,
 * текущей командой и зарегистрированными слушателями. Выполняет команды
 * последовательно через {@link #enqueue(BleCommand)}
 */
public class GattConnection {

    private static final String LOG_TAG = "Connection";

    private final BluetoothDevice device;

    private final Context context;

    /**
     * Starts at 23 and returns to 23 after every disconnect. onMtuChanged overwrites it with
     * whatever value the platform reports, even when the status is a failure.
     */
    private volatile int mtu;

    /**
     * Обеспечивает последовательное выполнение даже множественных операций, целью
     * которых является данный {@link #device}
     */
    private final ExecutorService executor;

    /** Используем синхронизированный набор для каждого подключения устройства */
    private final Set<ConnectionListener> listeners;

    /** Характеристики с включенной нотификацией или индикацией. */
    private final Collection<UUID> notifyingCharacteristics;

    /**
     * Connected handle. Null means no link yet or the link was lost; that null is what routes
     * callbacks to the factory and makes obtainGatt reconnect.
     */
    private volatile BluetoothGatt gatt;

    /**
     * Set only by a successful onServicesDiscovered and cleared on disconnect;
     * DiscoverServicesCommand reads it through the cache.
     */
    private volatile boolean servicesDiscovered;

    /** Первое получение gatt не сообщается слушателям как повторное */
    private volatile boolean firstConnection;

    /**
     * Фабрика, через которую запрашивается gatt токен. Пока токена нет, получает
     * коллбеки gatt.
     */
    private volatile GattFactory factory;

    /**
     * Команда, ожидающая ответа gatt. Получает коллбеки gatt, пока выполняется.
     */
    private volatile BleCommand<?> currentOperation = null;

    /**
     * Every callback body runs under the GattConnection monitor, so routing decisions see gatt and
     * currentOperation consistently with executeOperation and disconnect.
     */
    @SuppressLint("MissingPermission")
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(@NonNull final BluetoothGatt gatt,
                                            @NonNull final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            synchronized (GattConnection.this) {
                // пока gatt токен не получен, событие получает фабрика
                if (GattConnection.this.gatt == null) {
                    // While a connection is being made, the event goes only to the factory;
                    // neither listeners nor the command see it.
                    factory.onCharacteristicChanged(gatt, characteristic);
                    return;
                }

                // The waiting command sees the change first, then the listeners; listeners receive
                // changes even when no command is running.
                if (currentOperation != null) {
                    currentOperation.onCharacteristicChanged(gatt, characteristic);
                }

                // Listeners run on the Bluetooth callback thread while the monitor is held, so a
                // listener that blocks delays every other callback and every caller of a
                // synchronized method such as getMtu or addListener.
                for (final ConnectionListener listener : listeners) {
                    listener.onCharacteristicChanged(characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicRead(@NonNull final BluetoothGatt gatt,
                                         @NonNull final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            synchronized (GattConnection.this) {
                Logger.debug(
                        LOG_TAG,
                        gatt.getDevice().getAddress() + " read characteristic " + characteristic.getUuid() + " status: "
                                + status);
                // Routing shared by the remaining callbacks: the factory while gatt is null,
                // otherwise the waiting command, and otherwise the event is dropped.
                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(@NonNull final BluetoothGatt gatt,
                                          @NonNull final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (GattConnection.this) {
                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(@NonNull final BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Logger.debug(LOG_TAG, gatt.getDevice().getAddress() + " new connection state: " + newState + ", status: "
                    + status);
            synchronized (GattConnection.this) {
                // если токен отсутствует, значит подключение происходит через фабрику
                if (GattConnection.this.gatt == null) {
                    factory.onConnectionStateChange(gatt, status, newState);
                    return;
                }

                // при ошибке: если соединение еще активно - отключаемся, иначе освобождаем токен
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Error while the link is still up: only request a disconnect, and leave the
                    // cleanup to the state callback that follows.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        gatt.disconnect();
                        return;
                    }

                    // Cleanup returns fields to their constructor values except firstConnection,
                    // so the next obtainGatt reconnects and reports onGattReacquired. Clearing
                    // currentOperation stops later events from reaching the command that was
                    // waiting.
                    gatt.close();
                    mtu = 23;
                    servicesDiscovered = false;
                    GattConnection.this.gatt = null;
                    notifyingCharacteristics.clear();
                    currentOperation = null;

                    for (final ConnectionListener listener : listeners) {
                        // Listeners receive the failing GATT status here.
                        listener.onDisconnected(status);
                    }

                    return;
                }

                // Success status with DISCONNECTED is an orderly disconnect and gets the same
                // cleanup; listeners receive GATT_SUCCESS (0). Other states reported with success
                // are ignored.
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    gatt.close();
                    mtu = 23;
                    servicesDiscovered = false;
                    GattConnection.this.gatt = null;
                    notifyingCharacteristics.clear();
                    currentOperation = null;

                    for (final ConnectionListener listener : listeners) {
                        listener.onDisconnected(status);
                    }
                }
            }
        }

        @Override
        public void onDescriptorRead(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattDescriptor descriptor,
                                     final int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            synchronized (GattConnection.this) {
                Logger.debug(
                        LOG_TAG,
                        gatt.getDevice().getAddress() + " read descriptor " + descriptor.getUuid() + " status: "
                                + status);
                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(@NonNull final BluetoothGatt gatt,
                                      @NonNull final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            synchronized (GattConnection.this) {
                Logger.debug(
                        LOG_TAG,
                        gatt.getDevice().getAddress() + " write descriptor " + descriptor.getUuid() + " status: "
                                + status);

                // A successful write to the descriptor that setNotification requires updates the
                // platform notification flag and notifyingCharacteristics before the command is
                // told. This happens even while the factory is still connecting.
                if (status == BluetoothGatt.GATT_SUCCESS
                        && descriptor.getUuid().equals(GattUtils.uuidFromShort((short) 0x2902))) {
                    final byte[] value = descriptor.getValue();
                    final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

                    // A null descriptor value is treated the same as a disable request.
                    if (value == null || Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        // отключение нотификации
                        gatt.setCharacteristicNotification(characteristic, false);
                        notifyingCharacteristics.remove(characteristic.getUuid());
                    } else if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                            || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // включение нотификации или индикации
                        gatt.setCharacteristicNotification(characteristic, true);
                        notifyingCharacteristics.add(characteristic.getUuid());
                    } else {
                        Logger.warn(LOG_TAG,
                                "Unexpected value " + Arrays.toString(value) + " for notification descriptor.");
                    }
                }

                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onMtuChanged(@NonNull final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            Logger.debug(LOG_TAG, gatt.getDevice().getAddress() + " MTU changed " + mtu + ", status: " + status);
            synchronized (GattConnection.this) {
                // Stored before routing, so getMtu reflects the reported value even on failure or
                // while the factory is connecting.
                GattConnection.this.mtu = mtu;
                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onReadRemoteRssi(@NonNull final BluetoothGatt gatt, final int rssi, final int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            synchronized (GattConnection.this) {
                Logger.debug(LOG_TAG, gatt.getDevice().getAddress() + " read rssi " + rssi + ", status: " + status);
                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onReadRemoteRssi(gatt, rssi, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(@NonNull final BluetoothGatt gatt, final int status) {
            super.onReliableWriteCompleted(gatt, status);
            synchronized (GattConnection.this) {
                Logger.debug(LOG_TAG,
                        gatt.getDevice().getAddress() + " reliable write completed. Status: " + status);
                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onServicesDiscovered(@NonNull final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            Logger.debug(LOG_TAG, gatt.getDevice().getAddress() + " services discovered status: " + status);
            synchronized (GattConnection.this) {
                // Only turns true here; a failed discovery leaves an earlier true in place until
                // the next disconnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    servicesDiscovered = true;
                }

                final BluetoothGattCallback callback;
                if (GattConnection.this.gatt == null) {
                    callback = factory;
                } else if (currentOperation == null) {
                    return;
                } else {
                    callback = currentOperation;
                }
                callback.onServicesDiscovered(gatt, status);
            }
        }
    };

    GattConnection(@NonNull final Context context, @NonNull final BluetoothDevice device) {
        this(context, device, new DefaultGattFactory());
    }

    GattConnection(@NonNull final Context context, @NonNull final BluetoothDevice device,
                   @NonNull final GattFactory factory) {
        Objects.requireNonNull(context, "Context is null");
        Objects.requireNonNull(device, "BluetoothDevice is null");
        // One thread per connection: commands for this device never overlap, while connections to
        // other devices run independently.
        executor = Executors.newSingleThreadExecutor(new GattThreadFactory());
        // Makes the first handle obtained silent, so listeners hear onGattReacquired only for
        // later reconnections.
        firstConnection = true;
        mtu = 23;
        listeners = Collections.synchronizedSet(new HashSet<>());
        this.context = context;
        this.device = device;
        notifyingCharacteristics = Collections.synchronizedSet(new HashSet<>());
        // Routed through the setter so the same null check and lock apply.
        setGattFactory(factory);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof GattConnection)) {
            return false;
        }

        final GattConnection otherConnection = (GattConnection) o;
        // Equality and hash depend only on the device, so two connection objects for one device
        // compare equal regardless of their state.
        return device.equals(otherConnection.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    /**
     * Регистрирует колбека для получения требуемых событий.
     * @param listener {@link ConnectionListener}
     */
    final synchronized void addListener(@NonNull final ConnectionListener listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
    }

    /**
     * Ищет текущий доступный токен Gatt или запрашивает новый, если токен
     * отсутствует.
     * @return {@link BluetoothGatt}
     * @throws InterruptedException Если произошло прерывание потока запроса нового
     *                              токена.
     */
    private BluetoothGatt obtainGatt() throws InterruptedException {
        final BluetoothGatt gatt;
        synchronized (this) {
            // Snapshot under the lock; a non-null handle skips the loop entirely.
            gatt = this.gatt;
        }

        BluetoothGatt newToken = gatt;
        // Each null from the factory means a failed attempt, and another attempt starts at once.
        // The loop ends only with a handle or when connect throws, for example
        // InterruptedException after disconnect.
        while (newToken == null) {
            Logger.verbose(LOG_TAG, "request new gatt token");
            // фабрика возвращает токен подключенного gatt или null
            newToken = factory.connect(context, device, gattCallback);
            Logger.verbose(LOG_TAG, "produced gatt token: " + newToken);
            synchronized (this) {
                if (newToken != null) {
                    // The first successful handle is silent. Each later one, after a disconnect
                    // has cleared gatt, calls onGattReacquired on every listener before this.gatt
                    // is set.
                    if (firstConnection) {
                        firstConnection = false;
                    } else {
                        for (final ConnectionListener listener : listeners) {
                            listener.onGattReacquired();
                        }
                    }
                }
            }
        }

        synchronized (this) {
            // Assigned only after the loop. Until then gatt stays null, so callbacks during the
            // connection keep going to the factory.
            this.gatt = newToken;
        }

        return this.gatt;
    }

    /**
     * Выполняет {@link BleCommand#execute(BluetoothGatt, long, TimeUnit)} на
     * текущем gatt. Пока команда ожидает ответа, коллбеки gatt направляются ей.
     */
    private <T> T executeOperation(final BleCommand<T> command)
            throws InterruptedException, TimeoutException {
        final boolean expectsResult = command.expectsResult();
        // Set before obtainGatt, but callbacks reach the command only once gatt is non-null.
        // Commands that expect no result never become currentOperation and so never receive
        // callbacks.
        if (expectsResult) {
            synchronized (this) {
                currentOperation = command;
            }
        }

        final BluetoothGatt gatt = obtainGatt();
        try {
            // Each command waits at most 25000 ms (25 s). A null result of a command that expects
            // one becomes a NullPointerException, which fails the Future.
            final T result = command.execute(gatt, 25000L, TimeUnit.MILLISECONDS);
            return expectsResult ? Objects.requireNonNull(result) : result;
        } finally {
            // Cleared in finally, so a timeout or exception from execute leaves no stale command
            // receiving later events.
            if (expectsResult) {
                synchronized (this) {
                    currentOperation = null;
                }
            }
        }
    }

    /**
     * Возвращает последний выставленный MTU.
     */
    private int readMtu() {
        // Supplier for WriteCharacteristicCommand; it reads the latest mtu under the monitor
        // whenever the command asks.
        synchronized (this) {
            return getMtu();
        }
    }

    /**
     * @param priority Желаемый приоритет подключения, один из CONNECTION_PRIORITY_*
     *                 констант.
     * @see BluetoothGatt#requestConnectionPriority(int)
     */
    public Future<Void> requestConnectionPriority(final int priority) {
        // Only the three platform priority constants pass. Anything else throws in the caller's
        // thread before anything is queued.
        if (priority != BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
                && priority != BluetoothGatt.CONNECTION_PRIORITY_BALANCED
                && priority != BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
            throw new IllegalArgumentException(
                    "Priority must be one of CONNECTION_PRIORITY_LOW_POWER, CONNECTION_PRIORITY_BALANCED or CONNECTION_PRIORITY_HIGH");
        }

        return enqueue(new RequestConnectionPriorityCommand(priority));
    }

    public Future<DescriptorResponse> setNotification(@NonNull final BluetoothGattCharacteristic characteristic,
                                                      @NonNull final byte[] value) {
        Objects.requireNonNull(characteristic, "Passed characteristic is null");
        Objects.requireNonNull(value, "Passed value is null");

        // All checks run in the caller's thread. For example, ENABLE_INDICATION_VALUE on a
        // characteristic with only PROPERTY_NOTIFY throws IllegalStateException, while disabling
        // needs either the notify or the indicate property.
        if (characteristic.getDescriptor(GattUtils.uuidFromShort((short) 0x2902)) == null) {
            throw new IllegalStateException(
                    "Characteristic " + characteristic.getUuid() + " has no notification descriptor");
        }

        if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            if (!GattUtils.hasProperties(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                throw new IllegalStateException("Characteristic " + characteristic.getUuid()
                        + " has no notification property.");
            }
        } else if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            if (!GattUtils.hasProperties(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                throw new IllegalStateException("Characteristic " + characteristic.getUuid()
                        + " has no indication property.");
            }
        } else if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            if (!GattUtils.hasProperties(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    && !GattUtils.hasProperties(characteristic.getProperties(),
                    BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
                throw new IllegalStateException("Characteristic " + characteristic.getUuid()
                        + " has no notification or indication property.");
            }
        } else {
            // Any other byte array is rejected as an argument error rather than a state error.
            throw new IllegalArgumentException(
                    "Value must be one of: ENABLE_NOTIFICATION_VALUE, ENABLE_INDICATION_VALUE or DISABLE_NOTIFICATION_VALUE");
        }

        return enqueue(new SetCharacteristicNotificationCommand(characteristic, value));
    }

    /**
     * Устанавливает фабрику, через которую запрашивается новый gatt токен.
     *
     * @param factory Новая фабрика подключения.
     */
    public final synchronized void setGattFactory(@NonNull final GattFactory factory) {
        // A new factory applies to the next obtainGatt. Callbacks for a connection already in
        // progress go to whichever factory the field holds when they arrive.
        this.factory = Objects.requireNonNull(factory);
    }

    /**
     * Ставит команду в очередь и блокирует поток до её завершения. Исключения
     * {@link Future#get()} пробрасываются без обертки.
     */
    public final <T> T executeSync(@NonNull final BleCommand<T> command) {
        try {
            // get wraps command failures in ExecutionException, and that wrapper is rethrown
            // unchanged. The same goes for InterruptedException and CancellationException, so
            // callers receive checked exceptions without them being declared.
            return enqueue(command).get();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Ставит {@link BleCommand} в очередь на выполнение поверх gatt.
     *
     * @return Результат команды, тип которого задан параметром типа.
     */
    public final <T> Future<T> enqueue(@NonNull final BleCommand<T> command) {
        // Only submits the command. It runs later on this connection's single thread, so commands
        // run one at a time in submission order. After disconnect, submit throws
        // RejectedExecutionException.
        return executor.submit(() -> executeOperation(command));
    }

    /**
     * Останавливает очередь команд и отключается от устройства.
     */
    final synchronized void disconnect() {
        Logger.info(LOG_TAG, "Disconnect from device: " + device.getAddress());
        // shutdownNow interrupts the running command or a blocked factory.connect. Queued commands
        // never run, and their Futures are cancelled so callers waiting on them return.
        for (final Runnable queued : executor.shutdownNow()) {
            ((Future<?>) queued).cancel(false);
        }
        // Under the monitor, so no callback arriving after this point reaches the interrupted
        // command.
        currentOperation = null;

        // With no handle, the factory's pending attempt is aborted. Otherwise only disconnect is
        // requested, and the resulting state callback, if delivered, runs the cleanup in
        // gattCallback; this method leaves the gatt field unchanged.
        if (gatt == null) {
            Logger.info(LOG_TAG, "Gatt token not found. Abort factory.");
            // прерываем ожидающее подключение фабрики
            factory.abort();
        } else {
            Logger.info(LOG_TAG, "Gatt token found. Disconnect.");
            gatt.disconnect();
        }
    }

    /**
     * Ставит в очередь команду, которой доступны признак обнаружения сервисов и
     * список характеристик с включенной нотификацией.
     */
    public Future<DiscoverResponse> discoverServices() {
        // The cache reads state when the command runs, not when it is queued. getNotifyingUuids
        // returns the live set itself, so its contents change with later descriptor writes and
        // disconnects.
        return enqueue(new DiscoverServicesCommand(new DiscoverServicesCommand.ServiceCache() {
            @Override
            public Collection<UUID> getNotifyingUuids() {
                synchronized (GattConnection.this) {
                    return notifyingCharacteristics;
                }
            }

            @Override
            public boolean isDiscovered() {
                synchronized (GattConnection.this) {
                    return servicesDiscovered;
                }
            }
        }));
    }

    /**
     * Возвращает устройство этого подключения.
     *
     * @return {@link BluetoothDevice}
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * @return {@link Context}
     */
    public Context getContext() {
        return context;
    }

    /**
     * Возвращает последний выставленный MTU.
     * @return int
     */
    public final synchronized int getMtu() {
        return mtu;
    }

    /**
     * Ставит в очередь запрос на изменение MTU.
     *
     * @param mtu желаемый MTU.
     * @see BluetoothGatt#requestMtu(int)
     * @return результат MtuResult
     */
    public Future<MtuResult> requestMtu(final int mtu) {
        Logger.debug(LOG_TAG, "Increase mtu with: " + mtu);
        // getMtu is passed as a supplier, so the command can read the value that onMtuChanged
        // stores before the command's own callback runs.
        return enqueue(new IncreaseMtuCommand(mtu, this::getMtu));
    }

    /**
     * Читает значение характеристики BLE gatt
     *
     * @param characteristic {@link BluetoothGattCharacteristic}
     * @see BluetoothGatt#readCharacteristic(BluetoothGattCharacteristic)
     * @throws NullPointerException     если {@code Characteristic} - null
     * @throws RuntimeException         если {@code Characteristic}
     *                                  {@code properties} не включают
     *                                  {@link BluetoothGattCharacteristic#PROPERTY_READ}
     * @return результат чтения {@link CharacteristicResult}
     */
    public Future<CharacteristicResult> readCharacteristic(
            @NonNull final BluetoothGattCharacteristic characteristic) {
        Objects.requireNonNull(characteristic);
        // Checked in the caller's thread: without PROPERTY_READ, a RuntimeException with no
        // message is thrown and nothing is queued.
        if (!GattUtils.hasProperties(characteristic.getProperties(), BluetoothGattCharacteristic.PROPERTY_READ)) {
            throw new RuntimeException();
        }

        return enqueue(new ReadCharacteristicCommand(characteristic));
    }

    /**
     * Удаляет callback из списка слушателей. Удаленный callback может все-еще
     * получить события, которые уже попали в очередь.
     * @param listener {@link ConnectionListener}
     */
    final synchronized void removeListener(@NonNull final ConnectionListener listener) {
        listeners.remove(Objects.requireNonNull(listener));
    }

    /**
     * Ставит в очередь запись значения в характеристику BLE gatt.
     *
     * @param characteristic {@link BluetoothGattCharacteristic}
     * @param value          данные
     * @see BluetoothGatt#writeCharacteristic(BluetoothGattCharacteristic)
     * @throws NullPointerException     если characteristic или value null
     * @return результат записи {@link CharacteristicResult}
     */
    public Future<CharacteristicResult> writeCharacteristic(
            @NonNull final BluetoothGattCharacteristic characteristic, @NonNull final byte[] value) {
        Objects.requireNonNull(characteristic);
        Objects.requireNonNull(value);

        // readMtu is passed rather than a number, so the command sees the MTU current when it
        // executes, not when it was queued.
        return enqueue(new WriteCharacteristicCommand(characteristic, value, this::readMtu));
    }

    /**
     * Пробрасывает любое исключение, не объявляя его.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws E {
        // The cast to E is erased, so the original exception is thrown as is. The RuntimeException
        // return type lets callers write throw sneakyThrow(e), a call that never returns.
        throw (E) throwable;
    }

    /**
     * Фабрика потоков для каждого соединения.
     */
    private final class GattThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(@NonNull final Runnable runnable) {
            // Each thread is named BLE- followed by the device address, so each connection's
            // command thread can be told apart in logs and thread dumps.
            return new Thread(runnable, "BLE-" + device.getAddress());
        }
    }
}
