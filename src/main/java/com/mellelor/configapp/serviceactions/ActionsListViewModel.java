/*
 * Works out which service actions the selected readers support and keeps them in a sorted,
 * duplicate-free list for a RecyclerView. exploreAvailableActions probes each device on a single
 * background thread over a pooled GATT connection, then posts the resulting actions and the final
 * end-of-progress flag to the main thread. List changes reach the UI through the
 * ListUpdateCallbacks that adapters register and unregister. The in-progress LiveData tells
 * observers when probing starts and ends.
 */
package com.mellelor.configapp.serviceactions;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.SortedList;

import ble.ConnectionPool;
import ble.GattConnection;

import com.dralevel.android.mrframework.DeviceInfo;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import errors.DeviceErrorSource;
import logging.Logger;
import app.ble.capabilities.CapabilitiesClient;

public final class ActionsListViewModel extends AndroidViewModel {

    private static final String TAG = "ActionsListViewModel";

    /**
     * Passes SortedList change events on to every registered callback and decides order and
     * identity. Items are compared by reference, so when two devices report the same action,
     * SortedList keeps a single entry.
     */
    private final SortedList.Callback<ServiceAction> mCallback = new SortedList.Callback<ServiceAction>() {
        @Override
        public void onChanged(int position, int count) {
            // not forwarded to the registered callbacks
        }

        @Override
        public void onMoved(int position, int count) {
            for (ListUpdateCallback callback : mCallbacks) {
                callback.onMoved(position, count);
            }
        }

        @Override
        public void onRemoved(int position, int count) {
            for (ListUpdateCallback callback : mCallbacks) {
                callback.onRemoved(position, count);
            }
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            super.onChanged(position, count, payload);
            for (ListUpdateCallback callback : mCallbacks) {
                callback.onChanged(position, count, payload);
            }
        }

        @Override
        public void onInserted(int position, int count) {
            for (ListUpdateCallback callback : mCallbacks) {
                callback.onInserted(position, count);
            }
        }

        @Override
        public boolean areContentsTheSame(ServiceAction item1, ServiceAction item2) {
            return item1 == item2;
        }

        @Override
        public boolean areItemsTheSame(ServiceAction item1, ServiceAction item2) {
            return item1 == item2;
        }

        @Override
        public int compare(ServiceAction o1, ServiceAction o2) {
            // Sorts by ordinal, so the rows appear in the same order whichever device answered
            // first.
            return Integer.compare(o1.ordinal(), o2.ordinal());
        }
    };

    /**
     * Runs device probes one after another off the main thread; shutdownNow in onCleared
     * interrupts the one that is running.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, where the SortedList, its adapter callbacks and
     * LiveData.setValue have to be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SortedList<ServiceAction> mActions = new SortedList<>(ServiceAction.class, mCallback);
    /**
     * A set, so registering the same callback twice adds it only once.
     */
    private final Set<ListUpdateCallback> mCallbacks = new HashSet<>();
    /** Null until the first exploration starts. */
    private final MutableLiveData<Boolean> mIsInProgress = new MutableLiveData<>();

    public ActionsListViewModel(@NonNull Application application) {
        super(application);
    }

    void addListUpdateCallback(ListUpdateCallback callback) {
        mCallbacks.add(callback);
    }

    void removeListUpdateCallback(ListUpdateCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Must be called on the main thread, because the in-progress flag is set synchronously with
     * setValue. Each device's connection goes back to the pool in finally, whether probing
     * succeeded or threw.
     */
    void exploreAvailableActions(DeviceInfo[] devices) {
        Objects.requireNonNull(devices);
        mIsInProgress.setValue(true);
        mExecutor.execute(() -> {
            for (DeviceInfo deviceInfo : devices) {
                BluetoothDevice device = deviceInfo.getBluetoothDevice();
                ConnectionPool pool = ConnectionPool.getInstance(getApplication());
                final GattConnection connection = pool.getConnection(device);
                try (CapabilitiesClient capabilities = CapabilitiesClient.create(connection, deviceInfo, false)) {
                    Set<ServiceAction> availableActions = new HashSet<>();
                    // the numbers are capability codes reported by the reader
                    if (capabilities.supportsAny(1, 10) && capabilities.supportsAny(2, 6, 11, 15)) {
                        if (capabilities.supportsAny(3, 12)) {
                            availableActions.add(ServiceAction.UPDATE_FIRMWARE);
                        }
                        // Code 8 gates all three configuration-related groups; without it only the
                        // firmware update can be added.
                        if (capabilities.supports(8)) {
                            if (capabilities.supports(9)) {
                                availableActions.add(ServiceAction.UPLOAD_IND_CONFIG);
                                availableActions.add(ServiceAction.RESET_IND_CONFIG);
                            }
                            if (capabilities.supports(14)) {
                                availableActions.add(ServiceAction.UPLOAD_MR_CONFIG);
                                availableActions.add(ServiceAction.RESET_MR_CONFIG);
                            }
                            if (capabilities.supports(16)) {
                                availableActions.add(ServiceAction.CONFIGURE_OUT_INTERFACE);
                            }
                        }
                        // The local set is not touched again after this post, so the main thread
                        // can safely add it to the sorted list.
                        mHandler.post(() -> mActions.addAll(availableActions));
                    }
                } catch (InterruptedException e) {
                    Thread thread = Thread.currentThread();
                    String text = "Thread ID: " + thread.getId() + ", name: " + thread.getName() + " interrupted.";
                    Logger.debug(TAG, text);
                    thread.interrupt();
                } catch (DeviceErrorSource e) {
                    Logger.error(TAG, "", e);
                } finally {
                    ConnectionPool.getInstance(getApplication()).releaseConnection(device);
                }
            }
            // Posted after every per-device addAll on the same handler, so observers of false see
            // the final action count.
            mHandler.post(() -> mIsInProgress.setValue(false));
        });
    }

    /**
     * Positions follow the sorted order, not the order in which actions were found.
     */
    ServiceAction getAction(int position) {
        return mActions.get(position);
    }

    int getActionsCount() {
        return mActions.size();
    }

    MutableLiveData<Boolean> isInProgress() {
        return mIsInProgress;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Interrupts a running probe so it does not keep a connection after the screen is gone.
        mExecutor.shutdownNow();
    }
}
