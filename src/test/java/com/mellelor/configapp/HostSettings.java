package com.mellelor.configapp;

import android.provider.Settings;

import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The settings every device has and the Robolectric host lacks, set before the app is created:
 * the ANDROID_ID that ApplicationImpl logs. Each test has its own Application, so the view model
 * factory that lifecycle keeps for the process's one Application is dropped too.
 */
public final class HostSettings implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5c0ffee15900d1e5");
        try {
            Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            factory.setAccessible(true);
            factory.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
