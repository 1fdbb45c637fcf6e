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
 * One advert: flags, the v2 service UUID if the reader has that service, and manufacturer data
 * {@code [2, hwRev u16, fwRev u16, serial[4]]} big-endian, under company 1772 with the service
 * (the app reads it as ADV_VER_3), else under company 0xFFFF (ADV_VER_2).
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
        boolean v2 = reader.hasV2();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06});
        if (v2) {
            UUID uuid = ReaderProtocol.V2;
            record.writeBytes(new byte[]{17, 0x07});
            record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        }
        int company = v2 ? 1772 : 0xFFFF;
        ByteBuffer data = ByteBuffer.allocate(9).put((byte) 2)
                .putShort((short) reader.hardwareRevision()).putShort((short) reader.firmwareRevision())
                .putInt(reader.serial());
        record.writeBytes(new byte[]{(byte) (data.capacity() + 3), (byte) 0xFF, (byte) company, (byte) (company >> 8)});
        record.writeBytes(data.array());
        return record.toByteArray();
    }
}
