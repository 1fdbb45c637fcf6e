/*
 * Each test starts MainActivity2 through Host.start and takes MainFragment and the toolbar once in
 * setup. Menu items are then fired through the toolbar's menu, and the main looper is idled so
 * dialogs, page changes and started activities are in place before the asserts. The same toolbar
 * reference is reused after the page changes, so the checks rely on that view staying the
 * activity's toolbar throughout.
 */
package com.mellelor.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

import app.data.AppUtils;

import stubs.reader.StandInReader;

/** MainFragment's toolbar and menu, About, Send logs, and what the app logs. */
@RunWith(RobolectricTestRunner.class)
public class MainContentTest {

    private MainActivity2 activity;
    private MainFragment main;
    private Toolbar toolbar;

    @Before
    public void startWithEverythingOn() {
        activity = Host.start();
        main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        toolbar = activity.findViewById(R.id.toolbar);
    }

    /**
     * Compares both the count and the order of the items, so an extra item or a reordered menu
     * fails.
     */
    private void assertMenu(int... ids) {
        Menu menu = toolbar.getMenu();
        assertEquals(ids.length, menu.size());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], menu.getItem(i).getItemId());
    }

    private void choose(int itemId) {
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        // Idling runs whatever the action posted, such as a dialog fragment transaction or a
        // started activity.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void toolbarFollowsThePageInFront() throws InterruptedException {
        assertEquals(activity.getString(R.string.title_reader_settings), toolbar.getTitle().toString());
        assertNull(toolbar.getNavigationIcon());
        assertMenu(R.id.refresh, R.id.menu_item_about, R.id.menu_item_send_logs);

        // A reader tapped in the list opens its actions page.
        new StandInReader("C0:FF:EE:00:00:01").hardwareRevision(73).serial(0x0a1b2c3d).attach().advertise(-60);
        RecyclerView list = activity.findViewById(R.id.readers_list_recycler_view);
        // Awaited because the reader is heard through the scan, not at once.
        Host.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        // The actions page titles itself with the reader's serial as eight upper-case hex digits:
        // 0x0a1b2c3d becomes 0A1B2C3D.
        assertEquals("0A1B2C3D", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertMenu(R.id.menu_item_about, R.id.menu_item_send_logs);

        // The navigation button has no ID to look it up by, so the toolbar's children are searched
        // for an ImageButton, and the last one found is the one clicked.
        ImageButton back = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) back = (ImageButton) toolbar.getChildAt(i);
        }
        back.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.title_reader_settings), toolbar.getTitle().toString());
        assertNull(toolbar.getNavigationIcon());
        assertMenu(R.id.refresh, R.id.menu_item_about, R.id.menu_item_send_logs);
    }

    @Test
    public void aboutShowsTheTitleAndInfo() {
        choose(R.id.menu_item_about);

        Dialog dialog = null;
        // The About dialog belongs to MainFragment's child fragment manager, not the activity's,
        // so it is looked for there.
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f instanceof AboutDialogFragment) dialog = ((AboutDialogFragment) f).getDialog();
        }
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(activity.getString(R.string.about_title), title.getText().toString());
        // The expected year is never earlier than 2022: a clock in 2021 gives 2022, and one in
        // 2030 gives 2030.
        int year = Math.max(2022, Calendar.getInstance().get(Calendar.YEAR));
        TextView info = dialog.findViewById(android.R.id.message);
        // The version literal has to match the app's build, so this assert changes with every
        // version bump.
        assertEquals(activity.getString(R.string.about_info, "1.0.17", 25, year), info.getText().toString());
    }

    // One test: FileProvider caches its roots per process, and each test has its own files dir.
    @Test
    public void sendLogsSharesTheLogWithTheStartLinesAndUncaughtExceptions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, Robolectric refuses to start an activity that nothing
        // resolves, so the share has nowhere to go and the app falls back to its toast.
        shadowOf(app).checkActivities(true);
        choose(R.id.menu_item_send_logs);
        assertEquals(activity.getString(R.string.toast_nowhere_to_send_logs), ShadowToast.getTextOfLatestToast());

        // With checking off, every started intent is only recorded, so getNextStartedActivity can
        // return it.
        shadowOf(app).checkActivities(false);
        // Calls the installed default handler directly on the test thread, so the crash lines are
        // in the log before it is shared.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash-marker"));
        choose(R.id.menu_item_send_logs);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.chooser_title_send_logs),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The typed getParcelableExtra overloads need API 33 or higher, which this SDK 35 run
        // provides.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("text/plain", share.getType());
        // Without the read-grant flag, the app that receives the share could not open the content
        // URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(1, uris.size());
        // The URI comes from the app's own provider, which is also what lets the test read it back
        // through the content resolver below.
        assertEquals("com.mellelor.configapp.SupportProvider", uris.get(0).getAuthority());

        String log;
        try (InputStream in = app.getContentResolver().openInputStream(uris.get(0))) {
            log = new String(AppUtils.readStream(in), StandardCharsets.UTF_8);
        }
        assertTrue(log.contains(" ApplicationImpl: App launch system info:"));
        // The start lines were logged in this test's process, so they report the SDK level
        // Robolectric runs.
        assertTrue(log.contains("OS API Level: 35"));
        // The ID is the ANDROID_ID that HostSettings writes, upper-cased as the log prints it.
        assertTrue(log.contains("ID: " + AppUtils.getAndroidId(app).toUpperCase()));
        assertTrue(log.contains(" ApplicationImpl: Uncaught exception in Thread["));
        assertTrue(log.contains("java.lang.IllegalStateException: crash-marker"));
    }
}
