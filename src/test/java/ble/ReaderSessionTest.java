package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.capabilities.CapabilitiesClient;
import auth.FirmwareData;
import errors.DeviceErrorSource;
import stubs.reader.StandInReader;

/**
 * Capabilities and authentication, the start of every job.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSessionTest extends ReaderTest {

    @Test
    public void capabilitiesV1AreReadOnTheAuthService() throws Exception {
        CapabilitiesClient client = connect(reader(1, 3, 6, 8));
        assertEquals("[1, 3, 6, 8]", client.getCapabilities().toString());
    }

    @Test
    public void capabilitiesV2AreReadOnTheV2Service() throws Exception {
        CapabilitiesClient client = connect(reader(10, 12, 15, 16));
        assertEquals("[10, 12, 15, 16]", client.getCapabilities().toString());
    }

    @Test
    public void authV1WithTheReadersKey() throws Exception {
        FirmwareData data = new FirmwareData(1, KEY, connect(reader(1, 6)));
        data.authenticate();
        assertTrue(data.isReady());
        data.close();
    }

    @Test
    public void authV1WithAWrongKeyIsWrongPassword() throws Exception {
        CapabilitiesClient client = connect(reader(1, 6).key(bytes(16, 0x40)));
        assertEquals(0x01000108, failure(new FirmwareData(1, KEY, client)));
    }

    @Test
    public void authV2WithTheReadersKey() throws Exception {
        FirmwareData data = new FirmwareData(1, KEY, connect(reader(10, 15)));
        data.authenticate();
        assertTrue(data.isReady());
        data.close();
    }

    @Test
    public void authV2WithAWrongKeyIsWrongPassword() throws Exception {
        CapabilitiesClient client = connect(reader(10, 15).key(bytes(16, 0x40)));
        assertEquals(0x01000A03, failure(new FirmwareData(1, KEY, client)));
    }

    /**
     * A reader that stops answering: auth v1 gives up after its 5 s wait for the first reply.
     */
    @Test
    public void unansweredAuthIsATimeout() throws Exception {
        StandInReader reader = reader(1, 6);
        CapabilitiesClient client = connect(reader);
        reader.mute(true);
        assertEquals(0x02000102, failure(new FirmwareData(1, KEY, client)));
    }

    private static int failure(FirmwareData data) {
        try {
            data.authenticate();
            fail("authenticated");
            return 0;
        } catch (DeviceErrorSource e) {
            return e.getErrorCode();
        } finally {
            data.close();
        }
    }
}
