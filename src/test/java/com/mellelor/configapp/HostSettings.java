package com.mellelor.configapp;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The settings every device has and the Robolectric host lacks, set before the app is created:
 * the ANDROID_ID that ApplicationImpl logs.
 */
public final class HostSettings implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5c0ffee15900d1e5");
    }
}
