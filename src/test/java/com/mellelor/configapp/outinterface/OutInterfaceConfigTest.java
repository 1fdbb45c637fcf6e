/*
 * Round-trips OutInterface settings through OutInterfaceConfigKt. file turns a setting into the
 * little-endian bytes sent for (3,1), and read parses such bytes back, so each test checks both
 * the exact layout and that reading restores the setting. OutInterfaceFlowTest uses read to check
 * what the readers end up holding.
 */
package com.mellelor.configapp.outinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mellelor.configapp.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.Test;

import util.hex.Bytes;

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

    @Test
    public void wiegandIsModeZeroAlone() throws IOException {
        byte[] file = file(OutInterface.Disabled.INSTANCE);
        // These are the bytes that OutInterfaceFlowTest.map(1, new byte[] {0}) builds: a zero
        // short, version 2, a count of one, key 1 at heap offset 0 with length 1, then the single
        // heap byte 0.
        assertArrayEquals(new byte[] {0, 0, 2, 1, 0, 1, 0, 0, 0, 1, 0, 0}, file);
        assertEquals(OutInterface.Disabled.INSTANCE, read(file));
    }

    @Test
    public void osdpIsModeOneWithItsParametersUnderKeyTwo() throws IOException {
        for (BaudRate baudRate : BaudRate.values()) {
            OutInterface config = new OutInterface.OsdpConfig(baudRate, (byte) 127, true, false);
            Map<Integer, String> rows = Host.dsMap(file(config));
            // Host.dsMap gives a hex string for each key. The outer map must hold only key 1, set
            // to 01, and key 2 with any bytes; key 2 decodes to the baud rate as its ordinal plus
            // one, then 7F for address 127.
            assertEquals(Map.of(1, "01", 2, rows.get(2)), rows);
            assertEquals(Map.of(1, String.format("%02X", baudRate.ordinal() + 1), 2, "7F", 3, "01", 4, "00"),
                    Host.dsMap(Bytes.fromHex(rows.get(2))));
            assertEquals(config, read(file(config)));
        }
    }
}
