/*
 * Stand-in reader (a device, not rebuilt): one GATT connection of the app to the reader. See
 * StandInReader.
 */
package stubs.reader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Sits between Robolectric's BluetoothGatt and the app's callback. The shadow calls back on the
 * caller's thread, which would deadlock the app's commands (they wait for their callback after the
 * GATT call returns), so every callback is passed on from the reader's radio thread, in order: a
 * write's callback first, then the notifications that answer the write.
 */
final class ReaderLink extends BluetoothGattCallback {

    /**
     * HCI "connection timeout": how the app sees a lost link.
     */
    private static final int LINK_LOST = 8;

    private final StandInReader reader;
    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    /**
     * Characteristics whose notifications the app has turned on, on this link.
     */
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile int mtu = 23;
    private volatile boolean up = true;
    /**
     * The thread that made the latest write, the connection's command thread.
     */
    private volatile Thread writer;

    ReaderLink(StandInReader reader, BluetoothGatt gatt) {
        this.reader = reader;
        this.gatt = gatt;
        shadow = Shadow.extract(gatt);
        for (BluetoothGattService service : reader.services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        reader.radio(() -> shadow.notifyConnection(reader.address()));
    }

    int mtu() {
        return mtu;
    }

    /**
     * Sends value as a notification of the characteristic, if the app turned them on. Runs on the
     * radio thread.
     */
    void notify(UUID uuid, byte[] value) {
        if (!up || !notifying.contains(uuid)) {
            return;
        }
        awaitWriterSettled();
        BluetoothGattCharacteristic characteristic = reader.characteristic(uuid);
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Loses the link: later writes on it fail, frames on their way are lost, and the app hears a
     * disconnect after the callbacks already sent, when a reply would have come.
     */
    void drop() {
        up = false;
        shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        awaitWriterSettled();
        reader.radio(() -> app.onConnectionStateChange(gatt, LINK_LOST, BluetoothProfile.STATE_DISCONNECTED));
    }

    /**
     * The app handles a notification under its connection's lock and may block there for the
     * reply's reader; the command that made the write needs the same lock to finish after its
     * callback. The notification therefore waits (at most a second) until that thread parks
     * elsewhere than in the exchange of its write callback: idle, or waiting for this notification.
     */
    private void awaitWriterSettled() {
        Thread thread = writer;
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        while (thread != null && thread.isAlive() && System.nanoTime() < end) {
            Object blocker = LockSupport.getBlocker(thread);
            if (blocker != null && !(blocker instanceof Exchanger)) {
                return;
            }
            LockSupport.parkNanos(20_000L);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        reader.radio(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        reader.radio(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        this.mtu = mtu;
        reader.radio(() -> app.onMtuChanged(g, mtu, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(uuid);
        } else {
            notifying.remove(uuid);
        }
        reader.radio(() -> app.onDescriptorWrite(g, descriptor, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        reader.radio(() -> app.onCharacteristicRead(g, characteristic, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue().clone();
        UUID uuid = characteristic.getUuid();
        writer = Thread.currentThread();
        reader.radio(() -> app.onCharacteristicWrite(g, characteristic, status));
        reader.radio(() -> {
            if (up) {
                reader.protocol().onWrite(this, uuid, value);
            }
        });
    }
}
