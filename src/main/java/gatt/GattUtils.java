/*
 * Builds 128-bit UUIDs from 16-bit codes and tests GATT property bit masks. uuidFromShort is
 * simply deriveUuid applied to the Bluetooth base UUID.
 */
package gatt;

import java.util.UUID;

/**
 * UUID and property helpers shared by the GATT commands and components.
 */
public final class GattUtils {

    /**
     * The Bluetooth base UUID, 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    private GattUtils() {
    }

    /**
     * Puts the 16-bit code in bits 96-111 of base, the xxxx in 5ac6xxxx-...: service
     * 5ac60000-c2a2-70ac-3747-fa350999439b with code 1 gives 5ac60001-c2a2-70ac-3747-fa350999439b.
     */
    public static UUID deriveUuid(UUID base, short code) {
        // Clears bits 32-47 of the most significant half, which are bits 96-111 of the UUID. It
        // then ORs in the code masked to 16 bits, so a negative short such as -1 gives ffff rather
        // than sign-extended ones.
        long msb = (base.getMostSignificantBits() & ~0x0000FFFF00000000L) | ((code & 0xFFFFL) << 32);
        return new UUID(msb, base.getLeastSignificantBits());
    }

    /**
     * A standard 16-bit UUID, e.g. 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static UUID uuidFromShort(short code) {
        return deriveUuid(BASE_UUID, code);
    }

    /**
     * True when properties has every bit of mask.
     */
    public static boolean hasProperties(int properties, int mask) {
        // A zero mask always matches.
        return (properties & mask) == mask;
    }

    /**
     * True when properties has at least one bit of mask.
     */
    public static boolean hasAnyProperty(int properties, int mask) {
        return (properties & mask) != 0;
    }
}
