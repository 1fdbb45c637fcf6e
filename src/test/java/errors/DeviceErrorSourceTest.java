/*
 * Pins down how DeviceErrorSource and the exceptions built on it pack an error code, and which
 * fixed codes the job errors carry, including when one error wraps another.
 */
package errors;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import auth.AuthException;

public class DeviceErrorSourceTest {

    @Test
    public void packsSourceInterfaceAndCodeAsTheErrorTableReadsThem() {
        // "wrong password" for auth v1 and auth v2, a timeout on firmware update v2
        assertEquals(0x01000108, new DeviceErrorSource(1, 1, 8).getErrorCode());
        assertEquals(0x01000A03, new AuthException("status 3", 1, 10, 3).getErrorCode());
        assertEquals(0x02000C02, new DeviceErrorSource(new Exception(), 2, 12, 2).getErrorCode());
        // A status byte read as a negative number keeps to its own byte.
        assertEquals(0x010006F0, new DeviceErrorSource(1, 6, (byte) 0xF0).getErrorCode());
    }

    @Test
    public void jobErrorsCarryTheirTableCodesThroughWrapping() {
        // An AuthException that wraps a StatusException takes the wrapped error's 0x02000006
        // instead of an auth code of its own.
        assertEquals(0x02000006, new AuthException(new StatusException("write failed")).getErrorCode());
        assertEquals(0x02000006, new DeviceErrorSource(new StatusException("read failed")).getErrorCode());
        assertEquals(0x02000002, new ProtocolException(16).getErrorCode());
        assertEquals(0x02000003, new AddressException("00:11:22:33:44:55").getErrorCode());
    }
}
