/*
 * Reports a reader address with no stored key, packed as source 2, interface 0, code 3.
 */
package errors;

/**
 * No key is stored for the reader with this address; the UI shows it as a missing password
 * (0x02000003).
 */
public class AddressException extends DeviceErrorSource {
    public AddressException(String address) {
        super("No key for " + address, 2, 0, 3);
    }
}
