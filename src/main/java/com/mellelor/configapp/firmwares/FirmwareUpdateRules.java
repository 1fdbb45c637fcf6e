/*
 * Holds the update plan as an ordered device-to-firmware map. Devices keep the order in which they
 * were first added, and putting a device that is already a key replaces its firmware without
 * moving it. The plan is written to a Parcel as a count followed by alternating device and
 * firmware entries, and read back through CREATOR in the same order.
 */
package com.mellelor.configapp.firmwares;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dralevel.android.mrframework.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import firmware.Firmware;

/**
 * Stores a mapping of device to corresponding to this device firmware, that is, defines an
 * update plan.
 */
public final class FirmwareUpdateRules implements Parcelable {
    private final LinkedHashMap<DeviceInfo,Firmware> deviceFirmwares = new LinkedHashMap<>();

    public FirmwareUpdateRules() {
    }

    private FirmwareUpdateRules(Parcel in) {
        final int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the device is read before its firmware,
            // matching writeToParcel.
            deviceFirmwares.put(in.readParcelable(DeviceInfo.class.getClassLoader()),
                    in.readParcelable(Firmware.class.getClassLoader()));
        }
    }

    /**
     * Put a firmware to a device.
     */
    public void putFirmware(@NonNull DeviceInfo device, @NonNull Firmware firmware) {
        deviceFirmwares.put(device, firmware);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return set of devices known to these rules, in insertion order.
     */
    public Set<DeviceInfo> getDevices() {
        // Returns the map's live key view, not a copy.
        return deviceFirmwares.keySet();
    }
    /**
     * Returns null for a device with no firmware, such as one that was skipped.
     */
    public Firmware getFirmware(@NonNull DeviceInfo device) { return deviceFirmwares.get(device); }

    /**
     * @return number of entries in this table.
     */
    public int size() {
        return deviceFirmwares.size();
    }

    @Override
    public String toString() {
        // Builds text like "FirmwareUpdateRules: [[A -> T1], [B -> T2]]", where A and B are the
        // devices' Bluetooth addresses and T1 and T2 are the firmware titles. An empty plan gives
        // "FirmwareUpdateRules: []".
        StringBuilder sb = new StringBuilder();
        sb.append(FirmwareUpdateRules.class.getSimpleName());
        sb.append(": ");
        sb.append('[');
        // The separator is empty before the first entry and ", " after it.
        String prefix = "";
        for (Map.Entry<DeviceInfo,Firmware> entry : deviceFirmwares.entrySet()) {
            sb.append(prefix);
            sb.append('[');
            sb.append(entry.getKey().getBluetoothDevice().getAddress());
            sb.append(" -> ");
            sb.append(entry.getValue().getTitle());
            sb.append(']');
            prefix = ", ";
        }
        sb.append(']');
        return sb.toString();
    }

    public static final Creator<FirmwareUpdateRules> CREATOR = new Creator<FirmwareUpdateRules>() {
        @Override
        public FirmwareUpdateRules createFromParcel(Parcel in) {
            return new FirmwareUpdateRules(in);
        }

        @Override
        public FirmwareUpdateRules[] newArray(int size) {
            return new FirmwareUpdateRules[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reading constructor knows how many pairs follow.
        dest.writeInt(deviceFirmwares.size());
        for (Map.Entry<DeviceInfo,Firmware> entry : deviceFirmwares.entrySet()) {
            dest.writeParcelable(entry.getKey(), flags);
            dest.writeParcelable(entry.getValue(), flags);
        }
    }
}
