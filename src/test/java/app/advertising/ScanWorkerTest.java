/*
 * Robolectric tests that drive ScanWorker with StandInReader adverts and the shadow LE scanner.
 * Each test idles the main looper before asserting, so queued callbacks have filled the result
 * lists. Cases cover RSSI averaging with DeviceInfo parsing, a Bluetooth off and on cycle under a
 * running scan, and two scans for one reader that stop inside their own handlers.
 */
package app.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.dralevel.android.mrframework.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ScanWorkerTest {

    @Before
    public void bluetoothOn() {
        // Turns the shadow adapter on before every test so that scans can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * One advert before the scan and one during it: both reach the callback with the reader's
     * DeviceInfo and the mean RSSI so far.
     */
    @Test
    public void scanYieldsTheReadersDeviceInfo() {
        // Hardware 73, firmware 0x0102 and serial 0x12345678 are read back below; the serial's
        // bytes 12 34 56 78 show it is advertised big endian.
        StandInReader reader = new StandInReader("C0:FF:EE:01:00:01").capabilities(10, 15)
                .hardwareRevision(73).firmwareRevision(0x0102).serial(0x12345678);
        List<ScanResult> results = new ArrayList<>();
        List<Float> signals = new ArrayList<>();
        ScanWorker worker = new ScanWorker(RuntimeEnvironment.getApplication(), new ScanWorker.ScanCallback() {
            @Override
            public void onScanResult(ScanResult result, float signal) {
                results.add(result);
                signals.add(signal);
            }

            @Override
            public void onScanFailed(int errorCode) {
                throw new AssertionError(errorCode);
            }
        }, 3);
        // This advert comes before start, yet it is still reported, with signal -50.
        reader.advertise(-50);
        worker.start(new ArrayList<>(ScanFilterFactoryV3.buildScanFilters(null, null, null, null, null, null)));
        reader.advertise(-70);
        shadowOf(Looper.getMainLooper()).idle();
        worker.stop();

        // Signals are running means: -50 after the first advert, then (-50 + -70) / 2 = -60.
        assertEquals(List.of(-50f, -60f), signals);
        DeviceInfo info = DeviceInfoParser.parseDeviceInfo(results.get(1));
        assertEquals(reader.device(), info.getBluetoothDevice());
        assertEquals(DeviceInfo.ADV_VER_3, info.getInt(DeviceInfo.KEY_ADV_VER_CODE, -1));
        assertEquals(73, info.getInt(DeviceInfo.KEY_HW_REVISION, -1));
        assertEquals(0x0102, info.getInt(DeviceInfo.KEY_FW_REVISION, -1));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, info.getByteArray(DeviceInfo.KEY_SERIAL_NUMBER));
    }

    /**
     * A worker that notes the address of each result and failure code, and stops at the first
     * one when stopOnFirst.
     */
    private static ScanWorker worker(List<String> seen, boolean stopOnFirst) {
        // A one-element array lets the anonymous callback reach the worker it is passed to,
        // because the worker is not yet assigned when the callback is built.
        ScanWorker[] worker = new ScanWorker[1];
        worker[0] = new ScanWorker(RuntimeEnvironment.getApplication(), new ScanWorker.ScanCallback() {
            @Override
            public void onScanResult(ScanResult result, float signal) {
                seen.add(result.getDevice().getAddress());
                if (stopOnFirst) {
                    worker[0].stop();
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                seen.add("failed " + errorCode);
                if (stopOnFirst) {
                    worker[0].stop();
                }
            }
        }, 3);
        return worker[0];
    }

    private static List<ScanFilter> filter(StandInReader reader) {
        return List.of(new ScanFilter.Builder().setDeviceAddress(reader.address()).build());
    }

    private static void bluetooth(int state) {
        // Fakes an adapter state broadcast, then idles the main looper so registered receivers
        // handle it before the next step.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Bluetooth goes off and on under a running scan, then a second scan starts with a filter of
     * its own: the scan takes up the new filter.
     */
    @Test
    public void scanStartedAfterBluetoothCameBackSeesItsReader() {
        StandInReader first = new StandInReader("C0:FF:EE:01:00:02");
        StandInReader second = new StandInReader("C0:FF:EE:01:00:03");
        List<String> seen = new ArrayList<>();
        // This worker is never stopped, and its reader never advertises, so it must add nothing to
        // seen.
        worker(seen, false).start(filter(first));
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        worker(seen, false).start(filter(second));
        // Advances the main looper six seconds so that tasks posted after the state changes run
        // before the advert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        second.advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the second reader appears, showing that the scan started after Bluetooth returned
        // uses the new filter.
        assertEquals(List.of(second.address()), seen);
    }

    /**
     * Two scans for the same reader that each stop at their first result, or at a failure: each
     * hears it once.
     */
    @Test
    public void scansThatStopInTheirHandlersEachHearIt() {
        StandInReader reader = new StandInReader("C0:FF:EE:01:00:04");
        List<String> seen = new ArrayList<>();
        worker(seen, true).start(filter(reader));
        // Both workers filter the same address, so one advert reaches both. Each stops inside its
        // handler, and the other must still receive it.
        worker(seen, true).start(filter(reader));
        reader.advertise(-50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(reader.address(), reader.address()), seen);

        seen.clear();
        worker(seen, true).start(filter(reader));
        worker(seen, true).start(filter(reader));
        // Fires the internal-error failure on every callback the shadow scanner holds, which
        // reaches both workers.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // SCAN_FAILED_INTERNAL_ERROR is 3, so each worker records failed 3 exactly once even
        // though it stops on it.
        assertEquals(List.of("failed 3", "failed 3"), seen);
    }
}
