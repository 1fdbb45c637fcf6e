/*
 * Robolectric tests of the first page MainActivity2 shows when started from the launcher. Without
 * granted permissions it is RequestsFragment, with its location-permission button visible. Once
 * Host.ready() has granted them and switched Bluetooth and location on, it is MainFragment under
 * the reader-settings title.
 */
package com.mellelor.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheBluetoothPermissionPage() {
        MainActivity2 activity = Host.launch().get();
        // Idling the main looper runs the work the launch posted, so the page in
        // android.R.id.content is in place before it is looked up.
        ShadowLooper.idleMainLooper();

        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationImpl);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof RequestsFragment);
        View button = activity.findViewById(R.id.request_location_permission_button);
        assertTrue(button.isShown());
    }

    @Test
    public void withEverythingGrantedShowsTheReadersPage() {
        // This must come before the launch, because the page chosen depends on what is granted at
        // start.
        Host.ready();
        MainActivity2 activity = Host.launch().get();
        ShadowLooper.idleMainLooper();

        Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(page instanceof MainFragment);
        assertEquals(activity.getString(R.string.title_reader_settings),
                String.valueOf(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
    }
}
