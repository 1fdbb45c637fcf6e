package com.mellelor.configapp.readerconfig;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.mellelor.configapp.ApplicationImpl;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import logging.Logger;
import source.UriConfiguration;

/**
 * Exposes the repository's configs minus those scheduled for removal, sorted newest first.
 * Snapshot rebuilds and commit deletions share one worker thread, so they run in submission order.
 */
public final class MrConfigsViewModel extends AndroidViewModel implements MrConfigsRepository.DataChangeListener {

    /*
     * Static fields
     */
    private static final String TAG = "MrConfigsViewModel";
    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    /**
     * {@link Comparator} that defines the order on collection of configs.
     */
    public enum DateOrder implements Comparator<ReaderConfigEntry> {
        /**
         * Order configs by date creation in descending order (latest first).
         */
        DATE_DESC {
            @Override
            public int compare(ReaderConfigEntry o1, ReaderConfigEntry o2) {
                // Dates must be non-null and mutually comparable; a null date throws from the
                // comparator.
                return Collections.reverseOrder().compare(o1.getDate(), o2.getDate());
            }
        },
        /**
         * Order configs by date creation in ascending order (oldest first).
         */
        DATE_ASC {
            @Override
            public int compare(ReaderConfigEntry o1, ReaderConfigEntry o2) {
                return o1.getDate().compareTo(o2.getDate());
            }
        }
    }

    /*
     * Instance fields.
     */

    private final MrConfigsRepository mProvider;
    private final ExecutorService mExecutor;
    private final MutableLiveData<Collection<ReaderConfigEntry>> mLiveData;
    private final Set<ReaderConfigEntry> mToRemove;

    /*
     * Ctor.
     */
    public MrConfigsViewModel(@NonNull Application application) {
        super(application);
        // A single thread keeps tasks ordered. A rebuild queued after a delete task runs after it,
        // so it reads the repository after that delete.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "MrConfigsViewModelQueue");
            }
        });
        mProvider = ((ApplicationImpl)application)
                        .getReaderConfig();
        // Synchronized because the worker thread reads this set in notifyUpdate while the caller's
        // thread adds to and clears it.
        mToRemove = Collections.synchronizedSet(new HashSet<ReaderConfigEntry>());
        mLiveData = new MutableLiveData<>();
        // Register before the first rebuild so a repository change during it still queues another
        // update. The LiveData has no value until the first posted snapshot.
        mProvider.addListener(this);
        notifyUpdate();
    }

    /*
     * Public methods.
     */

    /**
     * Add new config to repository and notify observers about update.
     * @param uri of file that contains configuration.
     * @return Returns true if insertion succeeds.
     */
    public boolean addConfig(@NonNull Uri uri) {
        try {
            String name = getName(uri);
            UriConfiguration config = new UriConfiguration(getApplication(), uri);
            return mProvider.save(name, config);
        } catch (IOException e) {
            Logger.error(TAG, "", e);
            return false;
        }
    }

    /**
     * Mark config to delete on next commit.
     * @param entry config to remove.
     */
    public void scheduleRemove(@NonNull ReaderConfigEntry entry) {
        // A duplicate entry makes add return false, so no rebuild is queued for it.
        boolean removed = mToRemove.add(entry);
        if (!mToRemove.isEmpty() && removed) {
            notifyUpdate();
        }
    }

    /**
     * Undo all scheduled removes.
     */
    public void revert() {
        mToRemove.clear();
        notifyUpdate();
    }

    /**
     * Get size of scheduled configs.
     * @return size.
     */
    public int scheduledRemoveSize() {
        return mToRemove.size();
    }

    /**
     * Execute delete scheduled configs.
     */
    public void commit() {
        // The snackbar of a left screen may commit after onCleared, which deleted its removals.
        if (mExecutor.isShutdown()) {
            return;
        }
        // Copy and clear before submitting. The task then deletes a fixed batch, and later
        // scheduleRemove calls start a new one.
        final ReaderConfigEntry[] removed = mToRemove.toArray(new ReaderConfigEntry[0]);
        mToRemove.clear();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mProvider.deleteConfigs(removed);
            }
        });
        // Queued after the delete task, so the snapshot reflects the deletion.
        notifyUpdate();
    }

    /**
     * Get configs snapshot considered of added, removed entries.
     * @return {@link LiveData} with collection of {@link ReaderConfigEntry} for every call.
     */
    public LiveData<Collection<ReaderConfigEntry>> getConfigurations() {
        return mLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregister first so the deletion below does not queue rebuilds for a cleared model. This
        // deletion runs on the calling thread, not the worker.
        mProvider.removeListener(this);
        mExecutor.shutdown();
        // Delete configs that are still scheduled for removal.
        ReaderConfigEntry[] removed = mToRemove.toArray(new ReaderConfigEntry[0]);
        mProvider.deleteConfigs(removed);
    }

    @Override
    public void onDataChanged() {
        notifyUpdate();
    }

    /*
     * Private methods.
     */

    /**
     * Get file name from {@link Uri}.
     * @param uri uri of file.
     * @return file name.
     * @throws IOException if failed to get name of file.
     */
    private String getName(@NonNull Uri uri) throws IOException {
        // "file" URIs use the last path segment and "content" URIs use DISPLAY_NAME. Any other
        // scheme, a null path, a null cursor or an empty result throws IOException, which
        // addConfig turns into false.
        String uriScheme = uri.getScheme();
        if (uriScheme == null) {
            throw new IOException("Scheme is null. Uri: " + uri);
        } else if (uriScheme.equals(SCHEME_FILE)) {
            String path = uri.getPath();
            if (path == null) {
                throw new IOException("Path is null. Uri: " + uri);
            }
            return new File(path).getName();
        } else if (uriScheme.equals(SCHEME_CONTENT)) {
            String[] columns = {OpenableColumns.DISPLAY_NAME};
            Cursor cursor = getApplication()
                    .getContentResolver()
                    .query(uri, columns, null, null, null);
            // try-with-resources skips close() on a null resource, so the null check inside is
            // still reached.
            try (Cursor self = cursor) {
                if (cursor == null) {
                    throw new IOException("Cursor null for query name of Uri: " + uri);
                } else if (!cursor.moveToFirst()) {
                    throw new IOException("Failed to move cursor to first position");
                }
                // Column 0 is DISPLAY_NAME, the only projected column.
                return cursor.getString(0);
            }
        }
        throw new IOException("Unknown scheme. Uri: " + uri);
    }

    /**
     * Queue post update of live data. Data will be reduced by {@link #mToRemove}
     * and ordered by {@link DateOrder#DATE_DESC}.
     */
    private void notifyUpdate() {
        // Once cleared, the executor takes no tasks and no one observes the list.
        if (mExecutor.isShutdown()) {
            return;
        }
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // A fresh set per run, so each post hands observers a new collection. Entries with
                // equal dates are ordered by their unique name, so the TreeSet keeps each of them.
                SortedSet<ReaderConfigEntry> data = new TreeSet<>(
                        DateOrder.DATE_DESC.thenComparing(ReaderConfigEntry::getName));
                data.addAll(mProvider.getConfigurations());
                synchronized (mToRemove) {
                    data.removeAll(mToRemove);
                }
                // postValue may coalesce. If several snapshots are posted before the main thread
                // dispatches, observers see only the last.
                mLiveData.postValue(data);
            }
        });
    }
}
