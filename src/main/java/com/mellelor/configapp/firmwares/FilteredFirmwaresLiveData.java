/*
 * Holds the firmwares a device with one hardware revision and one firmware revision may use,
 * computed off the main thread. On each activation, and on each onKeysChanged call from either
 * provider, refreshTask runs on the shared executor. It loads every firmware, applies the revision
 * and key checks, and posts an unmodifiable list. A listener is registered with both providers
 * only while the LiveData has active observers.
 */
package com.mellelor.configapp.firmwares;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import firmware.Firmware;

final class FilteredFirmwaresLiveData extends LiveData<List<Firmware>> implements FirmwareListProvider.FirmwareListChangeListener,
        FirmwareKeysProvider.KeysChangeListener {

    private final Executor executor;
    private final FirmwareListProvider firmwaresProvider;
    private final FirmwareKeysProvider keysProvider;
    private final int hwRev, fwRev;

    FilteredFirmwaresLiveData(@NonNull Executor executor, @NonNull FirmwareListProvider firmwaresProvider,
            @NonNull FirmwareKeysProvider keysProvider, int hwRev, int fwRev) {
        // Observers see an empty list until the first refresh posts its result.
        super(new ArrayList<>());
        this.executor = Objects.requireNonNull(executor);
        this.firmwaresProvider = Objects.requireNonNull(firmwaresProvider);
        this.keysProvider = Objects.requireNonNull(keysProvider);
        this.hwRev = hwRev;
        this.fwRev = fwRev;
    }

    /**
     * A single instance is reused for every refresh. With a single-thread executor, queued
     * refreshes run one after another.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            final List<Firmware> allFirmwares = firmwaresProvider.loadFirmwares();
            final List<Firmware> filtered = new ArrayList<>();
            for (Firmware fw : allFirmwares) {
                if (!fw.supportsHardwareRevision(hwRev)) {
                    continue;
                }
                if (!fw.supportsFirmwareRevision(fwRev)) {
                    continue;
                }
                final byte[] key = fw.getProtectedKey();
                // A null key means the firmware is unprotected and always kept once both revisions
                // match. Otherwise the key provider decides.
                if (key == null || keysProvider.isKeyAccepted(key)) {
                    filtered.add(fw);
                }
            }
            // postValue is used because this runs on the executor thread.
            postValue(Collections.unmodifiableList(filtered));
        }
    };

    /**
     * This one method serves both listener interfaces, because each declares onKeysChanged().
     */
    @Override
    public void onKeysChanged() {
        executor.execute(refreshTask);
    }

    @Override
    protected void onActive() {
        super.onActive();
        firmwaresProvider.registerListener(this);
        keysProvider.registerListener(this);
        // Refreshes on each activation, so a returning observer gets a list that reflects any
        // changes made while inactive.
        executor.execute(refreshTask);
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        keysProvider.unregisterListener(this);
        firmwaresProvider.unregisterListener(this);
    }
}
