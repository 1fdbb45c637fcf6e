/*
 * Bundles the results of service discovery so that commands can look up a service by UUID and
 * check notification state. services is searched in list order. notifying is held by reference, so
 * isNotificationEnabled reflects changes made to that collection after construction.
 */
package results;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Outcome of service discovery: the GATT status, the services found and the characteristics whose
 * notifications are on. The last is the connection's live set, so it follows later descriptor
 * writes.
 */
public final class DiscoverResponse {
    private final int status;
    private final List<BluetoothGattService> services;
    private final Collection<UUID> notifying;

    public DiscoverResponse(int status, List<BluetoothGattService> services, Collection<UUID> notifying) {
        this.status = status;
        this.services = services;
        this.notifying = notifying;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The first service with this uuid, or null.
     */
    public BluetoothGattService getService(UUID uuid) {
        // A linear scan in list order; when UUIDs repeat, the earliest service wins.
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    public boolean isNotificationEnabled(BluetoothGattCharacteristic characteristic) {
        // Matches by UUID only, so characteristics that share a UUID in different services count
        // as one.
        return notifying.contains(characteristic.getUuid());
    }
}
