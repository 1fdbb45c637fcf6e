/*
 * Watches the app-wide private preferences file named ReaderNames. On a change to any key it calls
 * onPreferencesChanged on every callback in its listener set.
 */
package com.mellelor.configapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import listeners.PreferenceChangeCallback;

final class PreferenceObserver implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences preferences;
    private final Set<PreferenceChangeCallback> listeners;

    PreferenceObserver(
        Context context
    ) {
        listeners = new HashSet<>();

        // Using the application context makes the file independent of the context passed in; a
        // null context throws.
        preferences = Objects.requireNonNull(context)
                             .getApplicationContext()
                             .getSharedPreferences(
                                 "ReaderNames",
                                 Context.MODE_PRIVATE
                             );

        // SharedPreferences holds registered listeners only weakly, so notifications continue only
        // while this observer stays referenced elsewhere.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences,
        String key
    ) {
        for (PreferenceChangeCallback listener : listeners) {
            listener.onPreferencesChanged();
        }
    }
}
