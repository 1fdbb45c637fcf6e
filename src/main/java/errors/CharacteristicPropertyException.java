/*
 * Reports a characteristic that lacks a needed property, using source 2, interface 0, code 2.
 */
package errors;

/**
 * A characteristic lacks a property its protocol needs; the UI shows it as not supported
 * (0x02000002).
 */
public class CharacteristicPropertyException extends DeviceErrorSource {
    public CharacteristicPropertyException(String message) {
        super(message, 2, 0, 2);
    }
}
