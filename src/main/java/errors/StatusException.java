/*
 * Maps a failed GATT status to source 2, interface 0, code 6.
 */
package errors;

/**
 * A GATT call answered with a failed status; the UI shows it as a BLE error (0x02000006).
 */
public class StatusException extends DeviceErrorSource {
    public StatusException(String message) {
        super(message, 2, 0, 6);
    }
}
