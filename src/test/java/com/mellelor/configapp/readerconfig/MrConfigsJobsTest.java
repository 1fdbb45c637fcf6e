package com.mellelor.configapp.readerconfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;
import com.mellelor.configapp.Host;
import com.mellelor.configapp.MainActivity2;
import com.mellelor.configapp.MainFragment;
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storage.ConfigStore;
import stubs.reader.StandInReader;

/**
 * The reader config jobs as the user reaches them: the list that the "upload reader config"
 * action opens, its import, swipe-to-delete and info dialog, the upload that a tap on a row starts
 * and the reset action, the last two through the perform screen to stand-in readers.
 */
@RunWith(RobolectricTestRunner.class)
public class MrConfigsJobsTest {

    static File zip(String name, String entryName, String content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static MrConfigsRepository repository() {
        return ((ApplicationImpl) RuntimeEnvironment.getApplication()).getReaderConfig();
    }

    /** Stores configs as an import does, a few milliseconds apart so their dates differ. */
    static void store(String... names) throws Exception {
        for (String name : names) {
            File file = zip(name, "configuration.1", ReaderConfigEncodingTest.FULL);
            assertTrue(repository().save(name, () -> new FileInputStream(file)));
            Thread.sleep(5);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    static FragmentManager screens(MainActivity2 activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager();
    }

    /** The action screen's choice of an action for the selected devices. */
    static void chooseAction(MainActivity2 activity, ServiceAction action, DeviceInfo... devices)
            throws Exception {
        Method handle = MainFragment.class.getDeclaredMethod("handleServiceAction",
                DeviceInfo[].class, ServiceAction.class);
        handle.setAccessible(true);
        handle.invoke(activity.getSupportFragmentManager().findFragmentById(android.R.id.content),
                devices, action);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static MainActivity2 launch() {
        Host.ready();
        MainActivity2 activity = Host.launch().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static MainActivity2 openList(DeviceInfo... devices) throws Exception {
        MainActivity2 activity = launch();
        chooseAction(activity, ServiceAction.UPLOAD_MR_CONFIG, devices);
        return activity;
    }

    /** A reader in range whose password the app remembers, as the devices screen passes it on. */
    static DeviceInfo reader(String address, int serial, StandInReader[] out, int... files) {
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        store.savePassword(address, "1234");
        store.flush();
        StandInReader reader = new StandInReader(address).key(store.deriveKey("1234"))
                .capabilities(8, 10, 14, 15).serial(serial);
        for (int i = 0; i < files.length; i += 2) {
            reader.file(files[i], files[i + 1], new byte[] {1, 2, 3});
        }
        out[0] = reader.attach();
        Bundle info = new Bundle();
        info.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0, 0, 0, (byte) serial});
        return new DeviceInfo(reader.device(), info);
    }

    /** Runs the service that the perform screen started, as the system does. */
    static void runStartedService(Class<? extends Service> service) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    static int doneRows(MainActivity2 activity) {
        RecyclerView rows = activity.findViewById(R.id.firmware_update_recycler_view);
        int done = 0;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getId() == R.id.action_done_reader_sn) done++;
        }
        return done;
    }

    static RecyclerView list(MainActivity2 activity) {
        return activity.findViewById(R.id.configs_recycler_view);
    }

    static String nameAt(MainActivity2 activity, int row) {
        View view = list(activity).getChildAt(row);
        return ((TextView) view.findViewById(R.id.configuration_name)).getText().toString();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void swipe(RecyclerView list, int row) {
        View view = list.getChildAt(row);
        float y = view.getTop() + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    5 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP,
                list.getWidth(), y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void listShowsStoredConfigsNewestFirstOrSaysThereAreNone() throws Exception {
        MainActivity2 activity = launch();
        Field database = MrConfigsRepository.class.getDeclaredField("dbHelper");
        database.setAccessible(true);
        synchronized (database.get(repository())) {
            // While the repository is still reading, the list is loading.
            chooseAction(activity, ServiceAction.UPLOAD_MR_CONFIG);
            assertTrue(activity.findViewById(R.id.configs_load_progress_bar).isShown());
        }
        waitFor(() -> activity.findViewById(R.id.no_configs_text_view).isShown());
        assertEquals(activity.getString(R.string.title_select_mr_config),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        store("first.zip", "second.zip");
        waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals("second.zip", nameAt(activity, 0));
        assertEquals("first.zip", nameAt(activity, 1));
        String date = ((TextView) list(activity).getChildAt(0).findViewById(R.id.configuration_datetime))
                .getText().toString();
        assertTrue(date, date.startsWith("Added "));
        assertTrue(!activity.findViewById(R.id.no_configs_text_view).isShown()
                && !activity.findViewById(R.id.configs_load_progress_bar).isShown());
    }

    @Test
    public void zipOpenedWithTheAppIsImportedAndAnInvalidOneRefused() throws Exception {
        store("door.zip");
        Host.ready();
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(zip("door.zip", "configuration.1",
                        ReaderConfigEncodingTest.MINIMAL)), "application/zip")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
        var controller = Robolectric.buildActivity(MainActivity2.class, view).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.config_open_success), ShadowToast.getTextOfLatestToast());

        controller.newIntent(new Intent(view).setData(
                Uri.fromFile(zip("broken.zip", "configuration.1", "not json"))));
        shadowOf(getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.config_open_fail), ShadowToast.getTextOfLatestToast());

        // The import replaced the stored config of the same name; the invalid one is not stored.
        assertEquals(1, repository().getConfigurations().size());
        ReaderConfigEntry entry = repository().getConfigurations().iterator().next();
        assertEquals("door.zip", entry.getName());
        assertEquals(4, ReaderConfigEncodingTest.decode(ReaderConfigEncodingTest.build(entry)).size());
    }

    @Test
    public void swipeDeletesWithUndo() throws Exception {
        store("first.zip", "second.zip");
        MainActivity2 activity = openList();
        waitFor(() -> list(activity).getChildCount() == 2);

        swipe(list(activity), 0);
        waitFor(() -> list(activity).getChildCount() == 1);
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, "1 config deleted"));
        findText(root, activity.getString(R.string.snackbar_action_undo)).performClick();
        waitFor(() -> list(activity).getChildCount() == 2);
        assertEquals(2, repository().getConfigurations().size());

        swipe(list(activity), 0);
        waitFor(() -> list(activity).getChildCount() == 1);
        assertEquals("first.zip", nameAt(activity, 0));
        // Once the snackbar times out, the delete is committed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> repository().getConfigurations().size() == 1);
        assertEquals("first.zip", repository().getConfigurations().iterator().next().getName());
        assertNull(findText(root, "1 config deleted"));
    }

    @Test
    public void infoShowsTheNameAndWhatEachSectionSets() throws Exception {
        store("door.zip");
        MainActivity2 activity = openList();
        waitFor(() -> list(activity).getChildCount() == 1);

        list(activity).getChildAt(0).findViewById(R.id.adapter_config_info).performClick();
        shadowOf(getMainLooper()).idle();
        Fragment dialog = screens(activity).findFragmentByTag(ConfigInfoDialogFragment.class.getName());
        View view = dialog.requireView();
        assertEquals("door.zip", ((Toolbar) view.findViewById(R.id.dialog_toolbar)).getTitle().toString());
        String text = ((TextView) view.findViewById(R.id.mr_config_description)).getText().toString();
        for (String line : new String[] {"MIFARE Classic", "ID format: Wiegand 26", "Use as ID: memory block",
                "Offset: 13", "MIFARE Plus", "Card type: Plus X", "BLE", "RSSI threshold: -60",
                "Policy: Device unlocked", "HID", "Enabled: yes", "Fixed facility: 42"}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
    }

    @Test
    public void tappedConfigIsUploadedToTheReadersActiveSlot() throws Exception {
        store("door.zip");
        StandInReader[] reader = new StandInReader[1];
        MainActivity2 activity = openList(reader("C0:FF:EE:00:11:01", 1, reader, 1, 1));
        waitFor(() -> list(activity).getChildCount() == 1);

        list(activity).getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.title_update_mr_config),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        runStartedService(UploadMrConfigService.class);
        waitFor(() -> doneRows(activity) == 1);

        byte[] expected = ReaderConfigEncodingTest.build(repository().getConfigurations().iterator().next());
        assertEquals(Arrays.toString(expected), Arrays.toString(reader[0].files().get(0, 1)));
        assertNull(reader[0].files().get(1, 1));
    }

    @Test
    public void confirmedResetDeletesTheActiveConfigAndAbsentCountsAsDone() throws Exception {
        StandInReader[] holding = new StandInReader[1];
        StandInReader[] empty = new StandInReader[1];
        DeviceInfo first = reader("C0:FF:EE:00:11:02", 2, holding, 0, 1, 2, 1);
        DeviceInfo second = reader("C0:FF:EE:00:11:03", 3, empty, 2, 1);
        MainActivity2 activity = launch();
        chooseAction(activity, ServiceAction.RESET_MR_CONFIG, first, second);

        DialogFragment confirm = (DialogFragment) screens(activity).getFragments().stream()
                .filter(f -> f instanceof ReaderResetDialog).findFirst().get();
        ((androidx.appcompat.app.AlertDialog) confirm.requireDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        runStartedService(ResetMrConfigService.class);
        waitFor(() -> doneRows(activity) == 2);

        assertNull(holding[0].files().get(0, 1));
        assertNotNull(holding[0].files().get(2, 1));
        assertNotNull(empty[0].files().get(2, 1));
    }
}
