/*
 * Checks FirmwareUpdater applying a firmware file already stored on a StandInReader, over both
 * protocol versions. It also checks the CfVer1Component and CfVer2Component firmware checks
 * against a file that is present and then removed. A successful apply shows as the reader's
 * firmware revision changing from 0x0203 to 0x0204; a failed apply leaves it at 0x0203. Each job
 * opens a FirmwareData session with KEY and closes it, together with the updater or listener,
 * through try-with-resources.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.capabilities.CapabilitiesClient;
import app.firmware.FirmwareInfo;
import auth.FirmwareData;
import config.FirmwareUpdater;
import errors.DeviceErrorSource;
import firmware.CfComponent;
import firmware.CfVer1Component;
import firmware.CfVer2Component;
import stubs.reader.StandInReader;

/**
 * Applying an uploaded firmware file (FirmwareUpdater, as UploadFirmwareService does) and checking
 * the running firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFirmwareTest extends ReaderTest {

    /**
     * The 2000 bytes are shared by the stored file and by the FirmwareInfo the app sends, so both
     * describe the same image.
     */
    private static final byte[] IMAGE = bytes(2000, 20);

    private static void apply(StandInReader reader, CapabilitiesClient client) throws Exception {
        // The info is rebuilt from the same revision, minor and bytes as the stored file, so its
        // size and MD5 match.
        FirmwareInfo info = source(0x0204, 0, IMAGE).getInfo();
        // The resources close in reverse order: the updater first, then the session.
        try (FirmwareData data = new FirmwareData(1, KEY, client); FirmwareUpdater updater = new FirmwareUpdater(client)) {
            assertEquals(0, updater.performUpdate(info, data));
        }
        // The revision is checked on the reader itself, after both resources are closed.
        assertEquals(0x0204, reader.firmwareRevision());
    }

    @Test
    public void applyFirmwareV1() throws Exception {
        StandInReader reader = reader(1, 3, 6).firmwareRevision(0x0203).file(0x0204, 0, IMAGE);
        apply(reader, connect(reader));
    }

    @Test
    public void applyFirmwareV2() throws Exception {
        StandInReader reader = reader(10, 12, 15).firmwareRevision(0x0203).file(0x0204, 0, IMAGE);
        apply(reader, connect(reader));
    }

    /**
     * The link drops where the reader should answer the v1 start command: the apply fails as a
     * BLE error and the reader keeps its firmware.
     */
    @Test
    public void applyFirmwareV1LinkLostBeforeStartReplyFails() throws Exception {
        StandInReader reader = reader(1, 3, 6).firmwareRevision(0x0203).file(0x0204, 0, IMAGE);
        CapabilitiesClient client = connect(reader);
        // Set after connecting, so the capabilities are read normally and only the start reply is
        // lost.
        reader.dropLinkAtFirmwareReply();
        FirmwareInfo info = source(0x0204, 0, IMAGE).getInfo();
        try (FirmwareData data = new FirmwareData(1, KEY, client); FirmwareUpdater updater = new FirmwareUpdater(client)) {
            // The code is compared through a DeviceErrorSource built from its parts, not through a
            // literal.
            assertEquals(new DeviceErrorSource(2, 0, 6).getErrorCode(), assertThrows(DeviceErrorSource.class,
                    () -> updater.performUpdate(info, data)).getErrorCode());
        }
        // A failed start must leave the running revision unchanged.
        assertEquals(0x0203, reader.firmwareRevision());
    }

    /**
     * The check components have no owner in the app yet; a connection listener hands them their
     * notifications, as FirmwareUpdater does for the update components.
     */
    private static int check(CapabilitiesClient client, CfComponent check) throws Exception {
        // The listener is declared second, so it closes before the session.
        try (FirmwareData data = new FirmwareData(1, KEY, client);
             ConnectionListener listener = new ConnectionListener(client.getConnection()) {
                 @Override
                 protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                     // Forwards every notification on the connection to the component under test.
                     check.onCharacteristicChanged(characteristic);
                 }
             }) {
            return check.checkFirmware(data);
        }
    }

    @Test
    public void checkFirmwareV1() throws Exception {
        StandInReader reader = reader(1, 3).firmwareRevision(0x0203).file(0x0203, 0, IMAGE);
        CapabilitiesClient client = connect(reader);
        // The stored file matches the running revision 0x0203 with minor 0, so the check returns
        // 0.
        assertEquals(0, check(client, new CfVer1Component(client.getConnection(), 3)));

        // With the file removed, the same check throws instead of returning a code.
        reader.files().remove(0x0203, 0);
        assertEquals(new DeviceErrorSource(1, 3, 0x0A).getErrorCode(), assertThrows(DeviceErrorSource.class,
                () -> check(client, new CfVer1Component(client.getConnection(), 3))).getErrorCode());
    }

    @Test
    public void checkFirmwareV2() throws Exception {
        StandInReader reader = reader(10, 12).firmwareRevision(0x0203).file(0x0203, 0, IMAGE);
        CapabilitiesClient client = connect(reader);
        // The same check runs on v2 with its own component.
        assertEquals(0, check(client, new CfVer2Component(client.getConnection(), 12)));

        reader.files().remove(0x0203, 0);
        // Each version reports the missing file with its own parts, so each test builds its own
        // expected code.
        assertEquals(new DeviceErrorSource(1, 12, 4).getErrorCode(), assertThrows(DeviceErrorSource.class,
                () -> check(client, new CfVer2Component(client.getConnection(), 12))).getErrorCode());
    }
}
