/*
 * Byte-order helpers that treat big-endian as the reference order. The order functions return a
 * value unchanged for BIG_ENDIAN and byte-swapped for any other order, including null. readDsMap
 * uses them to decode every short it reads.
 */
package com.mellelor.configapp;

import java.nio.ByteOrder;
import java.util.Objects;

public final class EndianKt {

    private static final ByteOrder NETWORK_ORDER = ByteOrder.BIG_ENDIAN;

    public static final int orderInt(
        int value,
        ByteOrder endianness
    ) {
        int result;

        if (!Objects.equals(endianness, NETWORK_ORDER)) {
            result = swapInt(value);
        } else {
            result = value;
        }

        return result;
    }

    public static final short orderShort(
        short value,
        ByteOrder endianness
    ) {
        short result;

        if (!Objects.equals(endianness, NETWORK_ORDER)) {
            result = swapShort(value);
        } else {
            result = value;
        }

        return result;
    }

    public static final int swapInt(int n) {
        // Reverses the four bytes, so 0x11223344 becomes 0x44332211; unsigned shifts keep the sign
        // bit from spreading.
        return (((n >>> 0) & 0xFF) << 24) |
               (((n >>> 8) & 0xFF) << 16) |
               (((n >>> 16) & 0xFF) << 8) |
               (((n >>> 24) & 0xFF) << 0);
    }

    public static final short swapShort(short n) {
        // Masking to 16 bits stops sign extension, so 0x80FF becomes 0xFF80 without stray high
        // bits.
        int integer = ((int) n) & 0xFFFF;

        return (short)
               (
                   ((integer >>> 0) & 0xFF) << 8 |
                   ((integer >>> 8) & 0xFF) << 0
               );
    }

    public static final short orderShortRead(
        short value,
        ByteOrder endianness
    ) {
        short result;

        if (!Objects.equals(endianness, NETWORK_ORDER)) {
            result = swapShort(value);
        } else {
            result = value;
        }

        return result;
    }
}
