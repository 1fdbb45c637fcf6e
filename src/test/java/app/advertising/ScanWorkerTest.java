package app.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.dralevel.android.mrframework.DeviceInfo;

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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * One advert before the scan and one during it: both reach the callback with the reader's
     * DeviceInfo and the mean RSSI so far.
     */
    @Test
    public void scanYieldsTheReadersDeviceInfo() {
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
        reader.advertise(-50);
        worker.start(new ArrayList<>(ScanFilterFactoryV3.buildScanFilters(null, null, null, null, null, null)));
        reader.advertise(-70);
        shadowOf(Looper.getMainLooper()).idle();
        worker.stop();

        assertEquals(List.of(-50f, -60f), signals);
        DeviceInfo info = DeviceInfoParser.parseDeviceInfo(results.get(1));
        assertEquals(reader.device(), info.getBluetoothDevice());
        assertEquals(DeviceInfo.ADV_VER_3, info.getInt(DeviceInfo.KEY_ADV_VER_CODE, -1));
        assertEquals(73, info.getInt(DeviceInfo.KEY_HW_REVISION, -1));
        assertEquals(0x0102, info.getInt(DeviceInfo.KEY_FW_REVISION, -1));
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, info.getByteArray(DeviceInfo.KEY_SERIAL_NUMBER));
    }
}
