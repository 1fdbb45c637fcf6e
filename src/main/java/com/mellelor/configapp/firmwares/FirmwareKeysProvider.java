package com.mellelor.configapp.firmwares;

import androidx.annotation.NonNull;

/**
 * A service provider interface for accessing registered firmware keys.
 */
public interface FirmwareKeysProvider {
    /**
     * Callback for key update events. FilteredFirmwaresLiveData reacts to every call by queueing a
     * full rebuild of its filtered list.
     */
    interface KeysChangeListener {
        void onKeysChanged();
    }

    /**
     * Register passed {@link KeysChangeListener} instance to be notified of key update events.
     */
    void registerListener(@NonNull KeysChangeListener listener);

    /**
     * Unregister passed {@link KeysChangeListener} instance from key update events.
     */
    void unregisterListener(@NonNull KeysChangeListener listener);

    /**
     * Encrypt a key before storing it in the registry.
     * @param rawKey Unprotected key.
     * @return Protected (encrypted) key.
     */
    byte[] encryptKey(@NonNull byte[] rawKey);

    /**
     * Check whether firmware provided with {@code protectedKey} should be displayed.
     * @return {@code true} if we know this key.
     */
    boolean isKeyAccepted(@NonNull byte[] protectedKey);

    /**
     * Save keys for further use.
     */
    void saveKeys(@NonNull byte[]... key);
}
