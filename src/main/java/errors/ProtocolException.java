/*
 * Reports a job that the reader's interfaces cannot serve, using 0x02000002.
 */
package errors;

/**
 * The reader reports none of the interfaces a job needs; the UI shows it as not supported
 * (0x02000002).
 */
public class ProtocolException extends DeviceErrorSource {
    public ProtocolException(String message) {
        super(message, 2, 0, 2);
    }

    public ProtocolException(int capability) {
        // The message names the capability number, but the packed code stays 0x02000002 whatever
        // that number is.
        this("Capability " + capability + " is not supported");
    }
}
