/*
 * Checks what starts every job: reading the capability list on the service that matches the
 * reader's version, and authenticating a FirmwareData session with the right key, a wrong key or a
 * silent reader. It also covers two GattConnection behaviours: a connection priority request, and
 * the cancelling of queued commands when the pool releases a connection. Failures are compared by
 * the error code the DeviceErrorSource carries.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.capabilities.CapabilitiesClient;
import auth.FirmwareData;
import ble.command.BleCommand;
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
        // The capabilities print in the order the reader was given them.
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
        // After a successful authenticate the session reports that it is ready.
        assertTrue(data.isReady());
        // Closed directly here; the failure helper closes its session in a finally block.
        data.close();
    }

    @Test
    public void authV1WithAWrongKeyIsWrongPassword() throws Exception {
        // A key counting up from 0x40 instead of KEY makes the two sides of the handshake
        // disagree.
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
        // A wrong key on v2 gives a different code than on v1.
        assertEquals(0x01000A03, failure(new FirmwareData(1, KEY, client)));
    }

    /**
     * A reader that stops answering: auth v1 gives up after its 5 s wait for the first reply.
     */
    @Test
    public void unansweredAuthIsATimeout() throws Exception {
        StandInReader reader = reader(1, 6);
        CapabilitiesClient client = connect(reader);
        // Muted after connecting, so the capability read still works and only authentication goes
        // unanswered.
        reader.mute(true);
        assertEquals(0x02000102, failure(new FirmwareData(1, KEY, client)));
    }

    /**
     * An upload asks for a faster link; the request has no result of its own.
     */
    @Test
    public void connectionPriorityRequestSucceeds() throws Exception {
        GattConnection connection = connect(reader(10, 15)).getConnection();
        // The future completes with null within 5 s; a timeout would throw from get.
        assertNull(connection.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).get(5, TimeUnit.SECONDS));
    }

    /**
     * The job lets go of the reader while one command waits for its answer and another is queued:
     * the queued one is cancelled.
     */
    @Test
    public void releaseCancelsTheQueuedCommands() throws Exception {
        StandInReader reader = reader(10, 15);
        GattConnection connection = connect(reader).getConnection();
        // A command that sleeps for its full timeout and expects no result keeps the queue busy.
        connection.enqueue(new BleCommand<Void>() {
            @Override
            public Void execute(BluetoothGatt gatt, long timeout, TimeUnit timeUnit) throws InterruptedException {
                timeUnit.sleep(timeout);
                return null;
            }

            @Override
            public boolean expectsResult() {
                return false;
            }
        });
        // Queued behind the sleeping command, so it has not started when the connection is
        // released.
        Future<?> queued = connection.discoverServices();
        ConnectionPool.getInstance(RuntimeEnvironment.getApplication()).releaseConnection(reader.device());
        // The queued future ends cancelled, so get throws CancellationException well before its 5
        // s run out.
        assertThrows(CancellationException.class, () -> queued.get(5, TimeUnit.SECONDS));
    }

    private static int failure(FirmwareData data) {
        try {
            data.authenticate();
            // fail throws, so a successful authenticate fails the test; the return is there only
            // because the compiler cannot see that fail never returns.
            fail("authenticated");
            return 0;
        } catch (DeviceErrorSource e) {
            return e.getErrorCode();
        } finally {
            // Closes the session on every path, whether authentication threw or not.
            data.close();
        }
    }
}
