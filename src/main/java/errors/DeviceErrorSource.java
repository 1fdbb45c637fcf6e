/*
 * Defines the checked exception behind every reader job failure. It carries one packed int that
 * the UI looks up, and subclasses fix the source, interface and code for common cases.
 */
package errors;

import java.io.IOException;

/**
 * A failed reader job. Its error code packs where the failure arose, the interface (component id)
 * and the code: {@code (source << 24) | (interfaceId << 8) | code}, the layout of the UI's error
 * table. Sources: 0 the app (code 1: an I/O failure), 1 the reader answered a non-zero status,
 * 2 the transport (1 failed GATT call, 2 timeout, 3 and up crypto or checks) or, with interface 0,
 * the job itself (2 not supported, 3 no key, 6 BLE error, 7 no space). For example auth v2
 * (interface 10) answering status 3 gives 0x01000A03.
 */
public class DeviceErrorSource extends IOException {

    private final int errorCode;

    public DeviceErrorSource(int source, int interfaceId, int code) {
        this((String) null, source, interfaceId, code);
    }

    public DeviceErrorSource(String message, int source, int interfaceId, int code) {
        // Without a message, the text is the packed code in hex: source 1, interface 10, code 3
        // reads Error code 0x01000A03.
        super(message != null ? message : String.format("Error code 0x%08X", pack(source, interfaceId, code)));
        errorCode = pack(source, interfaceId, code);
    }

    public DeviceErrorSource(Throwable cause, int source, int interfaceId, int code) {
        super(String.format("Error code 0x%08X", pack(source, interfaceId, code)), cause);
        errorCode = pack(source, interfaceId, code);
    }

    /**
     * Wraps cause and keeps its code.
     */
    public DeviceErrorSource(DeviceErrorSource cause) {
        // Copies both the message and the code, so the wrapper reports the same UI error as the
        // exception it wraps.
        super(cause.getMessage(), cause);
        errorCode = cause.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The code is a status byte, so a negative byte such as -16 packs as 0xF0.
     */
    private static int pack(int source, int interfaceId, int code) {
        // Interface is masked to 16 bits and code to 8 bits, but source is not masked, so only
        // sources below 256 keep the layout. For example, source 2, interface 0, code -16 gives
        // 0x020000F0.
        return (source << 24) | ((interfaceId & 0xFFFF) << 8) | (code & 0xFF);
    }
}
