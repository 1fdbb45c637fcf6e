/*
 * Started service that keeps local firmware files in step with a remote manifest. On creation it
 * schedules a sync every 25 seconds on a single thread, and a start with ACTION_FORCE_SYNC queues
 * an extra run on that same thread, so runs never overlap. Each run reads "mrupdate.json" from the
 * configured server, downloads every listed firmware that FirmwareRepository reports as not valid
 * into files/firmwares, and writes the manifest to local storage only when no downloads remain.
 * Progress is announced as ACTION_SYNC_STATE_CHANGED local broadcasts carrying EXTRA_SYNC_STATE
 * and, on completion, EXTRA_CHANGED.
 */
package com.mellelor.configapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppUtils;
import app.data.ByteArrayOpener;

import logging.Logger;

import firmware.Firmware;

import source.ConfigSource;

public final class FwSyncService extends Service {

    /**
     * Action and extra names are prefixed with the class name so they do not collide with other
     * apps' strings.
     */
    public static final String ACTION_FORCE_SYNC =
            FwSyncService.class.getName() + "$ActionForceSync";

    public static final String ACTION_SYNC_STATE_CHANGED =
            FwSyncService.class.getName() + "$ActionSyncStateChanged";

    public static final String EXTRA_SYNC_STATE =
            FwSyncService.class.getName() + "$ExtraSyncState";

    public static final String EXTRA_CHANGED =
            FwSyncService.class.getName() + "$ExtraChanged";

    /**
     * The firmware server's base address: the "server" value of the "FirmwareServer" preferences,
     * by default the update server.
     */
    public static final String PREFERENCES = "FirmwareServer";
    public static final String KEY_SERVER = "server";
    /**
     * Manifest and firmware URLs are formed by appending file names directly to the server string,
     * so a configured server value needs its own trailing "/".
     */
    private static final String DEFAULT_SERVER = "https://firmware-updates.example/";

    /**
     * A single worker thread means scheduled and forced runs execute one after another, never at
     * the same time.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new SyncThreadFactory());
    /**
     * The same Runnable is used for the periodic schedule and for forced syncs.
     */
    private final Runnable syncTask = this::syncFirmwares;
    
    private void syncFirmwares() {
        Logger.debug("FwSyncService", "Start firmwares sync task.");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent(FwSyncService.ACTION_SYNC_STATE_CHANGED);
        // The same intent is reused, so the started state goes out as a copy that a later state
        // cannot overwrite before delivery. State 0 means started, 3 means the manifest was
        // processed, and 2 means the manifest could not be read or parsed.
        intent.putExtra(EXTRA_SYNC_STATE, 0);
        manager.sendBroadcast(new Intent(intent));

        // Read on every run, so a changed server preference takes effect from the next sync.
        String server = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(KEY_SERVER, DEFAULT_SERVER);
        try {

            // Connect and read timeouts are 5,000 ms each.
            String rawManifest = AppUtils.readString(
                    new UrlSource(server + "mrupdate.json", 5_000, 5_000), StandardCharsets.UTF_8);

            List<Firmware> firmwareList = FirmwareRepository.parseFirmwares(new JSONObject(rawManifest));

            // A set, so firmwares that are equal under Firmware's equals are downloaded once.
            Set<Firmware> downloadSet = new HashSet<>();

            for (Firmware firmware: firmwareList) {
                // Firmwares already valid on disk are skipped; only the rest are downloaded.
                if (FirmwareRepository.isFirmwareValid(this, firmware)) continue;

                downloadSet.add(firmware);
            }

            Logger.info("FwSyncService", downloadSet.size() + " firmwares need download.");

            // An explicit iterator lets successful downloads be removed while looping, so
            // afterwards the set holds only the failures.
            Iterator<Firmware> iterator = downloadSet.iterator();
            while (iterator.hasNext()) {
                Firmware firmware = iterator.next();

                String url = server + firmware.getFileName();
                ConfigSource source = new UrlSource(url, 5_000, 5_000);

                try {
                    downloadFirmware(firmware.getFileName(), source);

                    iterator.remove();
                } catch (IOException e) {
                    // A failed download is logged and the loop continues with the remaining
                    // firmwares.
                    Logger.error("FwSyncService", "", e);
                }
            }

            // The manifest is saved only when no failures remain, including when nothing needed
            // downloading.
            if (downloadSet.isEmpty()) {
                ConfigSource source = new ByteArrayOpener(
                        rawManifest.getBytes(StandardCharsets.UTF_8)
                );

                // An IOException here skips to the outer catch, so the run reports state 2 even
                // though all downloads succeeded.
                saveManifest(source);

                Logger.info("FwSyncService", "All firmwares successfully synchronized");
            } else {
                Logger.warn("FwSyncService",
                        "Synchronization of " + downloadSet.size() + " firmwares failed");
            }

            // State 3 is sent even when some downloads failed. EXTRA_CHANGED is true only when
            // every download succeeded and the stored manifest was replaced.
            intent.putExtra(EXTRA_SYNC_STATE, 3);
            intent.putExtra(EXTRA_CHANGED, downloadSet.isEmpty());

        } catch (IOException | JSONException e) {
            Logger.error("FwSyncService", "", e);
            intent.putExtra(EXTRA_SYNC_STATE, 2);
        }

        // Sends the final state on the reused intent, carrying either the state 3 extras or state
        // 2.
        manager.sendBroadcast(intent);
    }

    /**
     * Overwrites files/mrupdate.json with the contents of source, copying in 1,024-byte chunks.
     */
    private void saveManifest(ConfigSource source) throws IOException {
        try (InputStream inputStream = source.open()) {
            File manifest = new File(getFilesDir(), "mrupdate.json");

            if (!manifest.exists() && !manifest.createNewFile()) {

                throw new IOException("Failed to create new file " + manifest);
            }

            // Opening with append set to false truncates any earlier manifest before writing.
            try (FileOutputStream file = new FileOutputStream(manifest, false)) {
                int read;
                byte[] buf = new byte[1024];

                while ((read = inputStream.read(buf)) != -1) {
                    file.write(buf, 0, read);
                }

                file.flush();
            }
        }
    }

    /**
     * Opens the remote stream before touching the disk, so a failed connection creates neither the
     * directory nor the file.
     */
    private void downloadFirmware(String fileName, ConfigSource source) throws IOException {
        try (InputStream inputStream = source.open()) {
            File outputDir = new File(getFilesDir(), "firmwares");

            if (!outputDir.exists() && !outputDir.mkdirs()) {

                throw new IOException("Failed to mkdirs " + outputDir);
            }

            File firmware = new File(outputDir, fileName);

            // Example: fileName "../x.bin" resolves to files/x.bin, which does not start with
            // ".../files/firmwares/", so it is rejected. The trailing separator also stops a
            // sibling directory such as "firmwares2" from passing the prefix test.
            String outputPath = outputDir.getCanonicalPath() + File.separator;
            if (!firmware.getCanonicalPath().startsWith(outputPath)) {

                throw new IOException("Firmware file " + fileName + " is outside of " + outputDir);
            }

            if (!firmware.exists() && !firmware.createNewFile()) {

                throw new IOException("Failed to create new file " + firmware);
            }

            try (FileOutputStream file = new FileOutputStream(firmware, false)) {
                int read;
                byte[] buf = new byte[1024];

                while ((read = inputStream.read(buf)) != -1) {
                    file.write(buf, 0, read);
                }

                file.flush();
            }
        }
    }

    @Override public IBinder onBind(Intent intent) {
        // The service supports only being started, not bound.
        throw new RuntimeException(FwSyncService.class.getName() + " does not support binding.");
    }

    @Override public void onCreate() {
        super.onCreate();

        // An initial delay of 0 runs the first sync as soon as the service is created.
        scheduler.scheduleAtFixedRate(

                syncTask,
                0,
                25,
                TimeUnit.SECONDS);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // shutdownNow interrupts a running sync and drops any queued forced runs.
        scheduler.shutdownNow();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Starts without this action add no run, because onCreate has already scheduled the
        // periodic task.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals(ACTION_FORCE_SYNC)) {

            scheduler.submit(syncTask);
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return Service.START_NOT_STICKY;
    }

    private static class SyncThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            // Named so that the worker thread is recognisable in thread dumps and logs.
            return new Thread(r, "FirmwaresSynchronization");
        }
    }

    /**
     * Each open() makes a new connection, so the same source can be opened more than once.
     */
    private static final class UrlSource implements ConfigSource {

        private final String url;
        private final int connectTimeout;
        private final int readTimeout;

        UrlSource(String url, int connectTimeout, int readTimeout) {
            Objects.requireNonNull(url);

            this.url = url;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        @Override
        public InputStream open() throws IOException {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            return connection.getInputStream();
        }
    }
}
