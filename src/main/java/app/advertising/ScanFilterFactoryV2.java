/*
 * Builds BLE scan filters that match the version 2 manufacturer payload under ID 0xFFFF, in the
 * order parseV2Payload reads it. Nullable arguments become wildcard fields with zero masks, and
 * given values get all-ones masks. The filter and mask streams grow in step. The first filter
 * covers the 9-byte header, and the second appends the 18-byte tail, for 27 bytes in all.
 */
package app.advertising;

import android.bluetooth.le.ScanFilter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import logging.Logger;

public final class ScanFilterFactoryV2 {
    private static final String tag = "MRAdvVer2";

    public static Collection<ScanFilter> buildScanFilters(
            Short hwRev,
            Short fwRev,
            Integer serialNumber,
            Byte requiredRssi,
            Byte accessPolicy,
            byte[] serverGuid) {

        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();

        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        try (ByteArrayOutputStream filterByteStream = new ByteArrayOutputStream();
             ByteArrayOutputStream maskByteStream = new ByteArrayOutputStream()) {

            DataOutputStream filterDataStream = new DataOutputStream(filterByteStream);
            DataOutputStream maskDataStream = new DataOutputStream(maskByteStream);

            // The version byte is always matched exactly against 2.
            filterDataStream.write(2); maskDataStream.write(0xFF);
            filterDataStream.writeShort(hwRev != null ? hwRev : 0); maskDataStream.writeShort((hwRev != null) ? -1 : 0);
            filterDataStream.writeShort(fwRev != null ? fwRev : 0); maskDataStream.writeShort((fwRev != null) ? -1 : 0);
            // The serial is written as a big-endian int, so 0x01020304 becomes the bytes 01 02 03
            // 04, which is the order in which the parser reads the 4 serial bytes.
            filterDataStream.writeInt(serialNumber != null ? serialNumber : 0); maskDataStream.writeInt((serialNumber != null) ? -1 : 0);
            scanFilterBuilder.setManufacturerData(0xFFFF, filterByteStream.toByteArray(), maskByteStream.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

            // This is appended to the header bytes still in the streams, so the second filter
            // extends the first. The one-byte write keeps only the low 8 bits of the sign-extended
            // Byte.
            filterDataStream.write(requiredRssi != null ? requiredRssi : 0); maskDataStream.write((requiredRssi != null) ? 0xFF : 0);
            filterDataStream.write(accessPolicy != null ? accessPolicy : 0); maskDataStream.write((accessPolicy != null) ? 0xFF : 0);

            final byte[] nullServerGuid = new byte[16];
            final byte[] maxServerGuid = new byte[16];
            Arrays.fill(nullServerGuid, (byte)0);
            Arrays.fill(maxServerGuid, (byte)0xFF);

            // A non-null serverGuid must be 16 bytes so that the data and mask lengths stay equal.
            filterDataStream.write((serverGuid != null) ? serverGuid : nullServerGuid); maskDataStream.write((serverGuid != null) ? maxServerGuid : nullServerGuid);
            scanFilterBuilder.setManufacturerData(0xFFFF, filterByteStream.toByteArray(), maskByteStream.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

        } catch (IOException err) {
            Logger.error(tag, "", err);
        }

        return scanFilters;
    }
}
