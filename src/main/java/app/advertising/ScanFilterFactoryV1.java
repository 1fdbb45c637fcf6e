/*
 * Builds BLE scan filters that match the version 1 manufacturer payload under ID 0xFFFF, in the
 * same field order DeviceInfoParser reads it. Filter and mask bytes are written to parallel
 * streams, so each field sits at the same offset in both. A null argument writes zeros in both,
 * making that field a wildcard, while a given value gets an all-ones mask and must match exactly.
 * Two filters are returned: one ending after the 9-byte header, and one with the 20-byte optional
 * tail appended.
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

public final class ScanFilterFactoryV1 {
    private static final String tag = "MRAdvVer1";

    public static Collection<ScanFilter> buildScanFilters(
            Short hwRev,
            Short fwRev,
            Integer serialNumber,
            Byte normalizedRssi,
            Short requiredDistance,
            Byte accessPolicy,
            byte[] serverGuid) {

        final ArrayList<ScanFilter> scanFilters = new ArrayList<>();

        // The same builder is reused, and the second setManufacturerData call replaces the first
        // filter's data before the second build().
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        try (ByteArrayOutputStream filterByteStream = new ByteArrayOutputStream();
             ByteArrayOutputStream maskByteStream = new ByteArrayOutputStream()) {

            DataOutputStream filterDataStream = new DataOutputStream(filterByteStream);
            DataOutputStream maskDataStream = new DataOutputStream(maskByteStream);

            // Leading byte is always matched exactly against 1, the V1 version (mask 0xFF).
            filterDataStream.write(1); maskDataStream.write(0xFF);
            // A mask of -1 written as a short is FF FF, so for hwRev 0x0102 the filter bytes are
            // 01 02 and both must match.
            filterDataStream.writeShort(hwRev != null ? hwRev : 0); maskDataStream.writeShort((hwRev != null) ? -1 : 0);
            filterDataStream.writeShort(fwRev != null ? fwRev : 0); maskDataStream.writeShort((fwRev != null) ? -1 : 0);
            filterDataStream.writeInt(serialNumber != null ? serialNumber : 0); maskDataStream.writeInt((serialNumber != null) ? -1 : 0);
            scanFilterBuilder.setManufacturerData(0xFFFF, filterByteStream.toByteArray(), maskByteStream.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

            // The streams are not reset, so the tail is appended to the header already written,
            // and the second filter's pattern is 29 bytes long.
            filterDataStream.write(normalizedRssi != null ? normalizedRssi : 0); maskDataStream.write((normalizedRssi != null) ? 0xFF : 0);
            filterDataStream.writeShort(requiredDistance != null ? requiredDistance : 0); maskDataStream.writeShort((requiredDistance != null) ? -1 : 0);
            filterDataStream.write(accessPolicy != null ? accessPolicy : 0); maskDataStream.write((accessPolicy != null) ? 0xFF : 0);

            final byte[] nullServerGuid = new byte[16];
            final byte[] maxServerGuid = new byte[16];
            Arrays.fill(nullServerGuid, (byte)0);
            Arrays.fill(maxServerGuid, (byte)0xFF);

            // serverGuid must be exactly 16 bytes, since its mask is always 16 and the builder
            // requires data and mask of equal length.
            filterDataStream.write((serverGuid != null) ? serverGuid : nullServerGuid); maskDataStream.write((serverGuid != null) ? maxServerGuid : nullServerGuid);
            scanFilterBuilder.setManufacturerData(0xFFFF, filterByteStream.toByteArray(), maskByteStream.toByteArray());
            scanFilters.add(scanFilterBuilder.build());

        } catch (IOException err) {
            Logger.error(tag, "", err);
        }

        // If an IOException interrupts the writes, the list holds only the filters built before
        // it, possibly none.
        return scanFilters;
    }
}
