/*
 * Exercises the reader list and what follows from it. StandInReader objects advertise at set
 * signal strengths, the activity's scan lists them, and taps, long presses, swipes and menu items
 * lead on to the actions page and the progress screen. Time passes only when the main looper is
 * idled, either until it is empty or for a set duration, while Host.await waits on conditions that
 * other threads complete. Each test builds its readers before or after starting the activity as
 * its case needs, and the shared helpers press, rows and sorted inject touches and read row texts.
 */
package com.mellelor.configapp.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.Host;
import com.mellelor.configapp.MainActivity2;
import com.mellelor.configapp.R;
import com.mellelor.configapp.readerconfig.ResetMrConfigService;
import com.mellelor.configapp.serviceactions.PerformActionViewModel;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import storage.ConfigStore;

import stubs.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DevicesJobTest {

    @Test
    public void scanListsReadersStrongestFirst() throws Exception {
        // In this test hardware revision 75 is listed as MR100 and 73 as MR1, while 99 is never
        // listed.
        StandInReader near = new StandInReader("C0:FF:EE:08:00:01").hardwareRevision(75).serial(0x11111111);
        StandInReader far = new StandInReader("C0:FF:EE:08:00:02").hardwareRevision(73).serial(0x22222222);
        StandInReader alien = new StandInReader("C0:FF:EE:08:00:03").hardwareRevision(99).serial(0x33333333);
        MainActivity2 activity = Host.start();
        near.advertise(-80);
        far.advertise(-60);
        alien.advertise(-40);
        RecyclerView list = activity.findViewById(R.id.readers_list_recycler_view);
        // Only two rows appear although three readers advertise: the one with revision 99 is left
        // out despite the strongest signal, -40 dBm.
        Host.await(() -> list.getChildCount() == 2);
        // Each row shows the model, the serial in hex and the signal, strongest first, so -60 dBm
        // ranks above -80 dBm.
        assertEquals(List.of("MR1 SN 22222222 -60 dBm", "MR100 SN 11111111 -80 dBm"), Host.rows(list));
        ImageView picture = list.getChildAt(0).findViewById(R.id.device_image);
        // The picture arrives off the main thread, so it is awaited before the signals change.
        Host.await(() -> picture.getDrawable() != null);

        // Two more adverts at -40 are needed before the near reader overtakes the far one at -60.
        near.advertise(-40);
        near.advertise(-40);
        Host.await(() -> Host.rows(list).get(0).startsWith("MR100"));
        // The row shows -53 and not the latest -40, matching an average of the three readings:
        // (-80 - 40 - 40) / 3 is about -53.3.
        assertEquals(List.of("MR100 SN 11111111 -53 dBm", "MR1 SN 22222222 -60 dBm"), Host.rows(list));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        assertTrue(swipe.isRefreshing());
        // Ten seconds of looper time run past the scan's end: the spinner stops and the rows heard
        // stay listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(swipe.isRefreshing());
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void noReaderShowsScanAgainAndScanErrorShowsTryAgain() throws Exception {
        MainActivity2 activity = Host.start();
        // Ten seconds with no reader in range end the scan empty, which brings up the scan-again
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        View scanAgain = activity.findViewById(R.id.refresh_button);
        assertTrue(scanAgain.isShown());

        scanAgain.performClick();
        ShadowLooper.idleMainLooper();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        assertTrue(swipe.isRefreshing());
        // Every callback the scanner shadow holds is told the scan failed, as the system reports
        // an internal error.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        ShadowLooper.idleMainLooper();
        assertFalse(swipe.isRefreshing());
        View tryAgain = activity.findViewById(R.id.scan_error_try_again_button);
        assertTrue(tryAgain.isShown());

        // The reader is built before the tap but advertises only afterwards, so only the scan
        // started by try again can list it.
        StandInReader reader = new StandInReader("C0:FF:EE:08:01:01").hardwareRevision(73).serial(0x44444444);
        tryAgain.performClick();
        reader.advertise(-50);
        Host.await(() -> rows(activity).size() == 1);
    }

    @Test
    @Config(qualifiers = "notouch")
    public void refreshMenuItemAndSwipeScanAgain() throws Exception {
        MainActivity2 activity = Host.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible() && refresh.isEnabled());

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        ShadowLooper.idleMainLooper();
        // While a scan runs the refresh item stays disabled, so it cannot start a second scan.
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isEnabled());
        StandInReader first = new StandInReader("C0:FF:EE:08:02:01").hardwareRevision(73).serial(0x55555555);
        first.advertise(-50);
        Host.await(() -> rows(activity).equals(List.of("MR1 SN 55555555 -50 dBm")));
        // Lets this scan end first, so the swipe below starts a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        long now = SystemClock.uptimeMillis();
        // A drag from y 20 to 600 pixels, 580 pixels downward, made of DOWN, two MOVEs and UP that
        // all share one timestamp.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        }
        // Robolectric runs view animations without drawing them, so the spinner never gets the
        // end-of-animation call that hands the swipe on to the listener: it is made here.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Only the ImageView children, the spinner, get the call; the list itself is left alone.
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
        // The second reader starts advertising only after the swipe, so a second row shows that a
        // new scan ran.
        StandInReader second = new StandInReader("C0:FF:EE:08:02:02").hardwareRevision(73).serial(0x66666666);
        second.advertise(-50);
        // The stand-in readers stay in range: the new scan hears both.
        Host.await(() -> rows(activity).size() == 2);
    }

    @Test
    public void longPressSelectsReadersAndForwardOpensTheirActions() throws Exception {
        // Both readers share one capability set, which in this test yields six actions.
        StandInReader first = new StandInReader("C0:FF:EE:08:03:01").capabilities(1, 2, 3, 8, 9, 14, 16)
                .hardwareRevision(73).serial(0x77777701).attach();
        StandInReader second = new StandInReader("C0:FF:EE:08:03:02").capabilities(1, 2, 3, 8, 9, 14, 16)
                .hardwareRevision(73).serial(0x77777702).attach();
        MainActivity2 activity = Host.start();
        first.advertise(-50);
        second.advertise(-60);
        Host.await(() -> rows(activity).size() == 2);
        RecyclerView list = activity.findViewById(R.id.readers_list_recycler_view);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);

        // A one-second hold makes a long press that starts selection mode, and while it lasts
        // swipe refresh is stopped and disabled, so a drag cannot start a scan.
        press(list, list.getChildAt(0), Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());
        assertFalse(swipe.isEnabled());
        ActionBarContextView mode = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
        assertEquals("1 selected", String.valueOf(mode.getTitle()));
        // Once selection mode is on, a plain tap with no hold adds the second row.
        press(list, list.getChildAt(1), Duration.ZERO);
        assertEquals("2 selected", String.valueOf(mode.getTitle()));
        assertTrue(list.getChildAt(0).isActivated() && list.getChildAt(1).isActivated());

        activity.findViewById(R.id.menu_item_forward_selections).performClick();
        ShadowLooper.idleMainLooper();
        // For several readers the actions page is titled with the selection count instead of a
        // serial.
        assertEquals("2 selected", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        RecyclerView actions = activity.findViewById(R.id.actions_list);
        Host.await(() -> actions.getChildCount() == 6);
        assertEquals(List.of("Update firmware", "Upload indication config", "Reset indication config",
                "Upload reader config", "Reset reader config", "Configure output interface"), Host.rows(actions));
    }

    @Test
    public void tapOnAReaderWithoutTheBaseCapabilitiesShowsNoAction() throws Exception {
        // Without capabilities 1, 2 and 3, which the other readers here have, this reader is
        // offered no action at all.
        StandInReader reader = new StandInReader("C0:FF:EE:08:05:01").capabilities(8, 9, 14)
                .hardwareRevision(73).serial(0x0BADCAFE).attach();
        MainActivity2 activity = Host.start();
        reader.advertise(-50);
        Host.await(() -> rows(activity).size() == 1);

        ((RecyclerView) activity.findViewById(R.id.readers_list_recycler_view)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0BADCAFE", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        View error = activity.findViewById(R.id.load_actions_error_textview);
        Host.await(() -> error.isShown());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.actions_list)).getChildCount());
    }

    @Test
    public void theActionsScreenRestoredInANewProcessProbesTheReaderAgain() throws Exception {
        StandInReader reader = new StandInReader("C0:FF:EE:08:07:01").capabilities(1, 2, 3, 8, 9, 14, 16)
                .hardwareRevision(73).serial(0x77777703).attach();
        // Host.ready with Host.launch, rather than Host.start, keeps the ActivityController so the
        // activity can later be saved and destroyed step by step.
        Host.ready();
        ActivityController<MainActivity2> controller = Host.launch();
        ShadowLooper.idleMainLooper();
        reader.advertise(-50);
        Host.await(() -> rows(controller.get()).size() == 1);
        ((RecyclerView) controller.get().findViewById(R.id.readers_list_recycler_view)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView first = controller.get().findViewById(R.id.actions_list);
        Host.await(() -> first.getChildCount() == 6);
        Bundle state = new Bundle();
        // Only what the activity writes into this Bundle carries over to the next activity.
        controller.pause().saveInstanceState(state).stop().destroy();

        // A new activity built from the same intent and the saved Bundle, as after the process was
        // recreated; to list actions it has to probe the reader again.
        MainActivity2 restored = Robolectric.buildActivity(MainActivity2.class, controller.getIntent()).setup(state).get();
        RecyclerView actions = restored.findViewById(R.id.actions_list);
        View error = restored.findViewById(R.id.load_actions_error_textview);
        // Waits for whichever outcome comes first, then asserts that it was the list and not the
        // error.
        Host.await(() -> error.isShown() || actions.getChildCount() == 6);
        assertFalse(error.isShown());
    }

    /**
     * Reset reader config on two readers without stored keys: a password for each, the right one
     * for the first and a wrong one for the second.
     */
    @Test
    public void actionAsksEachReadersPasswordAndShowsEachOutcome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] key = new ConfigStore(app).deriveKey("secret");
        // Both readers hold the key derived from secret and one file at (0, 1); with capabilities
        // 1, 6, 8 and 14 they are offered just the two reader-config actions.
        StandInReader right = new StandInReader("C0:FF:EE:08:06:01").key(key).capabilities(1, 6, 8, 14)
                .hardwareRevision(73).serial(0x88888801).file(0, 1, new byte[]{1, 2, 3}).attach();
        StandInReader wrong = new StandInReader("C0:FF:EE:08:06:02").key(key).capabilities(1, 6, 8, 14)
                .hardwareRevision(73).serial(0x88888802).file(0, 1, new byte[]{1, 2, 3}).attach();
        MainActivity2 activity = Host.start();
        right.advertise(-50);
        wrong.advertise(-60);
        Host.await(() -> rows(activity).size() == 2);
        RecyclerView list = activity.findViewById(R.id.readers_list_recycler_view);
        press(list, list.getChildAt(0), Duration.ofSeconds(1));
        press(list, list.getChildAt(1), Duration.ZERO);
        activity.findViewById(R.id.menu_item_forward_selections).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView actions = activity.findViewById(R.id.actions_list);
        Host.await(() -> actions.getChildCount() == 2);
        assertEquals(List.of("Upload reader config", "Reset reader config"), Host.rows(actions));
        actions.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        Button next = password.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText field = password.findViewById(R.id.enter_password_edit_text);
        assertEquals("Next", String.valueOf(next.getText()));
        // Next stays disabled while the field is empty, so the click below leaves the dialog open.
        assertFalse(next.isEnabled());
        next.performClick();
        assertTrue(password.isShowing());
        RecyclerView progress = activity.findViewById(R.id.firmware_update_recycler_view);
        // Sorted so that the assert does not depend on row order; both readers wait at 0% until
        // their passwords are in.
        assertEquals(List.of("88888801 Waiting 0%", "88888802 Waiting 0%"), sorted(Host.rows(progress)));
        field.setText("secret");
        assertTrue(next.isEnabled());
        // After the first reader's password the button turns into OK for the last one.
        next.performClick();
        assertEquals("OK", String.valueOf(next.getText()));
        field.setText("wrong");
        next.performClick();
        ShadowLooper.idleMainLooper();
        // The last password closes the dialog; the reset itself runs in ResetMrConfigService,
        // started next.
        assertFalse(password.isShowing());

        Host.runStarted(ResetMrConfigService.class);
        // The right password clears that reader's file and stores its key; the wrong one ends with
        // the code shown, keeps the file and stores no key.
        Host.await(() -> sorted(Host.rows(progress)).equals(List.of("88888801", "88888802 Wrong password Error code 01000108")));
        assertNull(right.files().get(0, 1));
        assertNotNull(wrong.files().get(0, 1));
        assertArrayEquals(key, new ConfigStore(app).getKey(right.address()));
        assertNull(new ConfigStore(app).getKey(wrong.address()));

        // Going back stops the service and returns to the list, which starts scanning again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(ResetMrConfigService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void leavingTheProgressBeforeTheActionEndsLetsItsViewModelGo() throws Exception {
        MainActivity2 activity = Host.start();
        WeakReference<PerformActionViewModel> progress = resetStarted(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Two seconds of looper time let whatever the back press posted finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Up to ten garbage collections give the weak reference a chance to clear; if anything
        // still holds the view model, it stays set and the assert below fails.
        for (int i = 0; i < 10 && progress.get() != null; i++) {
            System.gc();
        }
        assertNull(progress.get());
    }

    /** The progress screen of a reader config reset that its service has not yet reported on. */
    private static WeakReference<PerformActionViewModel> resetStarted(MainActivity2 activity) throws Exception {
        ConfigStore store = new ConfigStore(activity);
        store.savePassword("C0:FF:EE:08:08:01", "secret");
        // Flushed so the password is in the store before the action reads it.
        store.flush();
        Bundle info = new Bundle();
        info.putInt(DeviceInfo.KEY_HW_REVISION, 73);
        info.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0x0a, 0x01});
        Host.choose(activity, ServiceAction.RESET_MR_CONFIG,
                new DeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:08:08:01"), info));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Fragment perform = activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.fragment_container);
        // Taken from that fragment's own store, so it is the instance the screen uses; only a weak
        // reference is returned, so the caller never keeps it alive.
        return new WeakReference<>(new ViewModelProvider(perform).get(PerformActionViewModel.class));
    }

    private static void press(RecyclerView list, View row, Duration hold) {
        // Touches the centre of the row in the list's coordinates: a row at top 96 that is 96
        // pixels high is touched at y 144.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling for the hold lets the long-press timeout fire between DOWN and UP; Duration.ZERO
        // makes a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(hold);
        // UP keeps the DOWN time, so both events belong to the same gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static List<String> rows(MainActivity2 activity) {
        return Host.rows(activity.findViewById(R.id.readers_list_recycler_view));
    }

    private static List<String> sorted(List<String> rows) {
        // Sorts the given list in place by natural order and returns the same list, so Host.rows
        // has to return a mutable list.
        rows.sort(null);
        return rows;
    }
}
