package com.mellelor.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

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

import stubs.fwserver.FirmwareServer;

/**
 * The firmware server's manifest and files, synced by FwSyncService and listed by the app. Also
 * the base of the firmware screens' tests: the stand-in server, the app pointed at it, the states
 * the service broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareSyncTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The states broadcast so far, and whether the last processed sync reported a change. */
    protected final List<Integer> states = new ArrayList<>();
    protected boolean changed;
    protected ServiceController<FwSyncService> sync;
    private FirmwareServer server;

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

    static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** Serves {@code name} with {@code content}. */
    protected void serve(String name, String content) throws IOException {
        Files.writeString(new File(folder.getRoot(), name).toPath(), content);
    }

    /** Serves the firmware file {@code title}.bin and returns its manifest entry. */
    protected String firmware(int hwRev, int fwRev, String title, String content, String keyDigest)
            throws Exception {
        serve(title + ".bin", content);
        return "{\"hw_revisions\":[" + hwRev + "],\"fw_revisions\":[" + fwRev + "],\"revision\":" + (fwRev + 1)
                + ",\"description\":\"" + title + "\",\"url\":\"" + title + ".bin\",\"hash\":\""
                + md5(content.getBytes()) + "\",\"key\":" + (keyDigest == null ? null : '"' + keyDigest + '"') + "}";
    }

    protected void manifest(String... entries) throws IOException {
        serve("mrupdate.json", "{\"firmwares\":[" + String.join(",", entries) + "]}");
    }

    /** Runs the sync service as the app last started it, until a sync ends. */
    protected void runSync() throws InterruptedException {
        sync = Host.runStarted(FwSyncService.class);
        Host.await(() -> states.contains(2) || states.contains(3));
    }

    private File local(String name) {
        return new File(app.getFilesDir(), name);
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
}
