/*
 * Checks that FirmwareInfo.fromSource reads the stream from its supplier to the end and records
 * its byte count and MD5. Input both shorter and longer than a single read is covered.
 */
package app.firmware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;

import org.junit.Test;

import util.hex.Bytes;

public class FirmwareInfoTest {

    @Test
    public void describesASourceBySizeAndMd5() throws Exception {
        FirmwareInfo info = FirmwareInfo.fromSource(() -> new ByteArrayInputStream("abc".getBytes("US-ASCII")),
                (short) 2, (byte) 1);
        assertEquals(3, info.getSize());
        // The expected value is the MD5 of the three ASCII bytes.
        assertArrayEquals(Bytes.fromHex("900150983cd24fb0d6963f7d28e17f72"), info.getMd5());

        // Longer than one read buffer.
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            // The cast wraps every 256 bytes, so the content varies across buffer boundaries.
            image[i] = (byte) i;
        }
        FirmwareInfo large = FirmwareInfo.fromSource(() -> new ByteArrayInputStream(image), (short) 7, (byte) 0);
        assertEquals(5000, large.getSize());
        // The reference digest comes from the JDK over the whole array at once.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(image), large.getMd5());
    }
}
