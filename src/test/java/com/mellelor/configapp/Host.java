package com.mellelor.configapp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host of the tests: what a user's phone has granted and switched on, and the
 * app started from the launcher.
 */
public final class Host {

    private Host() {
    }

    /** Bluetooth and location permissions granted, Bluetooth and location on. */
    public static void ready() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** Starts MainActivity2 as the launcher does. */
    public static ActivityController<MainActivity2> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
        return Robolectric.buildActivity(MainActivity2.class, intent).setup();
    }

    /** The service the app last started of this class, created and handed that start as Android does. */
    public static <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.getName().equals(started.get(i).getComponent().getClassName())) {
                return Robolectric.buildService(type, started.get(i)).create().startCommand(0, 1);
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Runs the main looper, its clock going on with the app's worker threads, until {@code done} holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (ShadowLooper.idleMainLooper(); !done.getAsBoolean(); ShadowLooper.idleMainLooper(10, MILLISECONDS)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
