package com.mellelor.configapp.readerconfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.ServiceAction;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import di.DbHelper;
import storage.ConfigStore;
import stubs.reader.StandInReader;

/**
 * The reader config jobs as the user reaches them: the list that the "upload reader config"
 * action opens, its import, swipe-to-delete and info dialog, the upload that a tap on a row starts
 * and the reset action, the last two through the perform screen to stand-in readers.
 */
@RunWith(RobolectricTestRunner.class)
public class MrConfigsJobsTest {

    /**
     * The screens read from this same application-wide instance, so saves made here show up in the
     * list without any other step.
     */
    static MrConfigsRepository repository() {
        return ((ApplicationImpl) RuntimeEnvironment.getApplication()).getReaderConfig();
    }

    /** Stores configs as an import does, a few milliseconds apart so their dates differ. */
    static void store(String... names) throws Exception {
        for (String name : names) {
            // Helper-stored configs always use FULL; storeConfig is called directly when a test
            // needs other JSON.
            storeConfig(name, ReaderConfigEncodingTest.FULL);
        }
    }

    static void storeConfig(String name, String config) throws Exception {
        // The zip has one entry, configuration.1, holding the JSON, which is the same layout the
        // import test sends by intent.
        byte[] zip = Host.zip("configuration.1", config);
        // save takes a supplier, and each call builds a new stream over the same bytes. A false
        // result fails the test here rather than later in the list.
        assertTrue(repository().save(name, () -> new ByteArrayInputStream(zip)));
        // The 5 ms pause keeps the added timestamps distinct, and the newest-first checks depend
        // on that; configsStoredAtTheSameMomentAreAllListed overwrites the timestamps to test the
        // tie.
        Thread.sleep(5);
    }

    /**
     * Screens are child fragments of the fragment in android.R.id.content, so
     * ConfigInfoDialogFragment and ReaderResetDialog must be looked up here, not in the activity's
     * own manager.
     */
    static FragmentManager screens(MainActivity2 activity) {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .getChildFragmentManager();
    }

    static MainActivity2 openList(DeviceInfo... devices) throws Exception {
        MainActivity2 activity = Host.start();
        Host.choose(activity, ServiceAction.UPLOAD_MR_CONFIG, devices);
        return activity;
    }

    /** A reader in range holding these files (major, minor pairs), whose password the app remembers. */
    static StandInReader reader(String address, int... files) {
        // The password is saved and flushed before the reader is built, so the app can find it
        // when it connects. The reader's key comes from the same store and the same "1234", so
        // both sides agree.
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        store.savePassword(address, "1234");
        store.flush();
        // ReaderConfigEncodingTest shows that ConfigReader.build gives a payload with capability 8
        // and throws IOException without it, so an upload needs 8 here.
        StandInReader reader = new StandInReader(address).key(store.deriveKey("1234")).capabilities(8, 10, 14, 15);
        // files are read in pairs, so reader(a, 0, 1, 2, 1) holds files (0,1) and (2,1). An odd
        // count throws on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            reader.file(files[i], files[i + 1], new byte[] {1, 2, 3});
        }
        return reader.attach();
    }

    /** The reader as the devices screen passes it on, with this serial number. */
    static DeviceInfo device(StandInReader reader, int serial) {
        Bundle info = new Bundle();
        // Only the last of the four bytes is set, so serial 4 appears as "00000004". The (byte)
        // cast keeps only the low 8 bits.
        info.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0, 0, 0, (byte) serial});
        return new DeviceInfo(reader.device(), info);
    }

    /** The perform screen's rows: a reader's serial number alone once its job is done. */
    static List<String> outcomes(MainActivity2 activity) {
        List<String> rows = Host.rows(activity.findViewById(R.id.firmware_update_recycler_view));
        // Sorting makes the assertion independent of which reader finishes first: the reset test
        // always compares against ["00000002", "00000003"].
        rows.sort(null);
        return rows;
    }

    static RecyclerView list(MainActivity2 activity) {
        return activity.findViewById(R.id.configs_recycler_view);
    }

    static String nameAt(MainActivity2 activity, int row) {
        // getChildAt counts the views that are laid out, so a row number matches the list position
        // only while every row is on screen, which holds for the one or two rows stored here.
        View view = list(activity).getChildAt(row);
        return ((TextView) view.findViewById(R.id.configuration_name)).getText().toString();
    }

    @Test
    public void listShowsStoredConfigsNewestFirstOrSaysThereAreNone() throws Exception {
        MainActivity2 activity = Host.start();
        // The private dbHelper is fetched by reflection only so that the test can hold its
        // monitor.
        Field database = MrConfigsRepository.class.getDeclaredField("dbHelper");
        database.setAccessible(true);
        // Any repository code that synchronizes on the same object waits until this block ends,
        // and that keeps the load pending while the progress bar is checked.
        synchronized (database.get(repository())) {
            // While the repository is still reading, the list is loading.
            Host.choose(activity, ServiceAction.UPLOAD_MR_CONFIG);
            assertTrue(activity.findViewById(R.id.configs_load_progress_bar).isShown());
        }
        // Once the monitor is released, the empty repository finishes loading and the "no configs"
        // text replaces the progress bar.
        Host.await(() -> activity.findViewById(R.id.no_configs_text_view).isShown());
        assertEquals(activity.getString(R.string.title_select_mr_config),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // These are stored after the list is open, so the list has to pick them up without being
        // reopened. second.zip is saved 5 ms later, so it is newest and comes first.
        store("first.zip", "second.zip");
        Host.await(() -> list(activity).getChildCount() == 2);
        assertEquals("second.zip", nameAt(activity, 0));
        assertEquals("first.zip", nameAt(activity, 1));
        String date = ((TextView) list(activity).getChildAt(0).findViewById(R.id.configuration_datetime))
                .getText().toString();
        // Only the prefix is checked because the rest of the text depends on the clock.
        assertTrue(date, date.startsWith("Added "));
        assertTrue(!activity.findViewById(R.id.no_configs_text_view).isShown()
                && !activity.findViewById(R.id.configs_load_progress_bar).isShown());
    }

    @Test
    public void aStoredConfigThatDoesNotParseIsLeftOutAndTheOthersStillShow() throws Exception {
        MainActivity2 activity = Host.start();
        store("first.zip");
        // With mfPlusType '03', ReaderConfig.fromJson throws IllegalArgumentException, yet save
        // returns true. The list must therefore skip this entry while loading and still show the
        // other two.
        storeConfig("unknown card type.zip", ReaderConfigEncodingTest.FULL.replace("mfPlusType:'02'", "mfPlusType:'03'"));
        store("third.zip");
        Host.choose(activity, ServiceAction.UPLOAD_MR_CONFIG);
        Host.await(() -> list(activity).getChildCount() > 0);

        assertEquals(2, list(activity).getChildCount());
        assertEquals("third.zip", nameAt(activity, 0));
        assertEquals("first.zip", nameAt(activity, 1));
    }

    @Test
    public void configsStoredAtTheSameMomentAreAllListed() throws Exception {
        store("first.zip", "second.zip");
        try (SQLiteDatabase database = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            // Both rows get ADDED_TIMESTAMP 1000, so the date can't tell them apart, and both must
            // still be listed.
            database.execSQL("UPDATE MR_CONFIGURATIONS SET ADDED_TIMESTAMP = ?", new Object[] {1000});
        }
        MainActivity2 activity = openList();
        Host.await(() -> list(activity).getChildCount() > 0);

        assertEquals(2, list(activity).getChildCount());
    }

    @Test
    public void zipOpenedWithTheAppIsImportedAndAnInvalidOneRefused() throws Exception {
        store("door.zip");
        Host.ready();
        // This is the intent another app sends on "open with": a file URI with type
        // application/zip. It carries MINIMAL under the same name as the config already stored.
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(Host.file("door.zip", Host.zip("configuration.1",
                        ReaderConfigEncodingTest.MINIMAL))), "application/zip")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
        var controller = Robolectric.buildActivity(MainActivity2.class, view).setup();
        // Idling the main looper lets the import finish and post its toast before the toast is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.config_open_success), ShadowToast.getTextOfLatestToast());

        // newIntent delivers a second intent to the running activity, with the same type and class
        // but a zip whose configuration.1 is not JSON.
        controller.newIntent(new Intent(view).setData(
                Uri.fromFile(Host.file("broken.zip", Host.zip("configuration.1", "not json")))));
        shadowOf(getMainLooper()).idle();
        assertEquals(controller.get().getString(R.string.config_open_fail), ShadowToast.getTextOfLatestToast());

        // The import replaced the stored config of the same name; the invalid one is not stored.
        assertEquals(1, repository().getConfigurations().size());
        ReaderConfigEntry entry = repository().getConfigurations().iterator().next();
        assertEquals("door.zip", entry.getName());
        // MINIMAL encodes to 4 keys and FULL to many more, so a size of 4 proves that door.zip now
        // holds the imported content.
        assertEquals(4, Host.dsMap(ReaderConfigEncodingTest.build(entry)).size());
    }

    @Test
    public void swipeDeletesWithUndo() throws Exception {
        store("first.zip", "second.zip");
        MainActivity2 activity = openList();
        Host.await(() -> list(activity).getChildCount() == 2);

        // Row 0 is second.zip, the newest.
        Host.swipe(list(activity), list(activity).getChildAt(0));
        Host.await(() -> list(activity).getChildCount() == 1);
        View root = activity.getWindow().getDecorView();
        assertTrue(Host.texts(root).contains("1 config deleted"));
        // After the undo, both rows return and the repository still holds both configs. So nothing
        // is deleted while the snackbar is showing.
        root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Host.await(() -> list(activity).getChildCount() == 2);
        assertEquals(2, repository().getConfigurations().size());

        Host.swipe(list(activity), list(activity).getChildAt(0));
        Host.await(() -> list(activity).getChildCount() == 1);
        assertEquals("first.zip", nameAt(activity, 0));
        // Once the snackbar times out, the delete is committed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Host.await(() -> repository().getConfigurations().size() == 1);
        assertEquals("first.zip", repository().getConfigurations().iterator().next().getName());
        assertFalse(Host.texts(root).contains("1 config deleted"));
    }

    @Test
    public void infoShowsTheNameAndWhatEachSectionSets() throws Exception {
        store("door.zip");
        View view = info();
        assertEquals("door.zip", ((Toolbar) view.findViewById(R.id.dialog_toolbar)).getTitle().toString());
        String text = ((TextView) view.findViewById(R.id.mr_config_description)).getText().toString();
        // Each line follows from a FULL value: Wiegand 26 from '1A', Offset 13 from '0D', facility
        // 42 from '2A', and RSSI -60 from 'C4' read as a signed byte.
        for (String line : new String[] {"MIFARE Classic", "ID format: Wiegand 26", "Use as ID: memory block",
                "Offset: 13", "MIFARE Plus", "Card type: Plus X", "BLE", "RSSI threshold: -60",
                "Policy: Device unlocked", "HID", "Enabled: yes", "Fixed facility: 42"}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
    }

    @Test
    public void infoShowsEachPrintedByteUnsignedAsTheFileHoldsIt() throws Exception {
        // Each new value has its high bit set. 'C8' would be -56 as a signed byte, but the text
        // must show 200, and likewise 240, 162 and 154.
        storeConfig("door.zip", ReaderConfigEncodingTest.FULL.replace("hidFixedFacility:'2A'", "hidFixedFacility:'C8'")
                .replace("mfClassicOffset:'0D'", "mfClassicOffset:'F0'").replace("mfPlusWiegand:'22'", "mfPlusWiegand:'A2'")
                .replace("bleWiegand:'1A'", "bleWiegand:'9A'"));
        String text = ((TextView) info().findViewById(R.id.mr_config_description)).getText().toString();
        for (String line : new String[] {"Fixed facility: 200", "Offset: 240", "Wiegand 162", "Wiegand 154"}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
    }

    /** The info dialog of the one stored config, opened from the list. */
    private static View info() throws Exception {
        MainActivity2 activity = openList();
        Host.await(() -> list(activity).getChildCount() == 1);
        // The click goes to the info icon inside the row. A click on the row itself would start an
        // upload.
        list(activity).getChildAt(0).findViewById(R.id.adapter_config_info).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog is found by its class-name tag in the child manager, and requireView throws
        // if the dialog was not shown.
        return screens(activity).findFragmentByTag(ConfigInfoDialogFragment.class.getName()).requireView();
    }

    @Test
    public void tappedConfigIsUploadedToTheReadersActiveSlot() throws Exception {
        store("door.zip");
        // Before the upload, the reader holds only file (1,1).
        StandInReader reader = reader("C0:FF:EE:00:11:01", 1, 1);
        MainActivity2 activity = openList(device(reader, 1));
        Host.await(() -> list(activity).getChildCount() == 1);

        list(activity).getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.title_update_mr_config),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The screen only starts the service; Host.runStarted has to run it before any outcome
        // appears.
        Host.runStarted(UploadMrConfigService.class);
        // A bare serial, with no message after it, marks the job as done.
        Host.await(() -> outcomes(activity).equals(List.of("00000001")));

        byte[] expected = ReaderConfigEncodingTest.build(repository().getConfigurations().iterator().next());
        // The uploaded bytes must equal what build makes from the stored entry. The old file (1,1)
        // is gone afterwards.
        assertEquals(Arrays.toString(expected), Arrays.toString(reader.files().get(0, 1)));
        assertNull(reader.files().get(1, 1));
    }

    @Test
    public void aMoveTheReaderRefusesFailsTheUpload() throws Exception {
        store("door.zip");
        StandInReader reader = reader("C0:FF:EE:00:11:04");
        reader.refuseMoves(true);
        MainActivity2 activity = openList(device(reader, 4));
        Host.await(() -> list(activity).getChildCount() == 1);

        list(activity).getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        Host.runStarted(UploadMrConfigService.class);
        // The wait stops on either outcome, so a wrong success can't hang the test; the next line
        // then demands the error row.
        Host.await(() -> outcomes(activity).equals(List.of("00000004"))
                || outcomes(activity).toString().contains("Error code"));

        assertEquals(List.of("00000004 Unexpected error Error code 01000002"), outcomes(activity));
        // The refused upload leaves nothing at (0,1).
        assertNull(reader.files().get(0, 1));
    }

    @Test
    public void confirmedResetDeletesTheActiveConfigAndAbsentCountsAsDone() throws Exception {
        // holding has files (0,1) and (2,1), while empty has only (2,1).
        StandInReader holding = reader("C0:FF:EE:00:11:02", 0, 1, 2, 1);
        StandInReader empty = reader("C0:FF:EE:00:11:03", 2, 1);
        MainActivity2 activity = Host.start();
        Host.choose(activity, ServiceAction.RESET_MR_CONFIG, device(holding, 2), device(empty, 3));

        // Reset asks for confirmation first. The dialog is found among the child fragments and its
        // positive button is clicked, and only then is the service started.
        DialogFragment confirm = (DialogFragment) screens(activity).getFragments().stream()
                .filter(f -> f instanceof ReaderResetDialog).findFirst().get();
        ((androidx.appcompat.app.AlertDialog) confirm.requireDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Host.runStarted(ResetMrConfigService.class);
        Host.await(() -> outcomes(activity).equals(List.of("00000002", "00000003")));

        // Reset removes only (0,1) and leaves (2,1) on both readers. The reader that had no (0,1)
        // still shows its bare serial as done.
        assertNull(holding.files().get(0, 1));
        assertNotNull(holding.files().get(2, 1));
        assertNotNull(empty.files().get(2, 1));
    }
}
