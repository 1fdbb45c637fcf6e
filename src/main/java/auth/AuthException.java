/*
 * A DeviceErrorSource subtype, so authentication failures can be caught apart from other device
 * errors; each constructor passes straight through to the matching DeviceErrorSource one.
 */
package auth;

import errors.DeviceErrorSource;

/**
 * Authentication with the reader failed, e.g. a wrong key (auth v1 status 8, auth v2 status 3).
 */
public class AuthException extends DeviceErrorSource {

    public AuthException(String message, int source, int interfaceId, int code) {
        super(message, source, interfaceId, code);
    }

    public AuthException(Throwable cause, int source, int interfaceId, int code) {
        super(cause, source, interfaceId, code);
    }

    public AuthException(DeviceErrorSource cause) {
        super(cause);
    }
}
