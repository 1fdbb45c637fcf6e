package ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.capabilities.CapabilitiesClient;
import auth.FirmwareData;
import config.ConfigWriter;
import stubs.reader.StandInReader;

/**
 * Applying an uploaded firmware file over the v2 service (ConfigWriter, as UploadFirmwareService
 * does); the firmware jobs' tests apply over v1.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFirmwareTest extends ReaderTest {

    @Test
    public void applyFirmwareV2() throws Exception {
        byte[] image = bytes(2000, 20);
        StandInReader reader = reader(10, 12, 15).firmwareRevision(0x0203).file(0x0204, 0, image);
        CapabilitiesClient client = connect(reader);
        try (FirmwareData data = new FirmwareData(1, KEY, client); ConfigWriter writer = new ConfigWriter(client)) {
            assertEquals(0, writer.writeConfig(source(0x0204, 0, image).getInfo(), data));
        }
        assertEquals(0x0204, reader.firmwareRevision());
    }
}
