/*
 * Checks three things in GattUtils: deriving characteristic UUIDs by putting a 16-bit code into a
 * service UUID, widening a 16-bit UUID onto the Bluetooth base UUID, and testing property bit
 * masks.
 */
package gatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

public class GattUtilsTest {

    @Test
    public void derivesCharacteristicUuidsFromTheService() {
        UUID service = UUID.fromString("5ac60000-c2a2-70ac-3747-fa350999439b");
        // The code fills the last four hex digits of the first group: 5ac60000 with 2 becomes
        // 5ac60002, and the rest of the UUID is unchanged.
        assertEquals(UUID.fromString("5ac60002-c2a2-70ac-3747-fa350999439b"), GattUtils.deriveUuid(service, (short) 2));
        // A code with the top bit set stays within its 16 bits.
        assertEquals(UUID.fromString("5ac6ffff-c2a2-70ac-3747-fa350999439b"), GattUtils.deriveUuid(service, (short) 0xFFFF));
        // The code replaces what the base had there.
        assertEquals(UUID.fromString("c6ff0001-d45d-43d7-917d-f2073ec1353b"),
                GattUtils.deriveUuid(UUID.fromString("c6ff1234-d45d-43d7-917d-f2073ec1353b"), (short) 1));
        assertEquals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), GattUtils.uuidFromShort((short) 0x2902));
    }

    @Test
    public void propertyChecksNeedEveryBitOrAny() {
        // hasProperties needs every bit of the wanted mask: 2|16|8 holds both 2 and 16, while 16
        // alone lacks 2. hasAnyProperty needs only one shared bit.
        assertTrue(GattUtils.hasProperties(2 | 16 | 8, 2 | 16));
        assertFalse(GattUtils.hasProperties(16, 2 | 16));
        assertTrue(GattUtils.hasAnyProperty(4, 4 | 8));
        assertFalse(GattUtils.hasAnyProperty(2, 4 | 8));
    }
}
