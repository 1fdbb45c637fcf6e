/*
 * Runs each file job of FileManagerDevice against a StandInReader whose capability list selects
 * the protocol version named in the test, and checks the integer result of each call. Every test
 * calls open, which connects, creates the FirmwareData session with KEY and stores both objects
 * for close. A job returns 0 on success. A second delete or move of a file that is already gone
 * returns 2, and an upload that does not fit returns 3. A listing follows most jobs to confirm
 * what the reader now holds.
 */
package ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.capabilities.CapabilitiesClient;
import app.firmware.FileManagerDevice;
import app.firmware.FirmwareInfo;
import app.firmware.FirmwareStreamSource;
import auth.FirmwareData;
import errors.DeviceErrorSource;
import stubs.reader.StandInReader;

/**
 * The file jobs through FileManagerDevice: list, upload, read, delete, move, and the upload's
 * error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFilesTest extends ReaderTest {

    /**
     * Set by open and closed after each test, so every test must call open before it ends.
     */
    private FileManagerDevice device;
    private FirmwareData data;

    private FileManagerDevice open(StandInReader reader) throws Exception {
        CapabilitiesClient client = connect(reader);
        // The session is created here without authenticating; only unansweredMoveIsATimeout calls
        // authenticate itself.
        data = new FirmwareData(1, KEY, client);
        device = new FileManagerDevice(client);
        return device;
    }

    @After
    public void close() {
        // The device is closed before the session it used.
        device.close();
        data.close();
    }

    private List<FirmwareInfo> list() throws Exception {
        List<FirmwareInfo> files = new ArrayList<>();
        // A non-zero result fails the test here, so callers only compare the returned entries.
        assertEquals(0, device.listFiles(files, data));
        return files;
    }

    private static FirmwareInfo info(int major, int minor, byte[] content) throws Exception {
        // Built from the same numbers and bytes as the reader's file, so its size and MD5 match
        // what the listing reports.
        return source(major, minor, content).getInfo();
    }

    @Test
    public void listV1() throws Exception {
        open(reader(1, 6).file(0, 1, bytes(300, 1)).file(2, 1, bytes(40, 2)));
        // The v1 listing keeps the order in which the files were added.
        assertEquals(List.of(info(0, 1, bytes(300, 1)), info(2, 1, bytes(40, 2))), list());
    }

    @Test
    public void listV2() throws Exception {
        open(reader(10, 11).file(3, 1, bytes(70, 3)).file(1, 2, bytes(9, 4)));
        // The 3 file was added before the 1 file yet is expected after it, so the v2 listing comes
        // back ordered by that number.
        assertEquals(List.of(info(1, 2, bytes(9, 4)), info(3, 1, bytes(70, 3))), list());
    }

    /**
     * More files than one reply holds: the list goes on from where the first reply ended.
     */
    @Test
    public void listV3() throws Exception {
        StandInReader reader = reader(10, 15);
        List<FirmwareInfo> expected = new ArrayList<>();
        for (int sound = 0; sound < 30; sound++) {
            // Sizes run from 10 to 39 bytes and each file's content starts at its own number, so
            // no two entries are equal.
            reader.file(sound, 2, bytes(10 + sound, sound));
            expected.add(info(sound, 2, bytes(10 + sound, sound)));
        }
        open(reader);
        assertEquals(expected, list());
    }

    @Test
    public void uploadV1ThenListItsMd5() throws Exception {
        open(reader(1, 6));
        FirmwareStreamSource file = source(0x0203, 0, bytes(5000, 5));
        List<Float> progress = new ArrayList<>();
        // The progress callback receives the fraction of the image already sent before each batch.
        assertEquals(0, device.transferFirmware(file, data, progress::add));
        assertEquals(List.of(file.getInfo()), list());
        // With batches of 2008 bytes, 5000 bytes go out as 0 to 2008, 2008 to 4016 and 4016 to
        // 5000. These are reported as 0, 2008/5000 and 4016/5000, with no value for completion.
        assertEquals(List.of(0f, 2008f / 5000, 4016f / 5000), progress);
    }

    @Test
    public void uploadV2ThenReadItBack() throws Exception {
        open(reader(10, 15));
        byte[] content = bytes(3000, 6);
        FirmwareStreamSource file = source(3, 1, content);
        // A null progress callback is accepted.
        assertEquals(0, device.transferFirmware(file, data, null));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = device.readFile(file.getInfo(), data)) {
            byte[] buffer = new byte[1024];
            // The loop stops at the first read that returns no bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                read.write(buffer, 0, n);
            }
        }
        assertArrayEquals(content, read.toByteArray());
    }

    @Test
    public void deleteV1PresentThenAbsent() throws Exception {
        open(reader(1, 6).file(2, 1, bytes(50, 7)));
        assertEquals(0, device.delete(info(2, 1, bytes(50, 7)), data));
        // The file is gone after the first delete, so the second returns 2 instead of 0.
        assertEquals(2, device.delete(info(2, 1, bytes(50, 7)), data));
        assertTrue(list().isEmpty());
    }

    @Test
    public void deleteV2PresentThenAbsent() throws Exception {
        open(reader(10, 15).file(2, 1, bytes(50, 7)).file(3, 1, bytes(5, 8)));
        assertEquals(0, device.delete(info(2, 1, bytes(50, 7)), data));
        assertEquals(2, device.delete(info(2, 1, bytes(50, 7)), data));
        // Deleting one file leaves the other in the v2 listing.
        assertEquals(List.of(info(3, 1, bytes(5, 8))), list());
    }

    /**
     * A staged config takes the active one's place.
     */
    @Test
    public void move() throws Exception {
        open(reader(10, 11).file(0, 1, bytes(80, 9)).file(1, 1, bytes(90, 10)));
        // Moves (1, 1) onto (0, 1); afterwards only (0, 1) is listed, holding the 90 bytes that
        // were at (1, 1).
        assertEquals(0, device.move((short) 1, (byte) 1, (short) 0, (byte) 1, data));
        assertEquals(List.of(info(0, 1, bytes(90, 10))), list());
        // The source no longer exists, so repeating the move returns 2.
        assertEquals(2, device.move((short) 1, (byte) 1, (short) 0, (byte) 1, data));
    }

    /**
     * The reader's file ends before the size the app knows: a byte read there is the end of the
     * stream.
     */
    @Test
    public void readByteAtTheReadersEndOfFile() throws Exception {
        open(reader(10, 15).file(3, 1, new byte[0]));
        // The app expects 1 byte but the reader holds 0.
        try (InputStream in = device.readFile(info(3, 1, bytes(1, 15)), data)) {
            assertEquals(-1, in.read());
        }
    }

    /**
     * A reader that stops answering: the move gives up after 5 s.
     */
    @Test
    public void unansweredMoveIsATimeout() throws Exception {
        StandInReader reader = reader(10, 11).file(1, 1, bytes(90, 10));
        open(reader);
        // Authenticating before muting makes the timeout fall on the move, not on the handshake.
        data.authenticate();
        reader.mute(true);
        // The expected code is built through DeviceErrorSource rather than written as a literal,
        // so the comparison follows however that class packs its three parts.
        assertEquals(new DeviceErrorSource(2, 11, 0).getErrorCode(), assertThrows(DeviceErrorSource.class,
                () -> device.move((short) 1, (byte) 1, (short) 0, (byte) 1, data)).getErrorCode());
    }

    @Test
    public void noSpaceV1() throws Exception {
        open(reader(1, 6).capacity(4000).file(0, 1, bytes(1000, 11)));
        // The 1000 bytes already stored plus 3500 new ones make 4500, more than the capacity of
        // 4000, so the upload returns 3.
        assertEquals(3, device.transferFirmware(source(0x0203, 0, bytes(3500, 12)), data, null));
    }

    @Test
    public void noSpaceV2() throws Exception {
        open(reader(10, 15).capacity(4000).file(0, 1, bytes(1000, 11)));
        // Same arithmetic on v2, which must report the same result as v1.
        assertEquals(3, device.transferFirmware(source(0x0203, 0, bytes(3500, 12)), data, null));
    }

    /**
     * The link drops where the reader should answer the first batch; the upload connects again,
     * resumes from what the reader holds and completes.
     */
    @Test
    public void linkLossMidUploadV1Resumes() throws Exception {
        StandInReader reader = reader(1, 6);
        open(reader);
        // 2008 is where the first v1 batch ends, the same point the progress trace above shows.
        reader.dropLinkAt(2008);
        FirmwareStreamSource file = source(0x0203, 0, bytes(5000, 13));
        assertEquals(0, device.transferFirmware(file, data, null));
        assertEquals(List.of(file.getInfo()), list());
        // Two GATT objects on the device show that the upload opened a second connection after the
        // drop.
        assertEquals(2, shadowOf(reader.device()).getBluetoothGatts().size());
    }

    @Test
    public void linkLossMidUploadV2Resumes() throws Exception {
        StandInReader reader = reader(10, 15);
        open(reader);
        // The v2 drop point is 1948 bytes into the image.
        reader.dropLinkAt(1948);
        FirmwareStreamSource file = source(3, 1, bytes(5000, 14));
        assertEquals(0, device.transferFirmware(file, data, null));
        assertEquals(List.of(file.getInfo()), list());
        assertEquals(2, shadowOf(reader.device()).getBluetoothGatts().size());
    }
}
