package com.mellelor.configapp.indication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.ApplicationImpl;
import com.mellelor.configapp.ByteArrayValue;
import com.mellelor.configapp.DSMap2;
import com.mellelor.configapp.Host;
import com.mellelor.configapp.MainActivity2;
import com.mellelor.configapp.R;
import com.mellelor.configapp.serviceactions.ServiceAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import app.data.AppUtils;
import app.data.SqliteBlobOpener;
import di.DbHelper;
import source.AssetOpener;
import storage.ConfigStore;
import stubs.reader.StandInReader;

/**
 * The indication config jobs through the app: the list, import, swipe to delete, upload to a
 * reader from the list, and the confirmed reset.
 */
@RunWith(RobolectricTestRunner.class)
public class IndConfigsTest {

    /** A DSS sound: the version 1 header, then 16-bit little-endian samples. */
    static byte[] sound(int... samples) {
        // The header is three bytes with only the first set, followed by two bytes per sample:
        // sound(100, -100) is 7 bytes, and -100 is written as 0x9C then 0xFF.
        byte[] bytes = new byte[3 + 2 * samples.length];
        bytes[0] = 1;
        for (int i = 0; i < samples.length; i++) {
            // The low byte comes first, then the high byte from an arithmetic shift, so negative
            // samples keep their sign bits.
            bytes[3 + 2 * i] = (byte) samples[i];
            bytes[4 + 2 * i] = (byte) (samples[i] >> 8);
        }
        return bytes;
    }

    /** A config zip whose one rule plays the named sound on event 1; entries are name, bytes pairs. */
    static byte[] zip(String soundName, Object... entries) throws IOException {
        // soundName only sets which sound the rule refers to. Whether that sound is in the zip
        // depends on entries, which is how the import test builds a rule naming c.dss while
        // packing only a.dss.
        return zipOf("[{\"priority\":3,\"events\":[1],"
                + "\"color\":{\"type\":\"flash\",\"color\":16711680,\"time\":100},"
                + "\"sound\":{\"type\":\"discrete\",\"count\":2,\"name\":\"" + soundName
                + "\",\"delta\":50}}]", entries);
    }

    static byte[] zipOf(String rules, Object... entries) throws IOException {
        // configuration.json comes first, with the rules array under "rules", followed by the
        // caller's entries; Host.zip receives one flat array of alternating names and contents.
        return Host.zip(Stream.concat(Stream.of("configuration.json", "{\"rules\":" + rules + "}"),
                Arrays.stream(entries)).toArray());
    }

    static IndConfigsProvider provider() {
        // This is the same provider the app's screens use, so configs saved here appear in the
        // list.
        return ((ApplicationImpl) RuntimeEnvironment.getApplication()).getIndication();
    }

    /** The indication config list opened from the actions screen. */
    static View showList(MainActivity2 activity, DeviceInfo... devices) throws Exception {
        // Host.choose opens UPLOAD_IND_CONFIG for the given devices, which may be none when a test
        // only needs the list. The root view is returned so that snackbars, which sit outside the
        // recycler, can be found from it.
        Host.choose(activity, ServiceAction.UPLOAD_IND_CONFIG, devices);
        return activity.findViewById(R.id.configs_recycler_view).getRootView();
    }

    @Test
    public void listShowsStoredConfigsNewestFirst() throws Exception {
        MainActivity2 activity = Host.start();
        View view = showList(activity);
        View progress = view.findViewById(R.id.configs_load_progress_bar);
        View empty = view.findViewById(R.id.no_configs_text_view);
        RecyclerView recycler = view.findViewById(R.id.configs_recycler_view);
        // The progress bar is up before the first load completes and must be gone once the empty
        // text appears.
        assertTrue(progress.isShown());

        Host.await(empty::isShown);
        assertEquals(View.GONE, progress.getVisibility());

        byte[] tone = sound(100, -100);
        provider().saveConfiguration("old.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", tone)));
        // The pause gives new.zip a later added time than old.zip, which the newest-first order
        // relies on.
        Thread.sleep(5);
        provider().saveConfiguration("new.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", tone)));
        // Saving while the list is open updates it without reopening the list.
        Host.await(() -> recycler.isShown() && recycler.getChildCount() == 2);
        List<String> rows = Host.rows(recycler);
        assertTrue(rows.get(0), rows.get(0).startsWith("new.zip Added "));
        assertTrue(rows.get(1), rows.get(1).startsWith("old.zip Added "));
        assertEquals(View.GONE, empty.getVisibility());
    }

    static Intent view(File file) {
        // Builds an ACTION_VIEW intent with the file and the app's config mime type, aimed at
        // MainActivity2, as when a zip is opened from another app.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                RuntimeEnvironment.getApplication().getString(R.string.ind_config_mime))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
    }

    static byte[] stored(String name) throws IOException {
        // Reads the DATA column straight from the IND_CONFIGURATIONS row with that NAME, without
        // going through the provider.
        return AppUtils.readBytes(new SqliteBlobOpener(new DbHelper(RuntimeEnvironment.getApplication()),
                "IND_CONFIGURATIONS", "DATA", "NAME = ?", new String[] {name}));
    }

    @Test
    public void importStoresZipByNameAndRefusesMissingSound() throws Exception {
        byte[] first = zip("a.dss", "a.dss", sound(1, 2));
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(
                MainActivity2.class, view(Host.file("beep.zip", first))).setup();
        assertEquals("Configuration added", ShadowToast.getTextOfLatestToast());

        byte[] second = zip("b.dss", "b.dss", sound(3, 4));
        // This is delivered as a new intent to the running activity. A second file with the same
        // name replaces the first import instead of adding a row, as the count and the stored
        // bytes below check.
        controller.newIntent(view(Host.file("beep.zip", second)));
        assertEquals("Configuration added", ShadowToast.getTextOfLatestToast());

        // The rule names c.dss but the zip holds only a.dss, so the import is refused and nothing
        // is stored.
        controller.newIntent(view(Host.file("lost.zip", zip("c.dss", "a.dss", sound(5)))));
        assertEquals("The configuration file could not be opened", ShadowToast.getTextOfLatestToast());

        assertEquals(1, provider().getConfigurations().size());
        assertEquals("beep.zip", provider().getConfigurations().iterator().next().getName());
        assertArrayEquals(second, stored("beep.zip"));
    }

    @Test
    public void swipeDeletesWithUndo() throws Exception {
        provider().saveConfiguration("gone.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", sound(7))));
        View view = showList(Host.start());
        RecyclerView recycler = view.findViewById(R.id.configs_recycler_view);
        View empty = view.findViewById(R.id.no_configs_text_view);
        Host.await(() -> recycler.isShown() && recycler.getChildCount() == 1);

        Host.swipe(recycler, recycler.getChildAt(0));
        Host.await(empty::isShown);
        View bar = view.getRootView();
        assertEquals("1 config deleted", ((TextView) bar.findViewById(
                com.google.android.material.R.id.snackbar_text)).getText().toString());
        TextView undo = bar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Undo", undo.getText().toString());
        undo.performClick();
        Host.await(() -> recycler.isShown() && Host.rows(recycler).get(0).startsWith("gone.zip"));

        Host.swipe(recycler, recycler.getChildAt(0));
        Host.await(empty::isShown);
        // The second swipe hides the row at once, yet the provider still holds the config until
        // the snackbar ends. Advancing the main looper five seconds lets the snackbar end and the
        // deletion go through.
        assertEquals(1, provider().getConfigurations().size());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Host.await(() -> provider().getConfigurations().isEmpty());
    }

    /** Swipes the first row of the list away and goes back before the snackbar ends. */
    static void swipeAndLeave(MainActivity2 activity) throws Exception {
        RecyclerView recycler = showList(activity).findViewById(R.id.configs_recycler_view);
        Host.await(() -> recycler.isShown() && recycler.getChildCount() > 0);
        Host.swipe(recycler, recycler.getChildAt(0));
        // Back is pressed right after the swipe, while the snackbar is still up; idling the looper
        // carries out the navigation.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deletionIsKeptWhenTheListIsLeftBeforeItsSnackbarEnds() throws Exception {
        for (String name : new String[] {"one.zip", "two.zip"}) {
            provider().saveConfiguration(name, () -> new ByteArrayInputStream(zip("a.dss", "a.dss", sound(7))));
        }
        MainActivity2 activity = Host.start();
        swipeAndLeave(activity);
        // Pressing the snackbar's action after leaving the list does not bring the row back: two
        // configs were saved and only one remains.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, provider().getConfigurations().size());

        swipeAndLeave(activity);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(provider().getConfigurations().isEmpty());
    }

    @Test
    public void tapOnARowBeingRemovedIsDropped() throws Exception {
        provider().saveConfiguration("gone.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", sound(7))));
        MainActivity2 activity = Host.start();
        RecyclerView recycler = showList(activity).findViewById(R.id.configs_recycler_view);
        Host.await(() -> recycler.isShown() && recycler.getChildCount() == 1);
        // The row view is kept from before the deletion, so the click below reaches a row the
        // adapter no longer holds.
        View row = recycler.getChildAt(0);

        provider().deleteConfigurations(provider().getConfigurations().toArray(new NamedTimestamp[0]));
        Host.await(() -> recycler.getAdapter().getItemCount() == 0);
        row.performClick();
        ShadowLooper.idleMainLooper();
        // The tap on the removed row is dropped, and the list still shows its empty text.
        assertTrue(activity.findViewById(R.id.no_configs_text_view).isShown());
    }

    /** The reader as the scan hands it on: an MR1 4xx. */
    static DeviceInfo device(StandInReader reader) {
        Bundle meta = new Bundle();
        meta.putInt(DeviceInfo.KEY_HW_REVISION, 73);
        // The serial bytes 12 34 56 78 are what the perform screen later shows as the text
        // 12345678.
        meta.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0x12, 0x34, 0x56, 0x78});
        return new DeviceInfo(reader.device(), meta);
    }

    /**
     * The reader in range, knowing the password that the app has stored for it. The app keeps
     * what a reader supports for the whole process, so each reader of a test has its own address.
     */
    static StandInReader reader(String address, int... capabilities) {
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        store.savePassword(address, "1234");
        return new StandInReader(address).capabilities(capabilities).key(store.deriveKey("1234"));
    }

    /** Whether the perform screen shows the reader's row with this text. */
    static boolean shows(MainActivity2 activity, int id, String text) {
        TextView view = activity.findViewById(id);
        // The null and isShown checks let Host.await poll before the perform screen's rows exist.
        return view != null && view.isShown() && view.getText().toString().equals(text);
    }

    /** The slots the reader holds files in, among the majors 0-15. */
    static List<String> held(StandInReader reader) {
        List<String> held = new ArrayList<>();
        // Slots are scanned major by major, each with minors 0 to 2, so the result is in ascending
        // order and can be compared as an ordered list.
        for (int major = 0; major < 16; major++) {
            for (int minor = 0; minor < 3; minor++) {
                if (reader.files().get(major, minor) != null) held.add(major + "." + minor);
            }
        }
        return held;
    }

    static byte[] asset(String path) throws IOException {
        return AppUtils.readBytes(new AssetOpener(RuntimeEnvironment.getApplication(), path));
    }

    static byte[] md5(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("MD5").digest(bytes);
    }

    /** The config blob: rule bytes by event code, then the indication version under 0xFFFF. */
    static byte[] blob(Object... rules) throws IOException {
        DSMap2 map = new DSMap2();
        for (int i = 0; i < rules.length; i += 2) {
            // Arguments come in pairs of event code and rule bytes. The Integer is narrowed to a
            // short, so -32730 stays as it is while 0xFFFF becomes -1.
            map.putEntry(((Integer) rules[i]).shortValue(), new ByteArrayValue((byte[]) rules[i + 1]));
        }
        map.putEntry((short) 0xFFFF, new ByteArrayValue(new byte[] {1}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written little-endian with the flag true; OutInterfaceConfigTest writes the
        // out-interface file with false.
        map.writeTo(out, ByteOrder.LITTLE_ENDIAN, true);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void tapUploadsTheConfigToTheReader() throws Exception {
        byte[] tone = sound(1000, -1000, 500);
        byte[] defaultSound = asset("ind/sounds/mr1/0.dss");
        provider().saveConfiguration("beep.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", tone)));
        // The reader starts with files in 5.0, 1.2 and 2.1, plus the bundled default sound already
        // in 4.2, and its capabilities include 9.
        StandInReader reader = reader("C0:FF:EE:00:10:01", 1, 2, 3, 6, 8, 9, 14, 16).file(5, 0, sound(1)).file(1, 2, sound(2))
                .file(4, 2, defaultSound).file(2, 1, new byte[] {9}).attach();
        MainActivity2 activity = Host.start();
        RecyclerView recycler = showList(activity, device(reader)).findViewById(R.id.configs_recycler_view);
        Host.await(() -> recycler.isShown() && recycler.getChildCount() == 1);

        recycler.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // The click started UploadIndConfigService. The test runs it through Host, then waits
        // until the reader's serial is shown as done.
        Host.runStarted(UploadIndConfigService.class);
        Host.await(() -> shows(activity, R.id.action_done_reader_sn, "12345678"));

        // Rule of event 1: priority, flash of calibrated red for 100 ms, the sound twice 50 ms apart.
        byte[] userRule = concat(new byte[] {3, 1, (byte) 0xFF, 0, 0, 100, 0, 0, 0, 1, 2}, md5(tone),
                new byte[] {50, 0, 0, 0});
        // The default rule carries the MD5 of the bundled default sound, so it refers to the file
        // kept in 4.2.
        byte[] defaultRule = concat(new byte[] {1, 0, 1, 1}, md5(defaultSound), new byte[4]);
        // The config replaces the single byte placed in 2.1. It holds the default rule under
        // -32730 and the user's rule under event 1.
        assertArrayEquals(blob(-32730, defaultRule, 1, userRule), reader.files().get(2, 1));
        assertArrayEquals(tone, reader.files().get(0, 2));
        assertArrayEquals(defaultSound, reader.files().get(4, 2));
        // 5.0 and 1.2 are gone, the user's sound is in 0.2, and 4.2 keeps the default sound.
        assertEquals(List.of("0.2", "2.1", "4.2"), held(reader));
    }

    @Test
    public void readerWithoutIndicationIsReportedAndLeftAlone() throws Exception {
        provider().saveConfiguration("beep.zip", () -> new ByteArrayInputStream(zip("a.dss", "a.dss", sound(1))));
        // The capabilities match the upload test's reader except that 9 is missing. The upload
        // ends with the not-supported error, and the reader keeps only its 2.1 file.
        StandInReader reader = reader("C0:FF:EE:00:10:02", 1, 2, 3, 6, 8, 14, 16).file(2, 1, new byte[] {9}).attach();
        MainActivity2 activity = Host.start();
        RecyclerView recycler = showList(activity, device(reader)).findViewById(R.id.configs_recycler_view);
        Host.await(() -> recycler.isShown() && recycler.getChildCount() == 1);

        recycler.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Host.runStarted(UploadIndConfigService.class);
        Host.await(() -> shows(activity, R.id.action_error_complete_description,
                activity.getString(R.string.error_operation_not_supported)));
        assertEquals(List.of("2.1"), held(reader));
    }

    @Test
    public void confirmedResetRestoresDefaultSounds() throws Exception {
        byte[] defaultSound = asset("ind/sounds/mr1/0.dss");
        StandInReader reader = reader("C0:FF:EE:00:10:03", 1, 2, 3, 6, 8, 9, 14, 16).file(6, 0, sound(1)).file(0, 2, sound(2)).file(3, 2, sound(3))
                .file(2, 1, new byte[] {9}).attach();
        MainActivity2 activity = Host.start();
        // RESET_IND_CONFIG first shows a confirm dialog, and no service starts until its positive
        // button is pressed.
        Host.choose(activity, ServiceAction.RESET_IND_CONFIG, device(reader));
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_confirm_reset_ind_config_message),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());

        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Host.runStarted(ResetIndConfigService.class);
        Host.await(() -> shows(activity, R.id.action_done_reader_sn, "12345678"));

        // After the reset only 0.2 remains, now holding the bundled default sound in place of
        // sound(2); the config in 2.1 and the sounds in 6.0 and 3.2 are removed.
        assertEquals(List.of("0.2"), held(reader));
        assertArrayEquals(defaultSound, reader.files().get(0, 2));
    }
}
