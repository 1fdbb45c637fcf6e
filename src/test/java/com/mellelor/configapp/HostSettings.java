/*
 * Runs before each test's application is created, writing one secure setting and then, by
 * reflection, nulling static fields and clearing a static map so no test sees objects built during
 * an earlier one.
 */
package com.mellelor.configapp;

import android.provider.Settings;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;
import java.util.Map;

import app.ble.capabilities.CapabilitiesClient;
import app.bluetooth.SmartLeScanner;
import ble.ConnectionPool;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Starts each test as a new process of the app on a device: the settings every device has and
 * the Robolectric host lacks (the ANDROID_ID that ApplicationImpl logs), and no process-wide
 * Bluetooth object left from an earlier test, whose adapter Robolectric has replaced, no readers'
 * capabilities remembered from it, nor the view model factory that AndroidX keeps for the earlier
 * test's Application.
 */
public final class HostSettings implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // Written before anything in the application starts, so code that reads ANDROID_ID during
        // startup finds a value.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5c0ffee15900d1e5");
        try {
            for (Class<?> singleton : new Class<?>[] {SmartLeScanner.class, ConnectionPool.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                // Static fields are set with a null receiver, and each listed class must declare a
                // field named exactly instance, or NoSuchFieldException ends the setup.
                instance.set(null, null);
            }
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
            // ANSWERS is cleared in place rather than replaced, so the map object the class
            // already holds stays the same one; the cast expects the field to hold a Map.
            Field answers = CapabilitiesClient.class.getDeclaredField("ANSWERS");
            answers.setAccessible(true);
            ((Map<?, ?>) answers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or inaccessible field fails setup at once instead of letting a test run on
            // stale state.
            throw new IllegalStateException(e);
        }
    }
}
