/*
 * Discovers the remote GATT services and returns them with the notifying UUIDs from the cache,
 * unless the cache says discovery has already happened. execute starts discovery, then blocks on
 * an Exchanger until onServicesDiscovered hands over the response. It returns null when discovery
 * cannot be started.
 */
package ble.command;

import android.bluetooth.BluetoothGatt;

import java.util.Collection;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.Logger;
import results.DiscoverResponse;

public class DiscoverServicesCommand extends BleCommand<DiscoverResponse> {
    private static final String TAG = "DiscoverServicesCommand";

    /**
     * Meeting point between execute and the discovery callback: execute offers null, the callback
     * offers the response, and each side gets the other's object.
     */
    private final Exchanger<DiscoverResponse> resultExchanger = new Exchanger<>();

    private final ServiceCache cache;

    public DiscoverServicesCommand(ServiceCache cache) {
        this.cache = Objects.requireNonNull(cache);
    }

    @Override
    public boolean expectsResult() {
        return true;
    }

    @Override
    public DiscoverResponse execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException, TimeoutException {
        // No discovery is started here; the services the gatt already holds are reported with
        // GATT_SUCCESS.
        if (cache.isDiscovered()) {
            Logger.debug(TAG, "Services already discovered.");
            return new DiscoverResponse(BluetoothGatt.GATT_SUCCESS, gatt.getServices(), cache.getNotifyingUuids());
        }
        Logger.debug(TAG, gatt.getDevice().getAddress() + " execute " + DiscoverServicesCommand.class.getSimpleName());
        if (!gatt.discoverServices()) {
            Logger.warn(TAG, gatt.getDevice().getAddress() + " impossible to start remote services discovery.");
            return null;
        }
        return resultExchanger.exchange(null, timeout, timeUnit);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Logger.info(TAG, "On services discovered");
        try {
            // Waits at most one second for execute to be parked in its own exchange; if nobody is
            // waiting, the response is dropped and only a warning is logged.
            resultExchanger.exchange(new DiscoverResponse(status, gatt.getServices(), cache.getNotifyingUuids()), 1000L, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.warn(TAG, "", e);
        } catch (InterruptedException e) {
            Logger.error(TAG, "", e);
            Thread.currentThread().interrupt();
        }
    }

    public interface ServiceCache {
        boolean isDiscovered();
        Collection<UUID> getNotifyingUuids();
    }
}
