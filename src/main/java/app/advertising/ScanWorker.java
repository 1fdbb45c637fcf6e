/*
 * Wraps the shared low-energy scanner, keeping a bounded history of RSSI readings per device and
 * forwarding each result with the mean of that history to the caller's callback. start clears
 * every history and registers the internal callback; stop only unregisters it. The histories
 * therefore survive a stop and are dropped at the next start.
 */
package app.advertising;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.bluetooth.SmartLeScanner;

/**
 * Scans through the shared SmartLeScanner and reports each result with the device's signal
 * strength: the mean RSSI (dBm) of its last windowSize results, so a higher value is a stronger
 * signal. start and stop run on the main thread, as SmartLeScanner requires.
 */
public final class ScanWorker {

    public interface ScanCallback {
        void onScanResult(ScanResult result, float signal);

        void onScanFailed(int errorCode);
    }

    private final SmartLeScanner scanner;
    private final ScanCallback callback;
    private final int windowSize;
    /**
     * One window per device, created on the first result from that device and keyed by the
     * result's BluetoothDevice.
     */
    private final Map<BluetoothDevice, BoundedLinkedList<Integer>> readings = new HashMap<>();

    private final android.bluetooth.le.ScanCallback scanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BoundedLinkedList<Integer> window = readings.get(result.getDevice());
            if (window == null) {
                window = new BoundedLinkedList<>(windowSize);
                readings.put(result.getDevice(), window);
            }
            // The window keeps the last windowSize readings: with windowSize 3 and readings -60,
            // -70, -80 and -90, it ends up holding -70, -80 and -90, and the mean is -80.
            window.addLast(result.getRssi());
            float sum = 0;
            for (int rssi : window) {
                sum += rssi;
            }
            // size is at least one here, because a reading was just added, so this never divides
            // by zero; the first result for a device reports its own RSSI.
            callback.onScanResult(result, sum / window.size());
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.onScanFailed(errorCode);
        }
    };

    public ScanWorker(Context context, ScanCallback callback, int windowSize) {
        this.scanner = SmartLeScanner.getInstance(context);
        this.callback = callback;
        this.windowSize = windowSize;
    }

    /**
     * Starts a low-latency scan with these filters; earlier readings are dropped.
     */
    public void start(List<ScanFilter> filters) {
        readings.clear();
        // The filters are copied into a set, so equal filters collapse to one.
        scanner.registerCallback(new HashSet<>(filters), ScanSettings.SCAN_MODE_LOW_LATENCY, scanCallback);
    }

    public void stop() {
        scanner.unregisterCallback(scanCallback);
    }
}
