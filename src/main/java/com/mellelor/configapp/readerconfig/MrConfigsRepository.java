package com.mellelor.configapp.readerconfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dralevel.android.mrframework.DeviceInfo;

import source.ConfigSource;
import di.DbHelper;
import device.DeviceCapabilities;
import logging.Logger;
import app.data.AppUtils;
import app.data.SqliteBlobOpener;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Repository that provides the configurations stored in the database,
 * cached in memory until the stored data changes.
 */
public class MrConfigsRepository {
    private final Context context;
    private final DbHelper dbHelper;
    /**
     * In-memory copy of the table. It is only valid while stale is false and is guarded by the
     * dbHelper monitor.
     */
    private final Set<ReaderConfigEntry> configs;
    private final Set<DataChangeListener> listeners;
    private boolean stale;

    public MrConfigsRepository(Context context, DbHelper dbHelper) {
        this.context = Objects.requireNonNull(context);
        this.dbHelper = Objects.requireNonNull(dbHelper);
        // Starts stale, so the first getConfigurations call loads from the database.
        stale = true;
        configs = new HashSet<>();
        listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Reloads the in memory configurations from the database.
     */
    private void loadFromDatabase() {
        try (SQLiteDatabase database = dbHelper.getReadableDatabase();
             Cursor configsCursor = database.query("MR_CONFIGURATIONS",
                     new String[]{"NAME", "ADDED_TIMESTAMP"},
                     null,
                     null,
                     null,
                     null,
                     null)) {
            // Cleared before reading so rows deleted in the database also vanish from memory.
            configs.clear();
            while (configsCursor.moveToNext()) {
                int nameIndex = configsCursor.getColumnIndexOrThrow("NAME");
                int dateIndex = configsCursor.getColumnIndexOrThrow("ADDED_TIMESTAMP");
                String name = configsCursor.getString(nameIndex);
                long dateLong = configsCursor.getLong(dateIndex);
                Date date = new Date(dateLong);
                // Each row's DATA blob is read separately, matched by its name.
                SqliteBlobOpener source = new SqliteBlobOpener(dbHelper,
                        "MR_CONFIGURATIONS",
                        "DATA",
                        "NAME = ?",
                        new String[]{name});
                // A row that fails to parse is logged and skipped; the rest still load.
                try {
                    ReaderConfig config = ConfigReader.parseConfig(context, source);
                    configs.add(new ReaderConfigEntry(name, date, config));
                } catch (IOException | IllegalArgumentException ioe) {
                    Logger.error("MrConfigsProvider", "", ioe);
                }
            }
            // Reached only if the whole loop completes. On any other exception stale stays true,
            // so the next call retries, while configs may hold only part of the rows.
            stale = false;
        } catch (Exception e) {
            Logger.error("MrConfigsProvider", "", e);
        }
    }

    /**
     * Calls all the listeners for this provider
     */
    private void notifyListeners() {
        // Called from save and deleteConfigs while they hold the dbHelper lock. A listener that
        // calls getConfigurations re-enters that lock, which Java monitors allow.
        for (DataChangeListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    /**
     * Adds the listener to this provider.
     */
    public void addListener(DataChangeListener listener) {
        // The set keeps one copy of a listener added twice.
        listeners.add(listener);
    }

    /**
     * Attempts to save the configuration file identified by {@code name} and {@code source}.
     *
     * @param name   the unique name that identifies the configuration
     * @param source the source of the data
     * @return true if save completed successfully, false otherwise
     */
    public boolean save(String name, ConfigSource source) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(source);

        // An invalid source returns false without touching the database.
        if (ConfigReader.isValid(source)) {
            synchronized (dbHelper) {
                try (SQLiteDatabase database = dbHelper.getWritableDatabase()) {
                    long insertTime = new Date().getTime();
                    ContentValues values = new ContentValues();
                    values.put("NAME", name);
                    values.put("ADDED_TIMESTAMP", insertTime);
                    values.put("DATA", AppUtils.readBytes(source));

                    // On a constraint conflict the existing row is replaced instead of the insert
                    // failing. The replacement gets the new timestamp.
                    long rowId = database.insertWithOnConflict("MR_CONFIGURATIONS", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    if (rowId != -1L) {
                        stale = true;
                        notifyListeners();
                    }
                    // -1 means the insert failed; listeners are notified only on success.
                    return rowId != -1L;
                } catch (IOException ioe) {
                    Logger.error("MrConfigsProvider", "", ioe);
                }
            }
        }
        return false;
    }

    /**
     * Builds a config payload.
     *
     * @param entry      the config entry, containing data
     * @param device     the destination device
     * @param properties the device properties
     * @return the payload source for the newly generated payload
     */
    public ConfigSource toPayload(ReaderConfigEntry entry,
                                  DeviceInfo device,
                                  DeviceCapabilities properties) throws IOException {
        Objects.requireNonNull(entry);
        Objects.requireNonNull(device);
        Objects.requireNonNull(properties);
        return ConfigReader.build(entry, device, properties);
    }

    /**
     * Returns all the configurations contained in the database.
     * This returns an in memory copy of all the data saved in the data,
     * the object identity is not changed.
     *
     * @return A collection of all configurations stored in the database
     */
    public Collection<ReaderConfigEntry> getConfigurations() {
        // Only the set is copied; the entries inside it are shared with the cache.
        synchronized (dbHelper) {
            // reloading from database only if stale
            if (stale) loadFromDatabase();
            // return a copy, so caller cannot delete configs this way
            return new HashSet<>(configs);
        }
    }

    /**
     * Remove the listener from this provider.
     */
    public void removeListener(DataChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Deletes the given configurations from the database.
     */
    public void deleteConfigs(ReaderConfigEntry... entries) {
        // A null element in entries throws at getName.
        Objects.requireNonNull(entries);
        synchronized (dbHelper) {
            try (SQLiteDatabase database = dbHelper.getWritableDatabase()) {
                for (ReaderConfigEntry entry : entries) {
                    int r = database.delete("MR_CONFIGURATIONS",
                            "NAME = ?",
                            new String[] {entry.getName()});
                    // this prompts the database to be loaded again next time getConfigurations is called
                    if (r > 0) {
                        stale = true;
                        notifyListeners();
                    }
                }
            }
        }
    }

    public interface DataChangeListener {
        void onDataChanged();
    }
}
