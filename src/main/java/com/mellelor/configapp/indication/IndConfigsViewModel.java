/*
 * Publishes the stored indication configurations, newest first, and supports undoable deletion:
 * scheduleRemove hides an item from the published list without deleting it, revert brings hidden
 * items back, and commit deletes them for good. One background thread runs both list rebuilds and
 * deletions in the order they are submitted, so a deletion queued by commit finishes before the
 * refresh queued after it. Changes reported by the provider trigger a refresh. Items still pending
 * when the model is cleared are deleted then. addConfig imports a file or content Uri under its
 * display name.
 */
package com.mellelor.configapp.indication;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.mellelor.configapp.ApplicationImpl;

import source.UriConfiguration;

import logging.Logger;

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

public final class IndConfigsViewModel extends AndroidViewModel
        implements IndConfigsProvider.OnDataChangedListener {
    private static final String SCHEME_CONTENT = "content";
    private static final String SCHEME_FILE = "file";
    private static final String TAG = "IndConfigsViewModel";
    /**
     * A single thread keeps queued rebuilds and deletions in submission order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "ConfigurationsViewModelQueue");
        }
    });
    private final IndConfigsProvider mProvider;
    /**
     * Written on the main thread and read on the executor thread, hence the synchronized wrapper.
     */
    private final Set<NamedTimestamp> mToRemove;
    private final MutableLiveData<Collection<NamedTimestamp>> mLiveData;
    private void notifyUpdate() {
        // Once cleared, the executor takes no tasks and no one observes the list.
        if (mExecutor.isShutdown()) return;
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Entries with equal timestamps are ordered by their unique name, so the
                    // TreeSet shows each of them.
                    SortedSet<NamedTimestamp> set = new TreeSet<>(
                            DateOrder.DATE_DESC.thenComparing(NamedTimestamp::getName));
                    set.addAll(mProvider.getConfigurations());
                    // removeAll may iterate the argument, and iterating a synchronized set needs
                    // its lock held by hand.
                    synchronized (mToRemove) {
                        set.removeAll(mToRemove);
                    }
                    // postValue hands the list to the main thread; quick successive posts may
                    // deliver only the latest one.
                    mLiveData.postValue(set);
                } catch (Exception e) {
                    // A failed rebuild is only logged and the previously published list stays in
                    // place.
                    Logger.error(TAG, "", e);
                }
            }
        });
    }
    public IndConfigsViewModel(@NonNull Application application) {
        super(application);
        // The application must be an ApplicationImpl, or the cast throws ClassCastException.
        final ApplicationImpl impl = (ApplicationImpl) application;
        mProvider = impl.getIndication();
        mToRemove = Collections.synchronizedSet(new HashSet<>());
        mLiveData = new MutableLiveData<>();
        mProvider.addListener(this);
        notifyUpdate();
    }

    @WorkerThread private String getName(@NonNull Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        if (scheme == null) throw new IOException("Scheme is null. Uri: " + uri);
        if (scheme.equals(SCHEME_FILE)) {
            final String path = uri.getPath();
            if (path == null) throw new IOException("Path is null. Uri: " + uri);
            return new File(path).getName();
        } else if (scheme.equals(SCHEME_CONTENT)) {
            final ContentResolver resolver = getApplication().getContentResolver();
            final String[] columns = { OpenableColumns.DISPLAY_NAME };
            // try-with-resources closes the cursor on every path, including the throws.
            try (final Cursor cursor = resolver.query(uri, columns, null, null, null)) {
                if (cursor == null) throw new IOException("Cursor null for query name of Uri: " + uri);
                final String name;
                if (!cursor.moveToFirst()) throw new IOException("Failed to move cursor to first position");
                name = cursor.getString(0);
                return name;
            }
        } else throw new IOException("Unknown scheme. Uri: " + uri);
    }
    /**
     * Runs off the main thread because name lookup may query the content resolver; any IOException
     * is logged and reported as false instead of the provider's result.
     */
    @WorkerThread public boolean addConfig(@NonNull Uri file) {
        try {
            final String name = getName(file);
            final UriConfiguration configuration = new UriConfiguration(getApplication(), file);
            return mProvider.saveConfiguration(name, configuration);
        } catch (IOException e) {
            Logger.error(TAG, "", e);
            return false;
        }
    }
    @MainThread public void commit() {
        // The snackbar of a left screen may commit after onCleared, which deleted its removals.
        if (mExecutor.isShutdown()) return;
        // Snapshotting and then clearing means items scheduled after this point are not deleted by
        // this task.
        final NamedTimestamp[] tempToRemove = mToRemove.toArray(new NamedTimestamp[0]);
        mToRemove.clear();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mProvider.deleteConfigurations(tempToRemove);
            }
        });
        // Queued after the deletion, so the refresh reads the provider only once the items are
        // gone.
        notifyUpdate();
    }
    @MainThread @NonNull public LiveData<Collection<NamedTimestamp>> getConfigurations() {
        return mLiveData;
    }
    @Override protected void onCleared() {
        super.onCleared();
        mProvider.removeListener(this);
        // After shutdown, notifyUpdate and commit do nothing, while tasks already queued still
        // run.
        mExecutor.shutdown();
        final NamedTimestamp[] array = mToRemove.toArray(new NamedTimestamp[0]);
        // Pending removals are deleted right away on the calling thread, since the executor no
        // longer takes tasks.
        mProvider.deleteConfigurations(array);
    }
    @Override public void onDataChanged() { notifyUpdate(); }
    @MainThread public void revert() {
        Logger.debug(TAG,"revert");
        // With nothing hidden, the queued refresh shows every stored item again.
        mToRemove.clear();
        notifyUpdate();
    }

    @MainThread public void scheduleRemove(@NonNull NamedTimestamp item) {
        Logger.debug(TAG,"schedule remove");
        // Adding a duplicate returns false, so no refresh is queued for an item that is already
        // hidden.
        final boolean newValueToAdd = mToRemove.add(item);
        if (!mToRemove.isEmpty() && newValueToAdd) notifyUpdate();
    }

    public enum DateOrder implements Comparator<NamedTimestamp> {
        DATE_DESC {
            @Override public int compare(NamedTimestamp o1, NamedTimestamp o2) {
                // Reverses the timestamps' natural order: timestamps 5 and 9 sort as 9 then 5.
                return Collections.reverseOrder().compare(o1.getTimestamp(), o2.getTimestamp());
            }
        },
        DATE_ASC {
            @Override public int compare(NamedTimestamp o1, NamedTimestamp o2) {
                return o1.getTimestamp().compareTo(o2.getTimestamp());
            }
        }
    }

    /**
     * Counts the items that are hidden but not yet deleted.
     */
    @MainThread public int scheduledRemoveSize() { return mToRemove.size(); }
}
