/*
 * Shares one platform Bluetooth LE scan among any number of ScanCallbacks, each registered with
 * its own filter set and scan mode. Each registration is indexed three ways: its rule by callback,
 * callbacks by mode in a sorted map whose last key is the highest mode requested, and callbacks by
 * filter, which the internal scanCallback uses to fan results out. Registering and unregistering
 * must run on the main thread; they start, widen, restart or stop the platform scan, deferring
 * restarts and the final stop until six seconds after the current scan began. A running scan is
 * restarted every ten minutes, and a receiver for Bluetooth state changes tears the scan down when
 * Bluetooth turns off and resumes it when it turns on.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import logging.Logger;

public final class SmartLeScanner {

    /**
     * Single Companion through which the static getInstance reaches the shared instance.
     */
    public static final Companion companion = new Companion();
    /**
     * Volatile so the double-checked locking in Companion.getInstance sees a fully built instance.
     */
    private static volatile SmartLeScanner instance;
    /**
     * Latest rule per registered callback; its key set is the set of live registrations, and an
     * empty map means nothing needs scanning.
     */
    private final Map<ScanCallback, ScanRule> ruleByCallback;
    /**
     * Callbacks grouped by requested mode; empty sets are removed, so lastKey() is always a mode
     * some callback still asks for.
     */
    private final TreeMap<Integer, Set<ScanCallback>> scanModes;
    /**
     * Callbacks grouped by filter; empty sets are removed, so every key is a filter some live
     * callback still needs.
     */
    private final Map<ScanFilter, Set<ScanCallback>> callbacksByFilter;
    /**
     * Bound to the main looper, so delayed stops and restarts run on the same thread as
     * registration and need no locking.
     */
    private final Handler handler;
    private final BluetoothManager bluetoothManager;
    /**
     * Null when there is no adapter or Bluetooth is off; while null, registrations are only
     * recorded.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Mode, filters and uptime start of the running platform scan, or null when none is running.
     */
    private ScanInfo currentScan;
    /**
     * The one delayed restart posted but not yet run, or null.
     */
    private DelayedScanTask pendingRestart;
    @SuppressLint({"MissingPermission"})
    private final Runnable stopScanRunnable;
    @SuppressLint({"MissingPermission"})
    private final Runnable restartScanRunnable;
    /**
     * The only callback handed to the platform scanner; it redistributes results to the registered
     * callbacks.
     */
    private final ScanCallback scanCallback;

    private SmartLeScanner(Context context) {
        // Registered below on the application context; onReceive runs on the main thread, the same
        // thread as the handler and registration.
        BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Objects.equals(intent == null ? null : intent.getAction(),
                        BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    return;
                }
                // Any state other than STATE_ON and STATE_TURNING_OFF, including the missing-extra
                // default, is ignored.
                int extraState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (extraState) {
                    case BluetoothAdapter.STATE_ON: {
                        // currentScan is expected to be null here because the TURNING_OFF branch
                        // clears it.
                        ScanHelper.checkState(currentScan == null);
                        BluetoothLeScanner scanner = null;
                        if (bluetoothManager != null) {
                            BluetoothAdapter adapter = bluetoothManager.getAdapter();
                            if (adapter != null) {
                                scanner = adapter.getBluetoothLeScanner();
                            }
                        }
                        // The scanner is fetched again because the one held before turning off was
                        // dropped.
                        SmartLeScanner.this.bluetoothLeScanner = scanner;
                        if (bluetoothLeScanner == null) {
                            return;
                        }
                        if (!ruleByCallback.isEmpty()) {
                            // Resume with the highest requested scan mode and a copy of all
                            // registered filters, so later registrations are checked against it.
                            int scanMode = scanModes.lastKey();
                            SmartLeScanner.this.restartScan(scanMode, new HashSet<>(callbacksByFilter.keySet()));
                        }
                        return;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        // The pending restart is cancelled first so it cannot start a scan on an
                        // adapter that is going down.
                        if (pendingRestart != null) {
                            handler.removeCallbacks(pendingRestart);
                            pendingRestart = null;
                        }
                        // Stopping may throw IllegalStateException while the adapter is turning
                        // off; it is logged so the cleanup below still runs.
                        try {
                            SmartLeScanner.this.stopScan();
                        } catch (IllegalStateException e) {
                            Logger.warn("SmartLeScanner",
                                    "Stop scan on receiving Bluetooth STATE_TURNING_OFF exception: ",
                                    e);
                        }
                        // Both timers are cancelled and the state cleared, so nothing fires until
                        // STATE_ON rebuilds the scan from the stored registrations.
                        handler.removeCallbacks(stopScanRunnable);
                        handler.removeCallbacks(restartScanRunnable);
                        currentScan = null;
                        bluetoothLeScanner = null;
                        return;
                    }
                }
            }
        };
        IntentFilter intentFilter =
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The application context keeps the receiver registered for as long as the process lives,
        // independent of the caller's context.
        context.getApplicationContext().registerReceiver(bluetoothStateChangeReceiver, intentFilter);
        this.scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult scanResult) {
                super.onScanResult(callbackType, scanResult);
                // A null result is dropped before any callback sees it.
                if (scanResult == null) {
                    return;
                }
                // Deliver each result at most once per callback, even if several of its filters match.
                Set sent = new HashSet();
                // The map and each callback set are copied so registrations changed during delivery
                // do not disturb this pass. The platform scan may report devices that match another
                // callback's filter, hence the second match here.
                Map copy = new HashMap(callbacksByFilter);
                for (Object object : copy.entrySet()) {
                    Map.Entry entry = (Map.Entry) object;
                    ScanFilter filter = (ScanFilter) entry.getKey();
                    Set callbacks = new HashSet((Set) entry.getValue());
                    // Only filters that match the result deliver it; for example, a result
                    // matching filters A and B, both registered by callback X, reaches X once.
                    if (filter.matches(scanResult)) {
                        Iterator it = callbacks.iterator();
                        while (it.hasNext()) {
                            ScanCallback cb = (ScanCallback) it.next();
                            if (!sent.contains(cb)) {
                                cb.onScanResult(callbackType, scanResult);
                                sent.add(cb);
                            }
                        }
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                // startScan sets no report delay, so results are expected one at a time; a batch
                // raises IllegalStateException.
                throw new IllegalStateException(
                        "Unexpected batch scan result");
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Error code 1 raises IllegalStateException; every other code is forwarded to each
                // callback registered at that moment.
                boolean valid = (errorCode != 1);
                if (!valid) {
                    throw new IllegalStateException("Check failed.");
                }
                // A copy, since a callback may unregister itself here.
                for (ScanCallback cb : new ArrayList<>(ruleByCallback.keySet())) {
                    cb.onScanFailed(errorCode);
                }
            }
        };

        // These maps are only changed on the main thread, so plain HashMap, HashSet and TreeMap
        // are used.
        this.ruleByCallback = new HashMap();
        this.scanModes = new TreeMap();
        this.callbacksByFilter = new HashMap();
        this.handler = new Handler(Looper.getMainLooper());
        // May yield null; the null checks below leave bluetoothLeScanner null in that case.
        this.bluetoothManager = (BluetoothManager) ContextCompat.getSystemService(context, BluetoothManager.class);
        BluetoothLeScanner scanner = null;
        if (bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null) {
                scanner = adapter.getBluetoothLeScanner();
            }
        }
        this.bluetoothLeScanner = scanner;
        // The runnables are built once so that removeCallbacks can find and cancel the same
        // instances later.
        this.stopScanRunnable = () -> stopScanFromTask(this);
        this.restartScanRunnable = () -> restartScanFromCurrent(this);
    }

    /**
     * Returns the shared instance; the context is used only on the first call.
     */
    public static final SmartLeScanner getInstance(Context context) {
        return companion.getInstance(context);
    }

    /**
     * Runs from restartScanRunnable; currentScan is non-null here because every path that clears
     * it also removes this runnable.
     */
    private static final void restartScanFromCurrent(SmartLeScanner owner) {
        ScanInfo scanInfo = owner.currentScan;
        Objects.requireNonNull(scanInfo);
        int scanMode = scanInfo.getScanMode();
        owner.restartScan(scanMode, scanInfo.getFilters());
    }

    /**
     * Adds or replaces the callback's registration and makes the platform scan cover its mode and
     * filters. Calls off the main thread throw IllegalStateException, and an unsupported mode
     * throws IllegalArgumentException.
     */
    public final void registerCallback(Set<ScanFilter> filters, int scanMode, ScanCallback callback) {
        boolean isOpportunistic;
        boolean isMainThread = Objects.equals(Looper.myLooper(), Looper.getMainLooper());
        if (isMainThread) {
            // Mode -1 is accepted only on API level 23 and above; 0, 1 and 2 are accepted on any
            // level.
            if (Build.VERSION.SDK_INT >= 23) {
                isOpportunistic = scanMode == -1;
            } else {
                isOpportunistic = false;
            }
            boolean validMode = isOpportunistic || scanMode == 0 || scanMode == 1 || scanMode == 2;
            if (validMode) {
                // A previous rule for this callback is unwound from both indexes before the new
                // one is added, so a re-registration never leaves stale filters or modes behind.
                ScanRule previousRule = ruleByCallback.put(callback, new ScanRule(scanMode, filters));
                if (previousRule != null) {
                    Set<ScanCallback> set = scanModes.get(previousRule.getScanMode());
                    if (set != null) {
                        ScanHelper.checkState(!set.isEmpty());
                        if (set.remove(callback) && set.isEmpty()) {
                            scanModes.remove(previousRule.getScanMode());
                        }
                    }
                    for (ScanFilter scanFilter : previousRule.getFilters()) {
                        Set<ScanCallback> filterCallbacks = callbacksByFilter.get(scanFilter);
                        if (filterCallbacks != null) {
                            ScanHelper.checkState(!filterCallbacks.isEmpty());
                            if (filterCallbacks.remove(callback) && filterCallbacks.isEmpty()) {
                                callbacksByFilter.remove(scanFilter);
                            }
                        }
                    }
                }
                // Each filter gets a set created on first use, so a filter shared by several
                // callbacks maps to all of them.
                for (ScanFilter scanFilter : filters) {
                    Set<ScanCallback> set = callbacksByFilter.get(scanFilter);
                    if (set == null) {
                        set = new HashSet();
                        callbacksByFilter.put(scanFilter, set);
                    }
                    set.add(callback);
                }
                Set<ScanCallback> modeCallbacks = scanModes.get(scanMode);
                if (modeCallbacks == null) {
                    modeCallbacks = new HashSet();
                    scanModes.put(scanMode, modeCallbacks);
                }
                modeCallbacks.add(callback);
                // Without a scanner the registration is only stored; the STATE_ON branch later
                // scans for it.
                if (bluetoothLeScanner == null) {
                    return;
                }
                // With no scan running the new callback's own mode and filters are used directly;
                // pendingRestart should be null since a delayed restart exists only while a scan
                // runs.
                if (currentScan == null) {
                    ScanHelper.checkState(pendingRestart == null);
                    startScan(scanMode, filters);
                } else {
                    // A new registration cancels any deferred stop left by the last unregister, so
                    // the running scan is kept.
                    handler.removeCallbacks(stopScanRunnable);
                    // Restart when the new callback needs a higher scan mode or filters that are not covered yet.
                    boolean needsRestart = false;
                    // A pending restart that does not cover the new mode and filters forces a
                    // restart; otherwise the running scan is checked, so a covering pending task
                    // can still be replaced.
                    DelayedScanTask pendingTask = pendingRestart;
                    if (pendingTask != null
                            && (pendingTask.getScanMode() < scanMode || !pendingTask.getFilters().containsAll(filters))) {
                        needsRestart = true;
                    } else {
                        ScanInfo scanInfo = currentScan;
                        Objects.requireNonNull(scanInfo);
                        // For example, a scan in mode 2 with filters {A, B} covers a new callback
                        // asking mode 1 with {A}, so nothing restarts.
                        if (scanInfo.getScanMode() >= scanMode) {
                            if (!scanInfo.getFilters().containsAll(filters)) {
                                needsRestart = true;
                            }
                        } else {
                            needsRestart = true;
                        }
                    }
                    if (needsRestart) {
                        Set<ScanFilter> target;
                        // The merge starts from the pending restart's filters when one exists,
                        // since those already include the running scan's additions.
                        if (pendingRestart != null) {
                            target = pendingRestart.getFilters();
                        } else {
                            ScanInfo scanInfo = currentScan;
                            Objects.requireNonNull(scanInfo);
                            target = scanInfo.getFilters();
                        }
                        // Filters are only added here, so filters of earlier callbacks stay
                        // covered; the restart uses the highest mode still requested.
                        Set<ScanFilter> mergedFilters =
                                SetsKt.plus(target, filters);
                        if (pendingRestart != null) {
                            handler.removeCallbacks(pendingRestart);
                            pendingRestart = null;
                        }
                        // Uptime matches the clock used by Handler.postDelayed and by startScan's
                        // timestamp.
                        long elapsed = SystemClock.uptimeMillis();
                        ScanInfo scanInfo3 = currentScan;
                        Objects.requireNonNull(scanInfo3);
                        elapsed -= scanInfo3.getStartTimestamp();
                        // Restarts are spaced at least six seconds apart.
                        boolean shouldImmediateRestart = elapsed > 6000L;
                        // For example, scan in mode 0 with {A} started 2000 ms ago, new callback
                        // in mode 2 with {B}: elapsed 2000 is not over 6000, so a task for mode 2
                        // with {A, B} is posted after 4000 ms.
                        if (shouldImmediateRestart) {
                            restartScan(scanModes.lastKey(), mergedFilters);
                        } else {
                            DelayedScanTask task = new DelayedScanTask(scanModes.lastKey(), mergedFilters);
                            pendingRestart = task;
                            handler.postDelayed(task, 6000L - elapsed);
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("Failed requirement.");
            }
        } else {
            throw new IllegalStateException("Main thread required!");
        }
    }

    /**
     * Removes the callback from all three indexes and, once no callback remains, stops the scan at
     * least six seconds after it started. Unknown callbacks change nothing; calls off the main
     * thread throw IllegalStateException.
     */
    public final void unregisterCallback(ScanCallback unregisterCallback) {
        boolean isMainThread = Objects.equals(Looper.myLooper(), Looper.getMainLooper());
        if (isMainThread) {
            // Read before the indexes change.
            boolean scanInactive = currentScan == null;
            ScanRule scanRule = ruleByCallback.remove(unregisterCallback);
            if (scanRule != null) {
                Set<ScanCallback> set = scanModes.get(scanRule.getScanMode());
                if (set != null && (set.remove(unregisterCallback)) && set.isEmpty()) {
                    scanModes.remove(scanRule.getScanMode());
                }

                for (ScanFilter filter : scanRule.getFilters()) {
                    Set<ScanCallback> callbackSet = callbacksByFilter.get(filter);
                    if (callbackSet != null && (callbackSet.remove(unregisterCallback)) && callbackSet.isEmpty()) {
                        callbacksByFilter.remove(filter);
                    }
                }
            }

            // The rule is dropped even when no scan runs, so STATE_ON does not scan for it again.
            if (bluetoothLeScanner == null || scanInactive) {
                return;
            }
            // While other callbacks remain, the scan keeps its wider filters and mode; only the
            // last unregister stops it.
            if (ruleByCallback.isEmpty()) {
                DelayedScanTask pendingTask = this.pendingRestart;
                if (pendingTask != null) {
                    this.handler.removeCallbacks(pendingTask);
                    this.pendingRestart = null;
                }
                // For example, a scan started at uptime 1000 and a last unregister at 4000 gives
                // interval 3000, so the stop is posted 3000 ms later, at 7000.
                long interval = SystemClock.uptimeMillis() - currentScan.getStartTimestamp();
                if (interval > 6000L) {
                    stopScan();
                } else {
                    this.handler.postDelayed(stopScanRunnable, 6000L - interval);
                }
            }
        } else {
            throw new IllegalStateException("Main thread required!");
        }
    }

    /**
     * Clears currentScan and cancels the periodic restart, then stops the platform scan; it leaves
     * pendingRestart and stopScanRunnable to the callers.
     */
    private final void stopScan() {
        handler.removeCallbacks(restartScanRunnable);

        currentScan = null;
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    /**
     * Stopping first cancels the old ten-minute timer, and starting records a new timestamp from
     * which the six-second spacing is measured.
     */
    private final void restartScan(int scanMode, Set<ScanFilter> filters) {
        stopScan();
        startScan(scanMode, filters);
    }

    @SuppressLint({"MissingPermission"})
    private final void startScan(int scanMode, Set<ScanFilter> filters) {
        ScanSettings scanSettings =
                new ScanSettings.Builder().setScanMode(scanMode).build();
        // The set is copied into a list because the platform startScan takes a list of filters.
        List scanFilterList = new ArrayList(CollectionsKt.collectionSizeOrDefault(filters, 10));
        for (ScanFilter scanFilter : filters) {
            scanFilterList.add(scanFilter);
        }
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.startScan(new ArrayList(scanFilterList), scanSettings, scanCallback);
        }
        currentScan = new ScanInfo(scanMode, filters, SystemClock.uptimeMillis());
        // Restart the running scan after ten minutes.
        handler.postDelayed(restartScanRunnable, 600000L);
    }

    /**
     * Runs from stopScanRunnable, posted by unregisterCallback.
     */
    private static final void stopScanFromTask(SmartLeScanner owner) {
        owner.stopScan();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Double-checked locking: the unsynchronized read skips the lock once the instance exists,
         * and the second check inside stops two threads from each building one.
         */
        public final SmartLeScanner getInstance(Context context) {
            if (instance == null) {
                synchronized (SmartLeScanner.class) {
                    if (instance == null) {
                        instance = new SmartLeScanner(context);
                    }
                }
            }
            SmartLeScanner smartLeScanner = instance;
            Objects.requireNonNull(smartLeScanner);
            return smartLeScanner;
        }
    }

    /**
     * A callback's requested mode and filters; equality and hash compare both.
     */
    private static final class ScanRule {
        private final int scanMode;
        private final Set<ScanFilter> filters;

        public ScanRule(int scanMode, Set<ScanFilter> filters) {
            this.scanMode = scanMode;
            this.filters = filters;
        }

        public final int getScanMode() {
            return scanMode;
        }

        public final Set<ScanFilter> getFilters() {
            return filters;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ScanRule)) return false;
            ScanRule rule = (ScanRule) other;
            return scanMode != rule.scanMode ? false :
                    (Objects.equals(filters, rule.filters));
        }

        public int hashCode() {
            int result = scanMode * 31 + filters.hashCode();
            return result;
        }

        public String toString() {
            return "ScanRule(scanMode=" + scanMode + ", filters=" + filters + ")";
        }
    }

    /**
     * Snapshot of a started scan, used for coverage checks and for timing the six-second and
     * ten-minute delays.
     */
    private static final class ScanInfo {
        private final int scanMode;
        private final Set<ScanFilter> filters;
        private final long startTimestamp;

        public ScanInfo(int scanMode, Set<ScanFilter> filters, long startTimestamp) {
            this.scanMode = scanMode;
            this.filters = filters;
            this.startTimestamp = startTimestamp;
        }

        public final int getScanMode() {
            return scanMode;
        }

        public final Set<ScanFilter> getFilters() {
            return filters;
        }

        public final long getStartTimestamp() {
            return startTimestamp;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ScanInfo)) return false;
            ScanInfo info = (ScanInfo) other;
            if (scanMode != info.scanMode) return false;
            if (!Objects.equals(filters, info.filters))
                return false;
            if (startTimestamp != info.startTimestamp) return false;
            return true;
        }

        public int hashCode() {
            int result = scanMode * 31 + filters.hashCode();
            return result * 31 + Long.hashCode(startTimestamp);
        }

        public String toString() {
            return "ScanInfo(scanMode=" + scanMode + ", filters=" + filters + ", startTimestamp=" + startTimestamp + ")";
        }
    }

    @SuppressLint({"MissingPermission"})
    private final class DelayedScanTask implements Runnable {
        private final int scanMode;
        private final Set<ScanFilter> filters;

        public DelayedScanTask(int scanMode, Set<ScanFilter> filters) {
            super();
            this.scanMode = scanMode;
            this.filters = filters;
        }

        public final int getScanMode() {
            return scanMode;
        }

        public final Set<ScanFilter> getFilters() {
            return filters;
        }

        @Override
        public void run() {
            // Cleared before restarting so registrations after this point compare against the
            // running scan, not a finished task.
            pendingRestart = null;
            restartScan(scanMode, filters);
        }


    }
}
