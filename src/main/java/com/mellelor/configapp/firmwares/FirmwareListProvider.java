package com.mellelor.configapp.firmwares;

import androidx.annotation.NonNull;

import java.util.List;

import firmware.Firmware;

/**
 * A service interface for accessing firmware packages available on device.
 */
public interface FirmwareListProvider {
    interface FirmwareListChangeListener {
        /**
         * Has the same name and signature as KeysChangeListener.onKeysChanged. One class can
         * therefore implement both with a single method, as FilteredFirmwaresLiveData does.
         */
        void onKeysChanged();
    }

    /**
     * Register passed {@link FirmwareListChangeListener} instance to be notified of firmware list changes.
     * @param listener Listener to be registered.
     */
    void registerListener(@NonNull FirmwareListChangeListener listener);

    /**
     * Unregister passed {@link FirmwareListChangeListener} instance from firmware list change events.
     * @param listener Listener to be unregistered.
     */
    void unregisterListener(@NonNull FirmwareListChangeListener listener);

    /**
     * @return List of all firmwares.
     */
    List<Firmware> loadFirmwares();
}
