package app.advertising;

import android.bluetooth.le.ScanFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import logging.Logger;
import protocol.FwUpdateService;

/**
 * Builds scan filters for payloads sent under manufacturer ID 1772 together with the
 * firmware-update service UUID, the case parseDeviceInfo reports as ADV_VER_3. The byte layout is
 * the version 2 one, with a 9-byte header filter and a 27-byte filter that adds the tail. Null
 * arguments become zero-masked wildcards.
 */
public final class ScanFilterFactoryV3 {
    private static final String tag = "MRAdvVer3";

    public static Collection<ScanFilter> buildScanFilters(
            Short hwRev,
            Short fwRev,
            Integer serialNumber,
            Byte requiredRssi,
            Byte accessPolicy,
            byte[] serverGuid) {

        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();

        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // The service UUID is set once on the shared builder, so both filters require it, matching
        // the UUID check in parseDeviceInfo.
        scanFilterBuilder.setServiceUuid(FwUpdateService.SERVICE_UUID);

        try (ByteArrayOutputStream filterByteStream = new ByteArrayOutputStream();
             ByteArrayOutputStream maskByteStream = new ByteArrayOutputStream()) {

            DataOutputStream filterDataStream = new DataOutputStream(filterByteStream);
            DataOutputStream maskDataStream = new DataOutputStream(maskByteStream);

            // The version byte is matched against 2, so these filters never match a version 3
            // payload, which the parser records as ADV_VER_4.
            filterDataStream.write(2); maskDataStream.write(0xFF);
            filterDataStream.writeShort(hwRev != null ? hwRev : 0); maskDataStream.writeShort((hwRev != null) ? -1 : 0);
            filterDataStream.writeShort(fwRev != null ? fwRev : 0); maskDataStream.writeShort((fwRev != null) ? -1 : 0);
            filterDataStream.writeInt(serialNumber != null ? serialNumber : 0); maskDataStream.writeInt((serialNumber != null) ? -1 : 0);
            scanFilterBuilder.setManufacturerData(1772, filterByteStream.toByteArray(), maskByteStream.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

            // This is appended to the header still held in the streams, giving requiredRssi,
            // accessPolicy, and then the GUID.
            filterDataStream.write(requiredRssi != null ? requiredRssi : 0); maskDataStream.write((requiredRssi != null) ? 0xFF : 0);
            filterDataStream.write(accessPolicy != null ? accessPolicy : 0); maskDataStream.write((accessPolicy != null) ? 0xFF : 0);

            final byte[] nullServerGuid = new byte[16];
            final byte[] maxServerGuid = new byte[16];
            Arrays.fill(nullServerGuid, (byte)0);
            Arrays.fill(maxServerGuid, (byte)0xFF);

            // serverGuid must be 16 bytes to keep its data length equal to the 16-byte mask.
            filterDataStream.write((serverGuid != null) ? serverGuid : nullServerGuid); maskDataStream.write((serverGuid != null) ? maxServerGuid : nullServerGuid);
            scanFilterBuilder.setManufacturerData(1772, filterByteStream.toByteArray(), maskByteStream.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

        } catch (IOException err) {
            Logger.error(tag, "", err);
        }

        return scanFilters;
    }
}
