package com.mellelor.configapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.firmwares.FirmwareUpdateRules;
import com.mellelor.configapp.firmwares.UploadFirmwareService;
import com.mellelor.configapp.serviceactions.PerformActionFragment;
import com.mellelor.configapp.serviceactions.ServiceAction;

import firmware.Firmware;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import storage.ConfigStore;
import stubs.fwserver.FirmwareServer;
import stubs.reader.StandInReader;
import util.hex.Bytes;

/**
 * The firmware jobs: the server's manifest and files synced by FwSyncService, the firmware list,
 * the keys of protected firmwares, choosing a firmware per reader, uploading it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The states broadcast so far, and whether the last processed sync reported a change. */
    private final List<Integer> states = new ArrayList<>();
    /**
     * Read as false when a broadcast carries no EXTRA_CHANGED.
     */
    private boolean changed;
    private ServiceController<FwSyncService> sync;
    private ServiceController<UploadFirmwareService> upload;
    private FirmwareServer server;
    private MainActivity2 activity;
    private MainFragment main;

    @Before
    public void serve() throws IOException {
        server = new FirmwareServer(folder.getRoot());
        // commit() writes synchronously, so the server address is stored before any test starts
        // the app.
        app.getSharedPreferences(FwSyncService.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(FwSyncService.KEY_SERVER, server.getBaseUrl()).commit();
        // Only broadcasts sent through LocalBroadcastManager are recorded; a broadcast without a
        // state is recorded as -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(FwSyncService.EXTRA_SYNC_STATE, -1));
                changed = intent.getBooleanExtra(FwSyncService.EXTRA_CHANGED, false);
            }
        }, new IntentFilter(FwSyncService.ACTION_SYNC_STATE_CHANGED));
    }

    @After
    public void stop() {
        // A controller is null when the test never ran that service; each one that ran is
        // destroyed before the server closes.
        if (sync != null) sync.destroy();
        if (upload != null) upload.destroy();
        server.close();
    }

    private static String md5(byte[] data) throws Exception {
        // The hex of the MD5 digest is the form the manifest's hash and key fields take here.
        return Bytes.toHex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Serves {@code name} with {@code content}. */
    private void serve(String name, String content) throws IOException {
        // Overwrites any existing file, which lets a test serve bytes that differ from the
        // manifest's hash.
        Files.writeString(new File(folder.getRoot(), name).toPath(), content);
    }

    /** Serves the firmware file {@code title}.bin and returns its manifest entry. */
    private String firmware(int hwRev, int fwRev, String title, String content, String keyDigest)
            throws Exception {
        serve(title + ".bin", content);
        // The entry matches hardware hwRev at firmware fwRev and carries revision fwRev + 1; a
        // null keyDigest is concatenated as the JSON literal null. firmware(72, 10, "a", "image
        // A", null) serves a.bin and yields hw_revisions [72], fw_revisions [10], revision 11, url
        // a.bin, the MD5 of image A and key null.
        return "{\"hw_revisions\":[" + hwRev + "],\"fw_revisions\":[" + fwRev + "],\"revision\":" + (fwRev + 1)
                + ",\"description\":\"" + title + "\",\"url\":\"" + title + ".bin\",\"hash\":\""
                + md5(content.getBytes()) + "\",\"key\":" + (keyDigest == null ? null : '"' + keyDigest + '"') + "}";
    }

    private void manifest(String... entries) throws IOException {
        serve("mrupdate.json", "{\"firmwares\":[" + String.join(",", entries) + "]}");
    }

    /** Runs the sync service as the app last started it, until a sync ends. */
    private void runSync() throws InterruptedException {
        // The service is run from the intent the app started last, so the app must already have
        // started it. The wait ends on state 2 or 3, which the tests assert after a failed and a
        // successful sync.
        sync = Host.runStarted(FwSyncService.class);
        Host.await(() -> states.contains(2) || states.contains(3));
    }

    private File local(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** A reader as the devices screen passes it on. */
    private static DeviceInfo reader(int n, int hwRev, int fwRev) {
        Bundle info = new Bundle();
        info.putInt(DeviceInfo.KEY_HW_REVISION, hwRev);
        info.putInt(DeviceInfo.KEY_FW_REVISION, fwRev);
        info.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0x0a, (byte) n});
        // The address only has six parts for n from 0 to 9; the serial bytes 0x0a, n are what the
        // toolbar shows as 0A01 for n = 1.
        return new DeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:0" + n), info);
    }

    /** The stand-in of reader {@code n} (hardware 72, firmware 10), whose password the app remembers. */
    private StandInReader standIn(int n, int capacity) {
        ConfigStore store = new ConfigStore(app);
        store.savePassword("C0:FF:EE:00:00:0" + n, "1234");
        store.flush();
        return new StandInReader("C0:FF:EE:00:00:0" + n).key(store.deriveKey("1234"))
                .capabilities(1, 2, 3, 6, 8, 9).hardwareRevision(72).firmwareRevision(10).capacity(capacity);
    }

    /** The actions screen's choice of the firmware update for {@code readers}. */
    private void openUpdate(DeviceInfo... readers) throws Exception {
        // Host.start() grants permissions and shows MainFragment; choose() hands it the action
        // with its child fragments already placed.
        activity = Host.start();
        main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Host.choose(activity, ServiceAction.UPDATE_FIRMWARE, readers);
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String toolbarTitle() {
        return String.valueOf(this.<Toolbar>view(R.id.toolbar).getTitle());
    }

    /** The firmwares the current page offers, once it has listed some. */
    private List<String> offered() throws InterruptedException {
        // Polls until the radio group exists and holds at least one button, then reads the
        // buttons' texts in order.
        Host.await(() -> view(R.id.available_fw_versions_radio_group) != null
                && this.<RadioGroup>view(R.id.available_fw_versions_radio_group).getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        RadioGroup group = view(R.id.available_fw_versions_radio_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(String.valueOf(((RadioButton) group.getChildAt(i)).getText()));
        }
        return titles;
    }

    /** The perform screen's rows: "done", an error's text, or null while a reader is in progress. */
    private List<String> rows() {
        RecyclerView list = view(R.id.firmware_update_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView error = list.getChildAt(i).findViewById(R.id.action_error_complete_description);
            // A row whose own id is action_done_reader_sn counts as done; any other row gives its
            // error view's text, or null while that view is absent.
            rows.add(list.getChildAt(i).getId() == R.id.action_done_reader_sn ? "done"
                    : error == null ? null : error.getText().toString());
        }
        return rows;
    }

    /** Takes the firmware offered to each reader, then runs the upload that the perform screen starts. */
    private List<String> update(DeviceInfo... readers) throws Exception {
        openUpdate(readers);
        // The sync runs only after openUpdate, because runSync needs the service start that the
        // update screen makes.
        runSync();
        for (DeviceInfo reader : readers) {
            offered();
            // The click on the last reader's page is the one labelled Update, which starts
            // UploadFirmwareService.
            click(R.id.select_fw_next_button);
        }
        upload = Host.runStarted(UploadFirmwareService.class);
        // The wait is over once every reader has a row and none is still in progress.
        Host.await(() -> rows().size() == readers.length && !rows().contains(null));
        return rows();
    }

    private void click(int id) {
        // Idling after the click runs the work the click posted to the main looper.
        this.<View>view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void atStartSyncDownloadsTheFirmwaresAndStoresTheManifest() throws Exception {
        manifest(firmware(72, 10, "a", "image A", null));
        Host.launch();
        runSync();

        // A successful sync broadcasts 0 then 3 and reports a change; the image is stored under
        // firmwares/ and the manifest is copied verbatim.
        assertEquals(List.of(0, 3), states);
        assertTrue(changed);
        assertEquals("image A", Files.readString(local("firmwares/a.bin").toPath()));
        assertEquals(Files.readString(new File(folder.getRoot(), "mrupdate.json").toPath()),
                Files.readString(local("mrupdate.json").toPath()));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredManifestAndValidFilesAreNotFetchedAgain() throws Exception {
        String a = firmware(72, 10, "a", "image A", null);
        Files.createDirectories(local("firmwares").toPath());
        // The local a.bin matches a's hash while the server now serves other bytes for it; its
        // content surviving shows it was not fetched again.
        Files.writeString(local("firmwares/a.bin").toPath(), "image A");
        Files.writeString(local("mrupdate.json").toPath(), "{\"firmwares\":[" + a + "]}");
        serve("a.bin", "served A");
        manifest(a, firmware(72, 10, "b", "image B", null));
        // b.bin is absent on the server, so its download fails.
        new File(folder.getRoot(), "b.bin").delete();
        Host.launch();
        runSync();

        // The sync still ends in state 3, but it reports no change and keeps the old manifest.
        assertEquals(List.of(0, 3), states);
        assertFalse(changed);
        assertEquals("image A", Files.readString(local("firmwares/a.bin").toPath()));
        assertEquals("{\"firmwares\":[" + a + "]}", Files.readString(local("mrupdate.json").toPath()));
    }

    @Test
    public void anUnreadableManifestFailsTheSync() throws Exception {
        serve("mrupdate.json", "not json");
        Host.launch();
        runSync();

        // An unparsable manifest ends the sync in state 2.
        assertEquals(List.of(0, 2), states);
    }

    @Test
    public void theListHoldsTheValidEntriesOnceASyncReportsAChange() throws Exception {
        List<Firmware> before = ((ApplicationImpl) app).getFirmwares().loadFirmwares();
        String good = firmware(72, 10, "good", "image", null);
        serve("other.bin", "other image");
        // other reuses good's hash but serves different bytes, badHash's hash is replaced by 12ab,
        // and badKey's key is not an MD5 hex, so only good is listed.
        manifest(good,
                good.replace("good", "other"),
                firmware(72, 10, "badHash", "x", null).replaceFirst("\"hash\":\"\\w+\"", "\"hash\":\"12ab\""),
                firmware(72, 10, "badKey", "y", "not a digest"));
        Host.launch();
        runSync();

        assertTrue(before.isEmpty());
        List<Firmware> firmwares = ((ApplicationImpl) app).getFirmwares().loadFirmwares();
        assertEquals(1, firmwares.size());
        assertEquals("good", firmwares.get(0).getTitle());
    }

    @Test
    public void eachReaderGetsAPageOfItsFirmwaresAndTheChoiceGoesToThePerformScreen() throws Exception {
        // fw72next expects firmware 11 while the first reader runs 10, so each reader is offered
        // one entry: fw72 for hardware 72 and fw75 for 75.
        manifest(firmware(72, 10, "fw72", "image 72", null), firmware(72, 11, "fw72next", "image", null),
                firmware(75, 3, "fw75", "image 75", null));
        DeviceInfo first = reader(1, 72, 10), second = reader(2, 75, 3);
        openUpdate(first, second);
        // Until the sync has run, the toolbar shows the checking title.
        assertEquals(app.getString(R.string.loading_checking_updates), toolbarTitle());
        runSync();

        assertEquals(List.of("fw72"), offered());
        // The title is the serial number in hex, from bytes 0x0a, 0x01.
        assertEquals("0A01", toolbarTitle());
        assertEquals(app.getString(R.string.device_type_mr1_ble), this.<TextView>view(R.id.device_type).getText().toString());
        assertEquals("10", this.<TextView>view(R.id.current_fw_version_text).getText().toString());
        Button next = view(R.id.select_fw_next_button);
        assertEquals(app.getString(R.string.button_next), next.getText().toString());
        assertTrue(next.isEnabled());
        click(R.id.select_fw_next_button);

        assertEquals(List.of("fw75"), offered());
        assertEquals(app.getString(R.string.button_update), next.getText().toString());
        // Skipping the second reader leaves only the first, with its fw72 rule, in the perform
        // screen's arguments.
        click(R.id.select_fw_skip_button);

        Fragment perform = main.getChildFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(perform instanceof PerformActionFragment);
        Bundle args = perform.requireArguments();
        assertEquals(ServiceAction.UPDATE_FIRMWARE.ordinal(), args.getInt("ArgActionCode"));
        assertArrayEquals(new DeviceInfo[] {first}, args.getParcelableArray("ArgDiscoveredDevices"));
        FirmwareUpdateRules rules = args.getParcelable("ExtraUpdateRules");
        assertEquals(1, rules.size());
        assertEquals("fw72", rules.getFirmware(first).getTitle());
    }

    @Test
    public void aPageWithNothingToOfferKeepsUpdateOffAfterThePageBeforeItLeaves() throws Exception {
        manifest(firmware(72, 10, "fw72", "image 72", null));
        openUpdate(reader(1, 72, 10), reader(2, 75, 3));
        runSync();
        offered();
        click(R.id.select_fw_next_button);
        // The second reader has no entry for hardware 75; after its page shows, a further second
        // of looper time lets late work land before the button is checked.
        Host.await(() -> "0A02".equals(toolbarTitle()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(app.getString(R.string.button_update), this.<Button>view(R.id.select_fw_next_button).getText().toString());
        assertFalse(this.<View>view(R.id.select_fw_next_button).isEnabled());
    }

    @Test
    public void aFailedCheckOpensTheSelectionWithNoUpdatesAndNothingToFinish() throws Exception {
        openUpdate(reader(1, 72, 10));
        // No manifest is served, so the check fails; the page then shows no updates with both
        // buttons off.
        runSync();
        Host.await(() -> view(R.id.available_fw_versions_title) != null);

        assertEquals(app.getString(R.string.no_updates_available),
                this.<TextView>view(R.id.available_fw_versions_title).getText().toString());
        assertFalse(this.<View>view(R.id.select_fw_next_button).isEnabled());
        assertFalse(this.<View>view(R.id.select_fw_skip_button).isEnabled());
    }

    @Test
    public void aProtectedFirmwareIsOfferedOnlyOnceItsKeyIsEntered() throws Exception {
        String key = "key of the test";
        // locked's key field is the MD5 of the key, so it stays hidden until that key is entered.
        manifest(firmware(72, 10, "open", "image", null), firmware(72, 10, "locked", "locked image",
                md5(key.getBytes())));
        openUpdate(reader(1, 72, 10));
        runSync();
        assertEquals(List.of("open"), offered());

        // The key is entered through the toolbar menu's dialog; the wait ends once a second radio
        // button appears.
        this.<Toolbar>view(R.id.toolbar).getMenu().performIdentifierAction(R.id.enter_key_menu, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_fw_key_edit_text)).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> this.<RadioGroup>view(R.id.available_fw_versions_radio_group).getChildCount() == 2);

        assertEquals(List.of("open", "locked"), offered());
        // keys.raw holds the raw digest bytes, so their hex equals the manifest's key field.
        assertEquals(md5(key.getBytes()), Bytes.toHex(Files.readAllBytes(local("keys.raw").toPath())));
    }

    @Test
    public void theUpdateReplacesTheReadersImageAppliesItAndRestoresTheDefaultSounds() throws Exception {
        manifest(firmware(72, 10, "fw", "new image", null));
        // Capacity 1 << 20 is 1048576 bytes, far above either image; the reader starts with the
        // old image in file 11, 0.
        StandInReader reader = standIn(1, 1 << 20).file(11, 0, "old image".getBytes()).attach();

        assertEquals(List.of("done"), update(reader(1, 72, 10)));
        // The reader now reports the entry's revision, fwRev + 1 = 11, and file 0, 2 holds the
        // bundled sound asset.
        assertEquals(11, reader.firmwareRevision());
        assertArrayEquals("new image".getBytes(), reader.files().get(11, 0));
        try (InputStream sound = app.getAssets().open("ind/sounds/mr1/0.dss")) {
            assertArrayEquals(sound.readAllBytes(), reader.files().get(0, 2));
        }
    }

    @Test
    public void aReaderWithoutSpaceDropsItsIndicationFilesForOneRetryThenSaysNoSpace() throws Exception {
        String image = "i".repeat(3000);
        manifest(firmware(72, 10, "fw", image, null));
        // By these sizes, roomy needs 100 + 2000 + 3000 = 5100 bytes against 5000, and 3100 fits
        // once the sound is gone. small's 2500 bytes cannot hold the 3000-byte image at all, so it
        // loses its config too and stays at revision 10.
        byte[] config = new byte[100], sound = new byte[2000];
        StandInReader roomy = standIn(1, 5000).file(2, 1, config).file(1, 2, sound).attach();
        StandInReader small = standIn(2, 2500).file(2, 1, config).file(1, 2, sound).attach();

        assertEquals(List.of("done", app.getString(R.string.error_no_space_available)),
                update(reader(1, 72, 10), reader(2, 72, 10)));
        assertEquals(11, roomy.firmwareRevision());
        assertArrayEquals(image.getBytes(), roomy.files().get(11, 0));
        assertNull(roomy.files().get(1, 2));
        assertEquals(10, small.firmwareRevision());
        assertNull(small.files().get(2, 1));
    }
}
