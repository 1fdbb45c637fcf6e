/*
 * Reports a missing service or characteristic with the same code as ProtocolException.
 */
package errors;

/**
 * The reader lacks a service or characteristic; the UI shows it as not supported (0x02000002).
 */
public class NotFoundException extends DeviceErrorSource {
    public NotFoundException(String message) {
        super(message, 2, 0, 2);
    }
}
