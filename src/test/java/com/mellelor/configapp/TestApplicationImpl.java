package com.mellelor.configapp;

import android.provider.Settings;

/**
 * The app as Robolectric starts it in tests (it takes "Test" + the manifest's application
 * class): a device always has an ANDROID_ID, the host has none until it is set here.
 */
public class TestApplicationImpl extends ApplicationImpl {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5c0ffee15900d1e5");
        super.onCreate();
    }
}
