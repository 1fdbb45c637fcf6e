package com.mellelor.configapp.outinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The out-interface file (3,1) as the upload writes it: a little-endian DSMap2 v2 blob.
 */
public class OutInterfaceConfigTest {

    /**
     * The bytes UploadOutConfigService sends for a setting.
     */
    static byte[] file(OutInterface config) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutInterfaceConfigKt.toConfigMap(config).writeTo(out, ByteOrder.LITTLE_ENDIAN, false);
        return out.toByteArray();
    }

    static OutInterface read(byte[] file) throws IOException {
        return OutInterfaceConfigKt.toOutInterface(
                OutInterfaceConfigKt.readConfig(new ByteArrayInputStream(file), ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * A blob's rows, key to value bytes, read by its own table.
     */
    private static Map<Integer, byte[]> rows(byte[] blob) {
        ByteBuffer in = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, in.getShort());
        assertEquals(2, in.get());
        int count = in.getShort();
        int heap = 5 + count * 6;
        Map<Integer, byte[]> rows = new TreeMap<>();
        for (int i = 0; i < count; i++) {
            int key = in.getShort();
            int offset = heap + in.getShort();
            rows.put(key, Arrays.copyOfRange(blob, offset, offset + in.getShort()));
        }
        assertEquals(blob.length, heap + rows.values().stream().mapToInt(value -> value.length).sum());
        return rows;
    }

    @Test
    public void wiegandIsModeZeroAlone() throws IOException {
        byte[] file = file(OutInterface.Disabled.INSTANCE);
        assertArrayEquals(new byte[] {0, 0, 2, 1, 0, 1, 0, 0, 0, 1, 0, 0}, file);
        assertEquals(OutInterface.Disabled.INSTANCE, read(file));
    }

    @Test
    public void osdpIsModeOneWithItsParametersUnderKeyTwo() throws IOException {
        for (BaudRate baudRate : BaudRate.values()) {
            OutInterface config = new OutInterface.OsdpConfig(baudRate, (byte) 127, true, false);
            Map<Integer, byte[]> rows = rows(file(config));
            assertEquals(Set.of(1, 2), rows.keySet());
            assertArrayEquals(new byte[] {1}, rows.get(1));
            Map<Integer, byte[]> osdp = rows(rows.get(2));
            assertEquals(Set.of(1, 2, 3, 4), osdp.keySet());
            assertArrayEquals(new byte[] {(byte) (baudRate.ordinal() + 1)}, osdp.get(1));
            assertArrayEquals(new byte[] {127}, osdp.get(2));
            assertArrayEquals(new byte[] {1}, osdp.get(3));
            assertArrayEquals(new byte[] {0}, osdp.get(4));
            assertEquals(config, read(file(config)));
        }
    }
}
