/*
 * Robolectric tests for DeviceInfoParser and the three ScanFilterFactory versions, built on
 * hand-assembled advertising records. advert builds the raw AD structures, and payload adds fixed
 * revisions 72 and 300 and the serial SERIAL, so each case varies only the company, version byte,
 * service list and tail. Every case checks both the DeviceInfo fields and which filter set accepts
 * the advert, so parser and filters must agree.
 */
package app.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;

import com.dralevel.android.mrframework.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.FwUpdateService;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoParserTest {

    private static final byte[] SERIAL = {0x12, 0x34, 0x56, 0x78};
    private static final byte[] GUID = new byte[16];

    /**
     * An advert with one manufacturer data record (company LE16 + data) and, when withService, the
     * v2 service UUID as a complete 128-bit list.
     */
    private static ScanResult advert(int company, byte[] data, boolean withService) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // The flags structure comes first: length byte 2 covers type byte 0x01 and one value byte.
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        if (withService) {
            UUID uuid = FwUpdateService.SERVICE.getUuid();
            // Length 17 covers type 0x07 plus 16 UUID bytes. The UUID is written little endian,
            // least significant half first.
            record.write(17);
            record.write(0x07);
            record.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array());
        }
        // The length counts type 0xFF, the two company bytes and the data, hence data.length + 3.
        // The company goes low byte first.
        record.write(data.length + 3);
        record.write(0xFF);
        record.write(company & 0xFF);
        record.write(company >> 8);
        record.writeBytes(data);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
    }

    /**
     * Version byte, hwRev and fwRev (u16 BE), the serial, then the optional tail.
     */
    private static byte[] payload(int version, byte... tail) {
        // 9 bytes come before the tail: version 1, hwRev 2, fwRev 2, serial 4. ByteBuffer defaults
        // to big endian, so 72 becomes 00 48.
        return ByteBuffer.allocate(9 + tail.length).put((byte) version).putShort((short) 72).putShort((short) 300)
                .put(SERIAL).put(tail).array();
    }

    private static boolean matchesAny(Collection<ScanFilter> filters, ScanResult result) {
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<ScanFilter> v1() {
        // The same all-null call is used throughout, so the v1, v2 and v3 filter sets differ only
        // by factory.
        return ScanFilterFactoryV1.buildScanFilters(null, null, null, null, null, null, null);
    }

    private static Collection<ScanFilter> v2() {
        return ScanFilterFactoryV2.buildScanFilters(null, null, null, null, null, null);
    }

    private static Collection<ScanFilter> v3() {
        return ScanFilterFactoryV3.buildScanFilters(null, null, null, null, null, null);
    }

    @Test
    public void readsVersionOneAndTwoAdvertsUnderTheTestCompany() {
        // The v1 tail is 20 bytes: byte -60, u16 150, byte 2, then the 16-byte GUID. The asserts
        // read back -60 as normalizedRSSI and 150 as requiredDistance.
        ScanResult v1Advert = advert(0xFFFF, payload(1, ByteBuffer.allocate(20).put((byte) -60).putShort((short) 150)
                .put((byte) 2).put(GUID).array()), false);
        DeviceInfo info = DeviceInfoParser.parseDeviceInfo(v1Advert);
        assertEquals(DeviceInfo.ADV_VER_1, info.getInt("advVerCode", -1));
        assertEquals(72, info.getInt("hwRev", -1));
        assertEquals(300, info.getInt("fwRev", -1));
        assertArrayEquals(SERIAL, info.getByteArray("serialNumber"));
        assertEquals(-60, info.getInt("normalizedRSSI", 0));
        assertEquals(150, info.getInt("requiredDistance", -1));
        // Under the same company, each version's advert matches only its own filter set.
        assertTrue(matchesAny(v1(), v1Advert));
        assertFalse(matchesAny(v2(), v1Advert));

        // Version 2 with no tail is the bare 9-byte payload.
        ScanResult v2Advert = advert(0xFFFF, payload(2), false);
        info = DeviceInfoParser.parseDeviceInfo(v2Advert);
        assertEquals(DeviceInfo.ADV_VER_2, info.getInt("advVerCode", -1));
        assertEquals(72, info.getInt("hwRev", -1));
        assertTrue(matchesAny(v2(), v2Advert));
        assertFalse(matchesAny(v1(), v2Advert));
    }

    @Test
    public void readsCompany1772AdvertsOnlyWithTheServiceUuid() {
        // A company 1772 payload with version byte 2 and an 18-byte tail: requiredRSSI -70,
        // accessPolicy 1, then the GUID. With the service UUID present, this parses as ADV_VER_3.
        ScanResult v3Advert = advert(1772, payload(2, ByteBuffer.allocate(18).put((byte) -70).put((byte) 1).put(GUID)
                .array()), true);
        DeviceInfo info = DeviceInfoParser.parseDeviceInfo(v3Advert);
        assertEquals(DeviceInfo.ADV_VER_3, info.getInt("advVerCode", -1));
        assertEquals(-70, info.getInt("requiredRSSI", 0));
        assertEquals(1, info.getInt("accessPolicy", -1));
        assertTrue(matchesAny(v3(), v3Advert));
        // It has the same version byte 2 as v2Advert, yet v2 filters reject it.
        assertFalse(matchesAny(v2(), v3Advert));

        // Version byte 3 under company 1772, with one tail byte, parses as ADV_VER_4, and that
        // byte becomes properties 0x12.
        ScanResult v4Advert = advert(1772, payload(3, (byte) 0x12), true);
        info = DeviceInfoParser.parseDeviceInfo(v4Advert);
        assertEquals(DeviceInfo.ADV_VER_4, info.getInt("advVerCode", -1));
        assertEquals(0x12, info.getInt("properties", -1));

        // Without the service UUID, the company 1772 record is not parsed: advVerCode is -1 and
        // the v3 filters do not match.
        ScanResult noService = advert(1772, payload(2), false);
        assertEquals(-1, DeviceInfoParser.parseDeviceInfo(noService).getInt("advVerCode", 0));
        assertFalse(matchesAny(v3(), noService));
    }

    @Test
    public void dropsAShortRecord() {
        // Five bytes, shorter than the 9-byte fixed part, so the parser reports advVerCode -1, no
        // hwRev and no filter match.
        ScanResult shortAdvert = advert(0xFFFF, new byte[]{1, 0, 72, 1, 44}, false);
        DeviceInfo info = DeviceInfoParser.parseDeviceInfo(shortAdvert);
        assertEquals(-1, info.getInt("advVerCode", 0));
        assertEquals(-1, info.getInt("hwRev", -1));
        assertFalse(matchesAny(v1(), shortAdvert));
        assertFalse(matchesAny(v2(), shortAdvert));
    }

    /**
     * Two infos of one reader whose bundles hold equal nested bundles are equal.
     */
    @Test
    public void infosWithEqualNestedBundlesAreEqual() {
        DeviceInfo[] infos = new DeviceInfo[2];
        // Each pass builds new bundles, so equality must compare nested Bundle contents rather
        // than references.
        for (int i = 0; i < 2; i++) {
            Bundle nested = new Bundle();
            nested.putInt("hwRev", 72);
            Bundle bundle = new Bundle();
            bundle.putBundle("meta", nested);
            infos[i] = new DeviceInfo(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), bundle);
        }
        assertEquals(infos[0], infos[1]);
    }
}
