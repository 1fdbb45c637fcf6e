/*
 * Runs timed BLE scans and turns the results into a sorted, diffed device list for the list
 * screen. refresh starts the ScanWorker with fixed filters and collects accepted results into a
 * concurrent map. Every second a single-thread executor builds a list sorted by signal, and the
 * list is posted to the main thread and submitted to an AsyncListDiffer whose diffs run on that
 * same executor. The differ's updates fan out to registered ListUpdateCallbacks, and its current
 * list backs getDevice, getDevicesCount and the selection key provider. A scan ends after ten
 * seconds, on interruptRefreshing or on a scan failure, and each end is reported through the
 * refresh-state LiveData.
 */
package com.mellelor.configapp.devices;

import android.app.Application;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.widget.AsyncDifferConfig;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import app.advertising.DeviceInfoParser;
import app.advertising.ScanFilterFactoryV0;
import app.advertising.ScanFilterFactoryV1;
import app.advertising.ScanFilterFactoryV2;
import app.advertising.ScanFilterFactoryV3;
import app.advertising.ScanWorker;

import com.dralevel.android.mrframework.DeviceInfo;
import com.mellelor.configapp.serviceactions.BleActionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DevicesListViewModel extends AndroidViewModel {

    /**
     * During a scan the list is rebuilt once per second.
     */
    private static final long UPDATE_PERIOD_SECONDS = 1;

    /**
     * A scan is stopped automatically after 10 000 ms.
     */
    private static final long REFRESH_DURATION_MILLIS = 10_000;

    /**
     * Reversed, so the strongest signal comes first: a signal of -50 sorts before -70. Equal
     * signals order by Bluetooth address, descending. In the TreeSet that uses this comparator,
     * two items with equal signal and equal address count as one, so only the first one added is
     * kept.
     */
    private static final Comparator<DeviceItem> DEVICE_COMPARATOR =
            Collections.reverseOrder((di1, di2) -> {
                int result = Float.compare(di1.getSignal(), di2.getSignal());
                if (result == 0) {
                    result = di1
                            .getDeviceInfo()
                            .getBluetoothDevice()
                            .getAddress()
                            .compareTo(di2.getDeviceInfo().getBluetoothDevice().getAddress());
                }
                return result;
            });

    /**
     * Built once, with every factory argument null, and passed to each scan start.
     */
    private static final List<ScanFilter> FILTERS;

    static {
        List<ScanFilter> scanFiltersList = new ArrayList<>();
        scanFiltersList.addAll(ScanFilterFactoryV0.buildScanFilters(
                null, null, null, null, null,
                null, null, null, null, null));
        scanFiltersList.addAll(ScanFilterFactoryV3.buildScanFilters(
                null, null, null, null, null, null));
        scanFiltersList.addAll(ScanFilterFactoryV2.buildScanFilters(
                null, null, null, null, null, null));
        scanFiltersList.addAll(ScanFilterFactoryV1.buildScanFilters(
                null, null, null, null, null, null, null));
        FILTERS = Collections.unmodifiableList(scanFiltersList);
    }

    /**
     * Scan results whose hwRev is not in this set are ignored.
     */
    private static final Set<Integer> HW_REVISIONS;

    static {
        Set<Integer> mRevisions = new HashSet<>();
        mRevisions.add(66);
        mRevisions.add(67);
        mRevisions.add(68);
        mRevisions.add(70);
        mRevisions.add(72);
        mRevisions.add(73);
        mRevisions.add(74);
        mRevisions.add(75);
        mRevisions.add(76);
        HW_REVISIONS = Collections.unmodifiableSet(mRevisions);
    }

    /**
     * Set by refresh; cancelled by interruptRefreshing and by scan failure.
     */
    private Future<?> mUpdateListFuture;

    /**
     * One thread runs both the periodic list builds and the differ's diff work, so the two never
     * overlap.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Main-thread handler for the timed stop and for submitting lists to the differ.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The scan callback writes this map, refresh clears it, and the executor thread iterates it. A
     * repeat result for an equal DeviceInfo overwrites the earlier signal.
     */
    private final Map<DeviceInfo, Float> mReaders = new ConcurrentHashMap<>();
    /**
     * Guarded by this view model's monitor; changed only through the synchronized add and remove
     * methods.
     */
    private final LinkedList<ListUpdateCallback> mCallbacks = new LinkedList<>();

    private final MutableLiveData<RefreshState> mRefreshingState =
            new MutableLiveData<>(new RefreshState.NotRefreshing(null));

    /**
     * Maps each DeviceInfo to its index in the current list. The key provider builds it lazily,
     * and it is dropped each time a submitted list is committed.
     */
    private Map<DeviceInfo, Integer> mPositionsCache = null;

    /**
     * Forwards every differ update to each registered callback, most recently added first, while
     * holding the lock, so registration cannot change the list during a dispatch.
     */
    private final ListUpdateCallback mListCallback =
            new ListUpdateCallback() {
                @Override
                public void onInserted(int position, int count) {
                    synchronized (DevicesListViewModel.this) {
                        for (final Iterator<ListUpdateCallback> it = mCallbacks.descendingIterator();
                             it.hasNext(); ) {
                            it.next().onInserted(position, count);
                        }
                    }
                }

                @Override
                public void onRemoved(int position, int count) {
                    synchronized (DevicesListViewModel.this) {
                        for (final Iterator<ListUpdateCallback> it = mCallbacks.descendingIterator();
                             it.hasNext(); ) {
                            it.next().onRemoved(position, count);
                        }
                    }
                }

                @Override
                public void onMoved(int position, int count) {
                    synchronized (DevicesListViewModel.this) {
                        for (final Iterator<ListUpdateCallback> it = mCallbacks.descendingIterator();
                             it.hasNext(); ) {
                            it.next().onMoved(position, count);
                        }
                    }
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    synchronized (DevicesListViewModel.this) {
                        for (final Iterator<ListUpdateCallback> it = mCallbacks.descendingIterator();
                             it.hasNext(); ) {
                            it.next().onChanged(position, count, payload);
                        }
                    }
                }
            };

    private final DiffUtil.ItemCallback<DeviceItem> mItemCallback =
            new DiffUtil.ItemCallback<DeviceItem>() {

                // areItemsTheSame matches items by DeviceInfo equality. areContentsTheSame treats
                // them as unchanged only when the signals are equal.
                @Override
                public boolean areContentsTheSame(final DeviceItem o1, final DeviceItem o2) {
                    return o1.getSignal() == o2.getSignal();
                }

                @Override
                public boolean areItemsTheSame(final DeviceItem o1, final DeviceItem o2) {
                    return o1.getDeviceInfo().equals(o2.getDeviceInfo());
                }

                @Override
                public Object getChangePayload(final DeviceItem o1, final DeviceItem o2) {
                    if (o1.getSignal() != o2.getSignal()) {
                        // When only the signal differs, the payload 1 is passed to onChanged;
                        // otherwise the default null payload is used.
                        return 1;
                    }
                    return super.getChangePayload(o1, o2);
                }
            };

    private final AsyncDifferConfig<DeviceItem> mDifferConfig =
            new AsyncDifferConfig.Builder<>(mItemCallback).setBackgroundThreadExecutor(mExecutor).build();

    private final AsyncListDiffer<DeviceItem> mDiffer =
            new AsyncListDiffer<>(
                    mListCallback, mDifferConfig);

    private final ScanWorker.ScanCallback mScanCallback =
            new ScanWorker.ScanCallback() {

                @Override
                public void onScanResult(
                        final ScanResult result,
                        final float signal) {
                    // Results that lack an advVerCode entry are dropped. Next, a missing hwRev
                    // reads as -1, which is not in HW_REVISIONS, so those results are dropped too.
                    final DeviceInfo deviceInfo =
                            DeviceInfoParser.parseDeviceInfo(result);
                    final int advVersionCode =
                            deviceInfo.getInt("advVerCode", -1);
                    if (advVersionCode == -1) {
                        return;
                    }
                    final int hwRev = deviceInfo.getInt("hwRev", -1);
                    if (!HW_REVISIONS.contains(hwRev)) {
                        return;
                    }

                    // Keyed by DeviceInfo, so a later result for an equal DeviceInfo replaces the
                    // earlier signal.
                    mReaders.put(deviceInfo, signal);
                }

                @Override
                public void onScanFailed(final int errorCode) {
                    // Ends the scan the same way interruptRefreshing does, but reports the error
                    // code in NotRefreshing.
                    mHandler.removeCallbacks(mDelayedRefreshInterrupt);
                    mScanWorker.stop();
                    mUpdateListFuture.cancel(true);

                    mRefreshingState.setValue(
                            new RefreshState.NotRefreshing(errorCode));
                }
            };

    private final Runnable mUpdateListRunnable =
            () -> {
                // Built fresh from the map on each tick, so devices cleared by refresh vanish on
                // the next submit.
                final Set<DeviceItem> readersOrdered = new TreeSet<>(DEVICE_COMPARATOR);
                for (final Map.Entry<DeviceInfo, Float> reader : mReaders.entrySet()) {
                    readersOrdered.add(
                            new DeviceItem(reader.getKey(), reader.getValue()));
                }
                // A new list object each tick, because AsyncListDiffer ignores a resubmitted
                // instance that is identical to its current list.
                final List<DeviceItem> list = new ArrayList<>(readersOrdered);

                // The differ swaps its list and calls the list callbacks on the submitting thread,
                // so the list is submitted on the main thread, and not once the executor that
                // computes the diffs is shut down.
                mHandler.post(() -> {
                    if (!mExecutor.isShutdown()) {
                        mDiffer.submitList(
                                list,
                                () -> {
                                    // Runs once the new list is committed, so the next getPosition
                                    // rebuilds the cache from it.
                                    mPositionsCache = null;
                                });
                    }
                });
            };

    private final LocalBroadcastManager mManager;

    private final ItemKeyProvider<DeviceInfo> mItemKeyProvider =
            new ItemKeyProvider<DeviceInfo>(ItemKeyProvider.SCOPE_MAPPED) {

                @Override
                public DeviceInfo getKey(final int position) {
                    return getDevice(position).getDeviceInfo();
                }

                @Override
                public int getPosition(DeviceInfo key) {
                    // For a current list [A, B, C] the cache becomes {A:0, B:1, C:2}, so
                    // getPosition(B) returns 1, and a key that is not in the list returns -1.
                    if (mPositionsCache == null) {
                        final List<DeviceItem> currentList = mDiffer.getCurrentList();
                        mPositionsCache = new HashMap<>();
                        for (int i = 0, size = currentList.size(); i < size; ++i) {
                            final DeviceItem item = currentList.get(i);
                            mPositionsCache.put(item.getDeviceInfo(), i);
                        }
                    }
                    final Integer position = mPositionsCache.get(key);
                    if (position != null) {
                        return position;
                    }
                    return -1;
                }
            };

    private ScanWorker mScanWorker;
    /**
     * Posted with a delay by refresh; removed by interruptRefreshing, by scan failure and by
     * onCleared.
     */
    private final Runnable mDelayedRefreshInterrupt = this::interruptRefreshing;

    private boolean areDevicesInvalid = false;

    private final BroadcastReceiver mReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    if (!BleActionService.ACTION_DEVICE_UPDATED.equals(intent.getAction())) {
                        return;
                    }
                    areDevicesInvalid = true;
                }
            };

    public DevicesListViewModel(final Application application) {
        super(application);

        mScanWorker =
                new ScanWorker(
                        application, mScanCallback, 3);
        mManager =
                LocalBroadcastManager.getInstance(application);
        // Listens only for device-update broadcasts and is unregistered in onCleared.
        mManager.registerReceiver(
                mReceiver,
                new IntentFilter(BleActionService.ACTION_DEVICE_UPDATED));
    }

    synchronized void addListUpdateCallback(final ListUpdateCallback callback) {
        mCallbacks.add(callback);
    }

    boolean areDevicesInvalid() {
        return areDevicesInvalid;
    }

    DeviceItem getDevice(final int position) {
        // Indexes the differ's committed list; callers check the position against getDevicesCount
        // first.
        return mDiffer.getCurrentList().get(position);
    }

    int getDevicesCount() {
        return mDiffer.getCurrentList().size();
    }

    ItemKeyProvider<DeviceInfo> getKeyProvider() {
        return mItemKeyProvider;
    }

    LiveData<RefreshState> getRefreshingState() {
        return mRefreshingState;
    }

    void interruptRefreshing() {
        // Drops the pending timed stop, stops the scan, cancels the periodic build with
        // interruption, then reports NotRefreshing with no error code. A list already posted to
        // the handler is still submitted.
        mHandler.removeCallbacks(mDelayedRefreshInterrupt);
        mScanWorker.stop();
        mUpdateListFuture.cancel(true);

        mRefreshingState.setValue(new RefreshState.NotRefreshing(null));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        mManager.unregisterReceiver(mReceiver);
        mScanWorker.stop();
        mHandler.removeCallbacks(mDelayedRefreshInterrupt);
        // shutdownNow ends the executor, and the isShutdown check makes any submit that was
        // already posted skip.
        mExecutor.shutdownNow();

        mScanWorker = null;
    }

    void refresh() {
        // Compared by identity with the singleton, so a refresh request during a running scan is
        // ignored.
        if (mRefreshingState.getValue() == RefreshState.Refreshing.INSTANCE) {
            return;
        }
        mRefreshingState.setValue(RefreshState.Refreshing.INSTANCE);

        // Each scan starts from an empty map. The first tick runs at once, so it can submit an
        // empty or partial list.
        mReaders.clear();
        mScanWorker.start(FILTERS);
        // A new scan replaces the list that the device-update broadcast marked as stale.
        areDevicesInvalid = false;

        mUpdateListFuture =
                mExecutor.scheduleAtFixedRate(
                        mUpdateListRunnable, 0, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS);

        // Ten seconds later interruptRefreshing ends the scan unless something ended it earlier.
        mHandler.postDelayed(mDelayedRefreshInterrupt, REFRESH_DURATION_MILLIS);
    }

    synchronized void removeListUpdateCallback(final ListUpdateCallback callback) {
        mCallbacks.remove(callback);
    }
}
