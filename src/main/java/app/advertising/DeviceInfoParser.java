/*
 * Turns a BLE scan result into a DeviceInfo whose fields are written into a Bundle, decoded from
 * the manufacturer-specific advertising data. parseDeviceInfo first sets default keys, then checks
 * two manufacturer IDs in turn. The first is 0xFFFF, carrying payload versions 1 or 2. The second
 * is 1772, read only when the firmware-update service UUID is advertised, carrying versions 2 or
 * 3. A leading version byte picks one of the private parsers, each reading a required big-endian
 * header and then an optional tail. Both branches write into the same Bundle.
 */
package app.advertising;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.util.SparseArray;

import com.dralevel.android.mrframework.DeviceInfo;

import logging.Logger;
import protocol.FwUpdateService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public final class DeviceInfoParser {
    private static final String tag = "a";

    /**
     * Keys are put only after all required reads succeed, so a header shorter than 8 bytes throws
     * EOFException to the caller and adds none of them.
     */
    private static void parseV1Payload(InputStream manufacturingDataInputStream, Bundle deviceInfoData) throws IOException {
        Objects.requireNonNull(deviceInfoData);
        Objects.requireNonNull(manufacturingDataInputStream);

        DataInputStream mfgDataStream = new DataInputStream(manufacturingDataInputStream);
        int hwRev = mfgDataStream.readUnsignedShort();
        int fwRev = mfgDataStream.readUnsignedShort();
        byte[] serialNumber = new byte[4];
        mfgDataStream.readFully(serialNumber);

        deviceInfoData.putInt("hwRev", hwRev);
        deviceInfoData.putInt("fwRev", fwRev);
        deviceInfoData.putByteArray("serialNumber", serialNumber);

        // The remaining fields are optional
        try {
            // The tail is all-or-nothing: 20 bytes here, and the puts come after every read, so a
            // tail cut short anywhere adds no optional keys. readByte keeps the sign, so a byte
            // 0xC4 is stored as -60.
            int normalizedRssi = mfgDataStream.readByte();
            int requiredDistance = mfgDataStream.readUnsignedShort();
            int accessPolicy = mfgDataStream.readUnsignedByte();
            byte[] serverGuid = new byte[16];
            mfgDataStream.readFully(serverGuid);

            deviceInfoData.putInt("normalizedRSSI", normalizedRssi);
            deviceInfoData.putInt("requiredDistance", requiredDistance);
            deviceInfoData.putInt("accessPolicy", accessPolicy);
            deviceInfoData.putByteArray("serverGUID", serverGuid);
        } catch (EOFException ignore) {
        }
    }

    private static void parseV2Payload(InputStream manufacturingDataInputStream, Bundle deviceInfoData) throws IOException {
        Objects.requireNonNull(deviceInfoData);
        Objects.requireNonNull(manufacturingDataInputStream);

        DataInputStream mfgDataStream = new DataInputStream(manufacturingDataInputStream);
        int hwRev = mfgDataStream.readUnsignedShort();
        int fwRev = mfgDataStream.readUnsignedShort();
        byte[] serialNumber = new byte[4];
        mfgDataStream.readFully(serialNumber);

        deviceInfoData.putInt("hwRev", hwRev);
        deviceInfoData.putInt("fwRev", fwRev);
        deviceInfoData.putByteArray("serialNumber", serialNumber);

        // The remaining fields are optional
        try {
            // Same all-or-nothing rule as V1, but the tail here is 18 bytes and has no distance
            // field.
            int requiredRssi = mfgDataStream.readByte();
            int accessPolicy = mfgDataStream.readUnsignedByte();
            byte[] serverGuid = new byte[16];
            mfgDataStream.readFully(serverGuid);

            deviceInfoData.putInt("requiredRSSI", requiredRssi);
            deviceInfoData.putInt("accessPolicy", accessPolicy);
            deviceInfoData.putByteArray("serverGUID", serverGuid);
        } catch (EOFException ignore) {
        }
    }

    private static void parseV3Payload(InputStream manufacturingDataInputStream, Bundle deviceInfoData) throws IOException {
        Objects.requireNonNull(deviceInfoData);
        Objects.requireNonNull(manufacturingDataInputStream);

        DataInputStream mfgDataStream = new DataInputStream(manufacturingDataInputStream);
        int hwRev = mfgDataStream.readUnsignedShort();
        int fwRev = mfgDataStream.readUnsignedShort();
        byte[] serialNumber = new byte[4];
        mfgDataStream.readFully(serialNumber);
        // Unlike V1 and V2, the properties byte is part of the required header, making it 9 bytes.
        // readByte sign-extends it, so 0x80 is stored as -128.
        int props = mfgDataStream.readByte();

        deviceInfoData.putInt("hwRev", hwRev);
        deviceInfoData.putInt("fwRev", fwRev);
        deviceInfoData.putByteArray("serialNumber", serialNumber);
        deviceInfoData.putInt("properties", props);

        // The remaining fields are optional
        try {
            // The optional tail here is 17 bytes: a signed RSSI byte followed by the 16-byte GUID.
            int requiredRssi = mfgDataStream.readByte();
            byte[] serverGuid = new byte[16];
            mfgDataStream.readFully(serverGuid);

            deviceInfoData.putInt("requiredRSSI", requiredRssi);
            deviceInfoData.putByteArray("serverGUID", serverGuid);
        } catch (EOFException ignore) {
        }
    }

    public static DeviceInfo parseDeviceInfo(ScanResult scanResult) {
        Bundle deviceInfoData = new Bundle();
        DeviceInfo deviceInfo = new DeviceInfo(scanResult.getDevice(), deviceInfoData);
        // advVerCode starts unknown and is overwritten only after a parser returns normally, so an
        // unrecognized version or a truncated header leaves it unknown.
        deviceInfoData.putInt("infoSource", DeviceInfo.INFO_SOURCE_BLE);
        deviceInfoData.putInt("advVerCode", DeviceInfo.ADV_VER_UNKNOWN);

        ScanRecord scanRecord = scanResult.getScanRecord();
        // With no scan record, the result carries only the device and the two default keys.
        if (scanRecord == null) {
            return deviceInfo;
        }

        final SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
        if (manufacturerData.size() <= 0) {
            return deviceInfo;
        }

        byte[] mfgData;

        mfgData = manufacturerData.get(0xFFFF);
        if (mfgData != null) {
            try (InputStream mfgDataStream = new ByteArrayInputStream(mfgData)) {
                // On an empty payload, read() returns -1, and masking gives 255, which matches no
                // version, so nothing is parsed.
                int versionCode = mfgDataStream.read() & 0xff;
                if (versionCode == 1) {
                    parseV1Payload(mfgDataStream, deviceInfoData);
                    deviceInfoData.putInt("advVerCode", DeviceInfo.ADV_VER_1);
                } else if (versionCode == 2) {
                    parseV2Payload(mfgDataStream, deviceInfoData);
                    deviceInfoData.putInt("advVerCode", DeviceInfo.ADV_VER_2);
                }
            } catch (IOException err) {
                // A truncated required header ends up here: the error is logged, and parsing still
                // moves on to the second manufacturer ID.
                Logger.error(tag, "", err);
            }
        }

        // This block runs after the 0xFFFF block on the same Bundle, so when both match, its
        // values and advVerCode replace the earlier ones for shared keys.
        mfgData = manufacturerData.get(1772);
        if ((mfgData != null) &&
                scanRecord.getServiceUuids() != null &&
                scanRecord.getServiceUuids().contains(FwUpdateService.SERVICE_UUID)) {
            try (InputStream mfgDataStream = new ByteArrayInputStream(mfgData)) {
                int versionCode = mfgDataStream.read() & 0xff;
                // Version 2 under this ID reuses the V2 layout but is recorded as ADV_VER_3, and
                // version 3 is recorded as ADV_VER_4.
                if (versionCode == 2) {
                    parseV2Payload(mfgDataStream, deviceInfoData);
                    deviceInfoData.putInt("advVerCode", DeviceInfo.ADV_VER_3);
                } else if (versionCode == 3) {
                    parseV3Payload(mfgDataStream, deviceInfoData);
                    deviceInfoData.putInt("advVerCode", DeviceInfo.ADV_VER_4);
                }
            } catch (IOException err) {
                Logger.error(tag, "", err);
            }
        }

        return deviceInfo;
    }
}
