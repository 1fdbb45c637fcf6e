/*
 * Checks DSMap2's binary form. writeTo followed by DsMapKt.readDsMap must give back the same
 * entries, a nested map included, in either byte order. The exact bytes of the header, row table
 * and value heap are checked with and without sharing equal values, and a blob of another version
 * must be refused.
 */
package com.mellelor.configapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

public class DSMap2Test {

    private static byte[] write(DSMap2 map, ByteOrder order, boolean deduplicate) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out, order, deduplicate);
        return out.toByteArray();
    }

    private static DSMap2 sample() {
        DSMap2 inner = new DSMap2();
        inner.putEntry((short) 1, new ByteValue((byte) 5));
        DSMap2 map = new DSMap2();
        map.putEntry((short) 3, new BooleanValue(true));
        map.putEntry((short) 1, new ByteValue((byte) 0xFE));
        map.putEntry((short) 2, new DsMapValue(inner));
        return map;
    }

    @Test
    public void roundTripsInBothByteOrders() throws IOException {
        for (ByteOrder order : new ByteOrder[] {ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN}) {
            byte[] bytes = write(sample(), order, false);
            // readDsMap asks the callback to read each key's value from the stream; this callback
            // knows keys 1, 2 and 3 and returns null for any other.
            DSMap2 read = DsMapKt.readDsMap(new ByteArrayInputStream(bytes), order, (key, input) -> {
                if (key == 1) return new ByteValue((byte) input.read());
                if (key == 3) return new BooleanValue(input.read() != 0);
                // The nested map is read from the same stream in the same order, with a callback
                // that reads every value as one byte.
                if (key == 2) return new DsMapValue(DsMapKt.readDsMap(input, order,
                        (k, in) -> new ByteValue((byte) in.read())));
                return null;
            });
            assertEquals(Byte.valueOf((byte) 0xFE), DsMapKt.getByte(read, (short) 1));
            assertEquals(Boolean.TRUE, DsMapKt.getBoolean(read, (short) 3));
            assertEquals(Byte.valueOf((byte) 5), DsMapKt.getByte(DsMapKt.getDsMap(read, (short) 2), (short) 1));
            // A key that was never put yields null rather than an exception.
            assertNull(DsMapKt.getByte(read, (short) 4));
        }
    }

    @Test
    public void layoutIsHeaderVersionCountThenSortedRows() throws IOException {
        DSMap2 map = new DSMap2();
        map.putEntry((short) 0x0102, new ByteValue((byte) 7));
        map.putEntry((short) 1, new ByteValue((byte) 7));
        // Deduplicated, equal values share one copy in the heap.
        assertArrayEquals(new byte[] {0, 0, 2, 2, 0,
                1, 0, 0, 0, 1, 0,
                2, 1, 0, 0, 1, 0,
                7}, write(map, ByteOrder.LITTLE_ENDIAN, true));
        // Without deduplication each row gets its own copy of 7, one heap byte more.
        assertEquals(19, write(map, ByteOrder.LITTLE_ENDIAN, false).length);
        // Big-endian swaps each 16-bit field: count becomes 0, 2 and key 1 becomes 0, 1.
        assertArrayEquals(new byte[] {0, 0, 2, 0, 2,
                0, 1, 0, 0, 0, 1,
                1, 2, 0, 0, 0, 1,
                7}, write(map, ByteOrder.BIG_ENDIAN, true));
    }

    @Test(expected = IllegalStateException.class)
    public void refusesAnotherVersion() throws IOException {
        // The version byte is 1 instead of 2, so the read must end in IllegalStateException.
        DsMapKt.readDsMap(new ByteArrayInputStream(new byte[] {0, 0, 1, 0, 0}), ByteOrder.LITTLE_ENDIAN, null);
    }
}
