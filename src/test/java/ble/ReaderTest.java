package ble;

import android.os.Bundle;

import com.dralevel.android.mrframework.DeviceInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import app.ble.capabilities.CapabilitiesClient;
import app.firmware.FirmwareStreamSource;
import stubs.reader.StandInReader;

/**
 * Jobs run end to end against stand-in readers: each test gets a reader of its own address, and
 * its connection is released afterwards.
 */
public abstract class ReaderTest {

    protected static final byte[] KEY = bytes(16, 0x31);

    /**
     * Counts readers made so far in this JVM, so reader() never repeats an address.
     */
    private static int readers;

    private final List<StandInReader> attached = new ArrayList<>();

    protected static byte[] bytes(int length, int seed) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is seed plus seven per index plus one per 251 indices, cut to 8 bits:
            // bytes(3, 0) gives 0, 7, 14.
            out[i] = (byte) (seed + i * 7 + i / 251);
        }
        return out;
    }

    /**
     * A reader at a fresh address that holds KEY and reports these interfaces.
     */
    protected static StandInReader reader(int... capabilities) {
        // Arguments are evaluated left to right, so the increment happens before readers & 0xFF is
        // read: the 300th reader gets 01:2C as its last two parts.
        return new StandInReader(String.format("C0:FF:EE:00:%02X:%02X", ++readers >> 8, readers & 0xFF))
                .key(KEY).capabilities(capabilities);
    }

    protected static FirmwareStreamSource source(int major, int minor, byte[] content) throws Exception {
        return FirmwareStreamSource.openFirmware(() -> new ByteArrayInputStream(content), (short) major, (byte) minor);
    }

    /**
     * Puts the reader in range and starts a job on it as the app does: a pooled connection, then
     * the reader's capabilities.
     */
    protected CapabilitiesClient connect(StandInReader reader) throws Exception {
        // The reader is recorded as attached before the pool is asked for its connection, so
        // release() also covers a connect() that fails afterwards.
        attached.add(reader.attach());
        GattConnection connection = ConnectionPool.getInstance(RuntimeEnvironment.getApplication())
                .getConnection(reader.device());
        return CapabilitiesClient.create(connection, new DeviceInfo(reader.device(), new Bundle()), true);
    }

    @After
    public void release() {
        // @After runs even when the test fails, so every connection taken in connect() is given
        // back.
        for (StandInReader reader : attached) {
            ConnectionPool.getInstance(RuntimeEnvironment.getApplication()).releaseConnection(reader.device());
        }
    }
}
