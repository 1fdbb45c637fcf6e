/*
 * Stand-in reader (a device, not rebuilt): its adverts, in the layouts the app's parser reads. See
 * StandInReader.
 */
package stubs.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * One advert: flags, the v2 service UUID (layouts under company 1772), and manufacturer data
 * {@code [version, hwRev u16, fwRev u16, serial[4]]} big-endian, V4 adding a properties byte.
 * ADV_VER_1 is version 1 and ADV_VER_2 version 2 under company 0xFFFF; ADV_VER_3 version 2 and
 * ADV_VER_4 version 3 under company 1772.
 */
final class ReaderAdvert {

    private ReaderAdvert() {
    }

    static void send(StandInReader reader, int rssi) {
        ScanResult result = new ScanResult(reader.device(), ScanRecord.parseFromBytes(record(reader)), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        Handler main = new Handler(Looper.getMainLooper());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            List<ScanFilter> filters = scan.scanFilters();
            if (callback != null && (filters == null || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                main.post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    private static byte[] record(StandInReader reader) {
        int version = reader.advertVersion();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        if (version >= 2) {
            UUID uuid = ReaderProtocol.V2;
            record.writeBytes(new byte[]{17, 0x07});
            record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        }
        int company = version >= 2 ? 1772 : 0xFFFF;
        ByteBuffer data = ByteBuffer.allocate(version == 3 ? 10 : 9).put((byte) (version == 0 ? 1 : version == 3 ? 3 : 2))
                .putShort((short) reader.hardwareRevision()).putShort((short) reader.firmwareRevision())
                .putInt(reader.serial());
        record.writeBytes(new byte[]{(byte) (data.capacity() + 3), (byte) 0xFF, (byte) company, (byte) (company >> 8)});
        record.writeBytes(data.array());
        return record.toByteArray();
    }
}
