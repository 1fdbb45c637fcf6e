/*
 * Supplies the firmwares listed in mrupdate.json under the app's files directory, keeping only
 * entries whose downloaded file in the firmwares directory matches the MD5 hash listed for it. The
 * list is built on the first loadFirmwares call and cached. A FwSyncService local broadcast
 * reporting state 3 with changes clears the cache and notifies listeners, so the next
 * loadFirmwares rereads the disk. parseFirmwares turns the JSON into Firmware objects and skips
 * malformed entries one by one.
 */
package com.mellelor.configapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mellelor.configapp.firmwares.FirmwareListProvider;
import com.mellelor.configapp.firmwares.FirmwareListProvider.FirmwareListChangeListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import firmware.Firmware;
import util.hex.Bytes;
import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FirmwareRepository implements FirmwareListProvider {
    private static final String TAG = "q";

    private final Context appContext;
    private final List<FirmwareListChangeListener> listeners = new ArrayList<>();
    /**
     * Null means never loaded or cleared by a sync broadcast. It is volatile so the unlocked first
     * check in loadFirmwares sees a fully built list.
     */
    private volatile List<Firmware> cachedFirmwares = null;

    FirmwareRepository(Context context) {
        appContext = Objects.requireNonNull(context).getApplicationContext();

        final IntentFilter intentFilter = new IntentFilter(FwSyncService.ACTION_SYNC_STATE_CHANGED);
        // Registering in the constructor means sync broadcasts can invalidate the cache from the
        // moment the repository exists.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(syncReceiver, intentFilter);
    }

    /**
     * Returns true only when firmwares/<fileName> exists and its MD5 equals firmware.getHash(). A
     * missing directory, a missing file or a read error all give false.
     */
    static boolean isFirmwareValid(Context context, Firmware firmware) {
        final File firmwaresDir = new File(context.getFilesDir(), "firmwares");
        if (!firmwaresDir.exists()) {
            return false;
        }

        final File firmwareFile = new File(firmwaresDir, firmware.getFileName());
        if (!firmwareFile.exists()) {
            return false;
        }

        try (final InputStream stream = new FileInputStream(firmwareFile)) {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            // Reads in 1 KB chunks and feeds only the count bytes actually read, since the last
            // chunk is usually shorter.
            byte[] buffer = new byte[1024];
            while (true) {
                int count = stream.read(buffer);
                if (count == -1) {
                    break;
                }
                messageDigest.update(buffer, 0, count);
            }
            final byte[] digest = messageDigest.digest();
            final byte[] remoteDigest = firmware.getHash();
            // MessageDigest.isEqual compares the whole arrays, so a remote hash of a different
            // length never matches.
            if (!MessageDigest.isEqual(digest, remoteDigest)) {
                Logger.debug(TAG, "Firmware message digest did not match with remote.");
                Logger.debug(TAG, "[" + Bytes.toHex(digest) + "] vs [" + Bytes.toHex(remoteDigest) + "]");
                return false;
            }
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole file as UTF-8 text and parses it. Because addAll is the last step inside the
     * try, any read or JSON error leaves res empty.
     */
    private List<Firmware> readValidFirmwares() {
        final List<Firmware> res = new ArrayList<>();

        final File file = new File(appContext.getFilesDir(), "mrupdate.json");
        if (!file.exists()) {
            return res;
        }

        try (final InputStream stream = new FileInputStream(file);
             final ByteArrayOutputStream byteArray = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            while (true) {
                final int count = stream.read(buffer);
                if (count == -1) {
                    break;
                }
                byteArray.write(buffer, 0, count);
            }
            byteArray.flush();

            final String json = byteArray.toString(StandardCharsets.UTF_8.name());
            res.addAll(parseFirmwares(new JSONObject(json)));

        } catch (JSONException | IOException e) {
            Logger.error(TAG, "", e);
        }

        // Each listed firmware is checked by hashing its file on disk, which is why loadFirmwares
        // caches the result.
        final Iterator<Firmware> iterator = res.iterator();
        while (iterator.hasNext()) {
            if (!isFirmwareValid(appContext, iterator.next())) {
                iterator.remove();
            }
        }

        // Callers all share the cached list, so it is returned read-only.
        return Collections.unmodifiableList(res);
    }

    /**
     * Iterating from the end lets a listener unregister itself during the callback without another
     * listener being skipped. This is possible because the caller already holds the same lock.
     */
    private void notifyListeners() {
        final int lastIndex = listeners.size() - 1;
        for (int i = lastIndex; i >= 0; i--) {
            listeners.get(i).onKeysChanged();
        }
    }

    /**
     * Expects an object with a "firmwares" array. If the array is missing or not an array, a
     * warning is logged and an empty list is returned.
     */
    static List<Firmware> parseFirmwares(JSONObject source) {
        Objects.requireNonNull(source);

        final List<Firmware> firmwareList = new ArrayList<>();

        final JSONArray firmwaresArray;
        try {
            firmwaresArray = source.getJSONArray("firmwares");
        } catch (JSONException e) {
            Logger.warn(TAG, "", e);
            return firmwareList;
        }

        // Each entry has its own try, so a bad entry is skipped with a warning while the rest are
        // still parsed.
        for (int i = 0; i < firmwaresArray.length(); i++) {
            try {
                final JSONObject firmwareJson = firmwaresArray.getJSONObject(i);

                final JSONArray hwRevisionsArray = firmwareJson.getJSONArray("hw_revisions");
                final int[] hwRevisions = new int[hwRevisionsArray.length()];
                for (int k = 0; k < hwRevisionsArray.length(); k++) {
                    hwRevisions[k] = hwRevisionsArray.getInt(k);
                }

                final JSONArray fwRevisionsArray = firmwareJson.getJSONArray("fw_revisions");
                final int[] fwRevisions = new int[fwRevisionsArray.length()];
                for (int k = 0; k < fwRevisionsArray.length(); k++) {
                    fwRevisions[k] = fwRevisionsArray.getInt(k);
                }

                // The key is optional, and an absent key or JSON null leaves it null. A present
                // key must be 32 hex characters, which decode to 16 bytes, or the whole entry is
                // dropped.
                byte[] key = null;
                if (!firmwareJson.isNull("key")) {
                    final String strKey = firmwareJson.getString("key");
                    if (!strKey.matches("[0-9a-fA-F]{32}$")) {
                        Logger.debug(TAG, "Invalid firmware key digest: " + strKey);
                        continue;
                    } else {
                        key = Bytes.fromHex(firmwareJson.getString("key"));
                    }
                }

                // The hash is required. A missing hash throws JSONException, and a non-hex or
                // wrong-length one skips the entry.
                final String strHash = firmwareJson.getString("hash");
                if (!strHash.matches("[0-9a-fA-F]{32}$")) {
                    Logger.debug(TAG, "Invalid hash sum: " + strHash);
                    continue;
                }

                // revision, description and url are also required, and a missing one drops the
                // entry through the catch below.
                firmwareList.add(new Firmware(
                        hwRevisions,
                        fwRevisions,
                        firmwareJson.getInt("revision"),
                        firmwareJson.getString("description"),
                        firmwareJson.getString("url"),
                        Bytes.fromHex(strHash),
                        key
                ));
            } catch (JSONException e) {
                Logger.warn(TAG, "", e);
            }
        }

        return firmwareList;
    }

    @Override
    public synchronized void unregisterListener(FirmwareListChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void registerListener(FirmwareListChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public List<Firmware> loadFirmwares() {
        // Double-checked: the unlocked read is the fast path, and the locked recheck ensures only
        // one thread builds the list.
        if (cachedFirmwares == null) {
            synchronized (this) {
                if (cachedFirmwares == null) {
                    cachedFirmwares = readValidFirmwares();
                }
            }
        }
        return cachedFirmwares;
    }

    /**
     * Reacts only to ACTION_SYNC_STATE_CHANGED carrying state 3 and changed=true. A missing state
     * defaults to -1 and a missing changed flag to false, so either is ignored.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (!FwSyncService.ACTION_SYNC_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            final int state = intent.getIntExtra(FwSyncService.EXTRA_SYNC_STATE, -1);
            if (state != 3) {
                return;
            }

            if (!intent.getBooleanExtra(FwSyncService.EXTRA_CHANGED, false)) {
                return;
            }

            // Clearing and notifying under the repository lock orders this with listener
            // registration and the locked build in loadFirmwares. A listener that calls
            // loadFirmwares gets a fresh read.
            synchronized (FirmwareRepository.this) {
                cachedFirmwares = null;
                notifyListeners();
            }
        }
    };
}
