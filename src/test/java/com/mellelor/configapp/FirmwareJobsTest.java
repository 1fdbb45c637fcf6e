package com.mellelor.configapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.firmwares.FirmwareSelectionFragment;
import com.mellelor.configapp.firmwares.FirmwareUpdateRules;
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

import stubs.fwserver.FirmwareServer;

/**
 * The firmware jobs: the server's manifest and files synced by FwSyncService, the firmware list,
 * the keys of private firmwares, choosing a firmware per reader, uploading it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /** The states broadcast so far, and whether the last processed sync reported a change. */
    private final List<Integer> states = new ArrayList<>();
    private boolean changed;
    private ServiceController<FwSyncService> sync;
    private FirmwareServer server;
    private MainActivity2 activity;
    private MainFragment main;

    @Before
    public void serve() throws IOException {
        server = new FirmwareServer(folder.getRoot());
        app.getSharedPreferences(FwSyncService.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(FwSyncService.KEY_SERVER, server.getBaseUrl()).commit();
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
        if (sync != null) sync.destroy();
        server.close();
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + 2 * bytes.length + "x", new BigInteger(1, bytes));
    }

    private static String md5(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    /** Serves {@code name} with {@code content}. */
    private void serve(String name, String content) throws IOException {
        Files.writeString(new File(folder.getRoot(), name).toPath(), content);
    }

    /** Serves the firmware file {@code title}.bin and returns its manifest entry. */
    private String firmware(int hwRev, int fwRev, String title, String content, String keyDigest)
            throws Exception {
        serve(title + ".bin", content);
        return "{\"hw_revisions\":[" + hwRev + "],\"fw_revisions\":[" + fwRev + "],\"revision\":" + (fwRev + 1)
                + ",\"description\":\"" + title + "\",\"url\":\"" + title + ".bin\",\"hash\":\""
                + md5(content.getBytes()) + "\",\"key\":" + (keyDigest == null ? null : '"' + keyDigest + '"') + "}";
    }

    private void manifest(String... entries) throws IOException {
        serve("mrupdate.json", "{\"firmwares\":[" + String.join(",", entries) + "]}");
    }

    /** Runs the sync service as the app last started it, until a sync ends. */
    private void runSync() throws InterruptedException {
        sync = Host.runStarted(FwSyncService.class);
        Host.await(() -> states.contains(2) || states.contains(3));
    }

    private File local(String name) {
        return new File(app.getFilesDir(), name);
    }

    private static DeviceInfo reader(int n, int hwRev, int fwRev) {
        Bundle info = new Bundle();
        info.putInt(DeviceInfo.KEY_HW_REVISION, hwRev);
        info.putInt(DeviceInfo.KEY_FW_REVISION, fwRev);
        info.putByteArray(DeviceInfo.KEY_SERIAL_NUMBER, new byte[] {0x0a, (byte) n});
        return new DeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + n), info);
    }

    /** Opens the firmware update for {@code readers} inside the readers' screen, as the actions page does. */
    private void openUpdate(DeviceInfo... readers) {
        Host.ready();
        activity = Host.launch().get();
        ShadowLooper.idleMainLooper();
        main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Fragment fragment = new FirmwareSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("ArgSelectedDevices", readers);
        fragment.setArguments(args);
        main.getChildFragmentManager().beginTransaction().setReorderingAllowed(true)
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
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
        Host.await(() -> view(R.id.available_fw_versions_radio_group) != null
                && this.<RadioGroup>view(R.id.available_fw_versions_radio_group).getChildCount() > 0);
        List<String> titles = new ArrayList<>();
        RadioGroup group = view(R.id.available_fw_versions_radio_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(String.valueOf(((RadioButton) group.getChildAt(i)).getText()));
        }
        return titles;
    }

    private void click(int id) {
        this.<View>view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void atStartSyncDownloadsTheFirmwaresAndStoresTheManifest() throws Exception {
        manifest(firmware(72, 10, "a", "image A", null));
        Host.launch();
        runSync();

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
        Files.writeString(local("firmwares/a.bin").toPath(), "image A");
        serve("a.bin", "served A");
        manifest(a, firmware(72, 10, "b", "image B", null));
        new File(folder.getRoot(), "b.bin").delete();
        Host.launch();
        runSync();

        assertEquals(List.of(0, 3), states);
        assertFalse(changed);
        assertEquals("image A", Files.readString(local("firmwares/a.bin").toPath()));
        assertFalse(local("mrupdate.json").exists());
    }

    @Test
    public void anUnreadableManifestFailsTheSync() throws Exception {
        serve("mrupdate.json", "not json");
        Host.launch();
        runSync();

        assertEquals(List.of(0, 2), states);
    }

    @Test
    public void theListHoldsTheValidEntriesOnceASyncReportsAChange() throws Exception {
        List<Firmware> before = ((ApplicationImpl) app).getFirmwares().loadFirmwares();
        String good = firmware(72, 10, "good", "image", null);
        serve("other.bin", "other image");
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
        manifest(firmware(72, 10, "fw72", "image 72", null), firmware(72, 11, "fw72next", "image", null),
                firmware(75, 3, "fw75", "image 75", null));
        DeviceInfo first = reader(1, 72, 10), second = reader(2, 75, 3);
        openUpdate(first, second);
        assertEquals(app.getString(R.string.loading_checking_updates), toolbarTitle());
        runSync();

        assertEquals(List.of("fw72"), offered());
        assertEquals("0A01", toolbarTitle());
        assertEquals(app.getString(R.string.device_type_mr1_ble), this.<TextView>view(R.id.device_type).getText().toString());
        assertEquals("10", this.<TextView>view(R.id.current_fw_version_text).getText().toString());
        Button next = view(R.id.select_fw_next_button);
        assertEquals(app.getString(R.string.button_next), next.getText().toString());
        assertTrue(next.isEnabled());
        click(R.id.select_fw_next_button);

        assertEquals(List.of("fw75"), offered());
        assertEquals(app.getString(R.string.button_update), next.getText().toString());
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
    public void aFailedCheckOpensTheSelectionWithNoUpdatesAndNothingToFinish() throws Exception {
        openUpdate(reader(1, 72, 10));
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
        manifest(firmware(72, 10, "open", "image", null), firmware(72, 10, "locked", "locked image",
                md5(key.getBytes())));
        openUpdate(reader(1, 72, 10));
        runSync();
        assertEquals(List.of("open"), offered());

        this.<Toolbar>view(R.id.toolbar).getMenu().performIdentifierAction(R.id.enter_key_menu, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_fw_key_edit_text)).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> this.<RadioGroup>view(R.id.available_fw_versions_radio_group).getChildCount() == 2);

        assertEquals(List.of("open", "locked"), offered());
        assertEquals(md5(key.getBytes()), hex(Files.readAllBytes(local("keys.raw").toPath())));
    }
}
