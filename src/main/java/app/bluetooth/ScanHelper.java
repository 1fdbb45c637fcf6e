/*
 * Throws IllegalStateException with a fixed message when the condition is false; the class cannot
 * be instantiated.
 */
package app.bluetooth;

/**
 * The state check SmartLeScanner makes.
 */
final class ScanHelper {

    private ScanHelper() {
    }

    static void checkState(boolean value) {
        if (!value) {
            throw new IllegalStateException("Check failed.");
        }
    }
}
