/*
 * Stores named configurations in the IND_CONFIGURATIONS table and keeps a name and timestamp cache
 * that is filled on the first getConfigurations call. Methods that touch the cache or database
 * lock on dbHelper. Saves and deletes change the cache only when it is already loaded and notify
 * every registered listener while still holding that lock. Full configurations are built lazily
 * from the DATA blob of a row by name, and sound files come from an asset folder chosen by the
 * device's hwRev.
 */
package com.mellelor.configapp.indication;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.dralevel.android.mrframework.DeviceInfo;

import app.data.AppUtils;
import app.data.SqliteBlobOpener;
import di.DbHelper;
import device.DeviceCapabilities;
import logging.Logger;
import source.AssetOpener;
import source.ConfigSource;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class IndConfigsProvider {
    private final Context context;
    private final DbHelper dbHelper;
    /**
     * Read and written only inside synchronized (dbHelper); empty and unused until cacheLoaded is
     * true.
     */
    private final List<NamedTimestamp> configs;
    /**
     * A copy-on-write set, so listeners may be added or removed from any thread while a
     * notification loop iterates over them.
     */
    private final Set<OnDataChangedListener> listeners;
    private boolean cacheLoaded;

    public IndConfigsProvider(
            @NonNull Context context,
            @NonNull DbHelper dbHelper) {
        this.context = Objects.requireNonNull(context);
        this.dbHelper = Objects.requireNonNull(dbHelper);
        this.cacheLoaded = false;
        this.configs = new ArrayList<>();
        this.listeners = new CopyOnWriteArraySet<>();
    }

    @WorkerThread
    private void loadFromDatabase() {
        String[] projection = {"NAME", "ADDED_TIMESTAMP"};

        try (SQLiteDatabase database = dbHelper.getReadableDatabase();
             Cursor cursor = database.query(
                     "IND_CONFIGURATIONS",
                     projection,
                     null,
                     null,
                     null,
                     null,
                     "ADDED_TIMESTAMP DESC")) {
            configs.clear();

            while (cursor.moveToNext()) {
                int nameIndex = cursor.getColumnIndexOrThrow("NAME");
                int addedIndex = cursor.getColumnIndexOrThrow("ADDED_TIMESTAMP");
                String name = cursor.getString(nameIndex);
                long timestampValue = cursor.getLong(addedIndex);
                Date timestamp = new Date(timestampValue);

                configs.add(new NamedTimestamp(name, timestamp));
            }
            // Set only after all rows are read, so a query that throws leaves the cache marked
            // unloaded and the next call retries.
            cacheLoaded = true;
        }
    }

    @AnyThread
    public void addListener(@NonNull OnDataChangedListener listener) {
        listeners.add(listener);
    }

    @AnyThread
    public boolean saveConfiguration(@NonNull String name,
                                     @NonNull ConfigSource configSource) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(configSource);

        // Rejected before touching the database, so a config that fails the
        // ConfigLoader.allSoundsBundled check is never stored.
        if (!ConfigLoader.allSoundsBundled(configSource)) {
            return false;
        }

        boolean success;
        synchronized (dbHelper) {
            try (SQLiteDatabase database = dbHelper.getWritableDatabase()) {
                long timestampValue = new Date().getTime();

                ContentValues values = new ContentValues();
                values.put("NAME", name);
                values.put("ADDED_TIMESTAMP", timestampValue);
                values.put("DATA", AppUtils.readBytes(configSource));

                // CONFLICT_REPLACE replaces a row that conflicts with the new one; the cache below
                // likewise drops the entry of the same name before adding the new one.
                long rowId = database.insertWithOnConflict(
                        "IND_CONFIGURATIONS",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);

                // With the cache not yet loaded there is nothing to patch; the first load reads
                // the new row from the database.
                if (rowId != -1 && cacheLoaded) {
                    Iterator<NamedTimestamp> iter = configs.iterator();
                    while (iter.hasNext()) {
                        if (iter.next().getName().equals(name)) {
                            iter.remove();
                            break;
                        }
                    }
                    configs.add(new NamedTimestamp(name, new Date(timestampValue)));
                    for (OnDataChangedListener listener : listeners) {
                        listener.onDataChanged();
                    }
                }
                // insertWithOnConflict returns -1 on failure, so success means a row id was
                // assigned.
                success = (rowId != -1);
            } catch (IOException e) {
                Logger.error(IndConfigsProvider.class.getSimpleName(), "", e);
                return false;
            }
        }
        return success;
    }

    @AnyThread
    public FirmwareConfig loadConfiguration(
            @NonNull NamedTimestamp config,
            @NonNull DeviceInfo dinfo,
            @NonNull DeviceCapabilities capabilities) throws IOException {
        Objects.requireNonNull(dinfo);
        Objects.requireNonNull(config);
        Objects.requireNonNull(capabilities);

        // The source reads the DATA blob for this name when ConfigLoader opens it, which happens
        // inside buildConfig while the lock is still held.
        synchronized (dbHelper) {
            String[] selectionArgs = {config.getName()};

            ConfigSource configSource = new SqliteBlobOpener(
                    dbHelper,
                    "IND_CONFIGURATIONS",
                    "DATA",
                    "NAME = ?",
                    selectionArgs
            );

            return ConfigLoader.buildConfig(context, dinfo, capabilities, configSource);
        }
    }

    @AnyThread
    public Collection<NamedTimestamp> getConfigurations() {
        synchronized (dbHelper) {
            if (!cacheLoaded) {
                loadFromDatabase();
            }
            // Returns a copy so callers cannot change the cache; a HashSet does not keep the
            // newest-first order of the load.
            return new HashSet<>(configs);
        }
    }

    @AnyThread
    public FirmwareConfig loadSoundFiles(
            @NonNull DeviceInfo dinfo,
            @NonNull DeviceCapabilities capabilities) throws IOException {
        Objects.requireNonNull(dinfo);
        Objects.requireNonNull(capabilities);
        AssetManager assetManager = context.getAssets();
        Set<FirmwareConfig.ConfigFile> files = new HashSet<>();

        try {
            int hwRev = dinfo.getInt("hwRev", -1);
            // A missing hwRev gives -1, which like any unlisted value matches no case, leaving
            // files empty.
            switch (hwRev) {
                case 66:
                case 67:
                case 68:
                case 70:
                case 72:
                // The braces scope assetPath and fileNames to this group so the next group can
                // declare its own.
                case 73: {
                    String assetPath = "ind/sounds/mr1/";
                    String[] fileNames = assetManager.list(assetPath);
                    if (fileNames == null) {
                        throw new IOException("Assets directory " + assetPath + " does not exist.");
                    }

                    for (String fileName : fileNames) {
                        ConfigSource src = new AssetOpener(context,
                                "ind/sounds/mr1/" + fileName);
                        // Only 0.dss gets the short 0 and every other file gets null; each file
                        // gets its own MD5 digest instance.
                        files.add(new FirmwareConfig.ConfigFile(fileName,
                                fileName.equals("0.dss") ?
                                        (short) 0 : null, src,
                                MessageDigest.getInstance("MD5")));
                    }
                }
                break;
                case 74:
                case 75:
                case 76:
                    String assetPath = "ind/sounds/mr100/";
                    String[] fileNames = assetManager.list(assetPath);
                    if (fileNames == null) {
                        throw new IOException("Assets directory " + assetPath + " does not exist.");
                    }

                    for (String fileName : fileNames) {
                        ConfigSource src = new AssetOpener(context,
                                "ind/sounds/mr100/" + fileName);
                        files.add(new FirmwareConfig.ConfigFile(fileName,
                                fileName.equals("0.dss") ?
                                        (short) 0 : null, src,
                                MessageDigest.getInstance("MD5")));
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest every Java platform must provide, so this path is not expected to
            // run.
            throw new RuntimeException(e);
        }
        return new FirmwareConfig(null, files);
    }

    @AnyThread
    public void removeListener(@NonNull OnDataChangedListener listener) {
        listeners.remove(listener);
    }

    @AnyThread
    public void deleteConfigurations(@NonNull NamedTimestamp... config) {
        Objects.requireNonNull(config);
        synchronized (dbHelper) {
            try (SQLiteDatabase database = dbHelper.getWritableDatabase()) {
                for (NamedTimestamp c : config) {
                    String selection = "NAME = ?";
                    String[] selectionArgs = {c.getName()};
                    // Each name is deleted on its own, and listeners hear once per row actually
                    // removed, so deleting three configs may notify three times.
                    int removed = database.delete("IND_CONFIGURATIONS",
                            selection, selectionArgs);
                    if (removed > 0) {
                        // Removal relies on NamedTimestamp equality; if the cache was never loaded
                        // it is empty and this does nothing.
                        configs.remove(c);
                        for (OnDataChangedListener listener : listeners) {
                            listener.onDataChanged();
                        }
                    }
                }
            }
        }
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }
}
