package com.mellelor.configapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

public class DSMap2Test {

    private static byte[] write(DSMap2 map, boolean deduplicate) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out, ByteOrder.LITTLE_ENDIAN, deduplicate);
        return out.toByteArray();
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
                7}, write(map, true));
        assertEquals(19, write(map, false).length);
    }

    @Test(expected = IllegalStateException.class)
    public void refusesAnotherVersion() throws IOException {
        DsMapKt.readDsMap(new ByteArrayInputStream(new byte[] {0, 0, 1, 0, 0}), ByteOrder.LITTLE_ENDIAN, null);
    }
}
