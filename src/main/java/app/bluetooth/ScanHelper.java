package app.bluetooth;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;

/**
 * Small checks and conversions for SmartLeScanner.
 */
final class ScanHelper {

    private ScanHelper() {
    }

    static void checkState(boolean value) {
        if (!value) {
            throw new IllegalStateException("Check failed.");
        }
    }

    static boolean matches(ScanFilter filter, ScanResult result) {
        return filter.matches(result);
    }

    /**
     * The filter handed to the platform scanner; the app's filters are platform filters already.
     */
    static ScanFilter convert(ScanFilter filter) {
        return filter;
    }
}
