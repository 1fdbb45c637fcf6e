/*
 * Walks the prerequisite pages as a fresh launch without permissions shows them. Each page's
 * button asks the system; the test then plays the system's answer back into the activity, idles
 * the main looper and checks which page is in front. Robolectric neither shows the system dialogs
 * nor answers them, so every grant, denial and adapter change is made by hand.
 */
package com.mellelor.configapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

/**
 * The prerequisite pages in their API 31+ order. Robolectric runs only SDK 35 here, so the order
 * below 31 (location permission, Bluetooth, location) has no test.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestPagesTest {

    /**
     * The order matters, because assertArrayEquals compares the requested permissions element by
     * element.
     */
    private static final String[] BLUETOOTH = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * When the top fragment is RequestsFragment, the page shown is its child in R.id.content;
     * otherwise the top fragment itself, such as MainFragment, is returned.
     */
    private static Fragment page(MainActivity2 activity) {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return top instanceof RequestsFragment ? top.getChildFragmentManager().findFragmentById(R.id.content) : top;
    }

    private static PermissionsRequest askForBluetooth(MainActivity2 activity) {
        // Despite the button's ID, on this SDK it asks for the two Bluetooth permissions, as the
        // assert below requires.
        activity.findViewById(R.id.request_location_permission_button).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BLUETOOTH, request.requestedPermissions);
        return request;
    }

    @Test
    public void eachPageAsksTheSystemAndMovesOnToTheContent() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity2 activity = Host.launch().get();
        ShadowLooper.idleMainLooper();
        assertTrue(page(activity) instanceof BluetoothPermissionFragment);

        PermissionsRequest request = askForBluetooth(activity);
        // Passing a result into the activity grants nothing, so the permissions are first granted
        // on the application; the app's own permission checks then agree with the result passed
        // next.
        shadowOf(app).grantPermissions(BLUETOOTH);
        // The same requestCode is used, so the activity matches this answer to its request.
        activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertTrue(page(activity) instanceof BluetoothEnableFragment);

        activity.findViewById(R.id.enable_bluetooth_button).performClick();
        // The enable request is only recorded: no dialog appears and no result comes back, so the
        // adapter is switched on directly below.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // The broadcast carries no EXTRA_STATE, so the move to MainFragment rests on the adapter
        // now reporting itself enabled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();

        assertTrue(page(activity) instanceof MainFragment);
    }

    @Test
    public void aDeniedPermissionKeepsThePageWithItsButtonArmed() {
        MainActivity2 activity = Host.launch().get();
        ShadowLooper.idleMainLooper();

        PermissionsRequest request = askForBluetooth(activity);
        // While the system dialog is up, a second tap asks nothing.
        activity.findViewById(R.id.request_location_permission_button).performClick();
        // assertSame shows the second tap recorded no new request while the first was still
        // unanswered.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // Denied without granting anything on the application, so the permissions stay missing.
        activity.onRequestPermissionsResult(request.requestCode, BLUETOOTH,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        assertTrue(page(activity) instanceof BluetoothPermissionFragment);
        // After a denial the same button asks again, which yields a new request object.
        assertNotSame(request, askForBluetooth(activity));
    }
}
