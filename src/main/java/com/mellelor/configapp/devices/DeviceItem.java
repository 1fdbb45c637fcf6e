/*
 * Pairs a DeviceInfo with a float signal reading so the pair can be passed through an Android
 * Parcel. Equality and hashing cover both fields, so two items for the same device with different
 * signals are unequal. writeToParcel and CREATOR must keep the same field order: the DeviceInfo
 * first, then the float.
 */
package com.mellelor.configapp.devices;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralevel.android.mrframework.DeviceInfo;

import java.util.Objects;

final class DeviceItem implements Parcelable {
    private final DeviceInfo deviceInfo;
    private final float signal;

    DeviceItem(DeviceInfo deviceInfo, float signal) {
        // deviceInfo must not be null, and requireNonNull throws NullPointerException here
        // otherwise. This lets equals and hashCode dereference it without a check, and a parcel
        // that yields a null DeviceInfo fails at this point.
        this.deviceInfo = Objects.requireNonNull(deviceInfo);
        this.signal = signal;
    }

    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof DeviceItem) {
            DeviceItem sibling = (DeviceItem)o;
            // Both the device and the exact signal value must match, so a signal change alone
            // makes two items unequal.
            return sibling.deviceInfo.equals(deviceInfo) &&
                    sibling.signal == signal;
        } else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceInfo, signal);
    }

    float getSignal() {
        return signal;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(deviceInfo, flags);
        parcel.writeFloat(signal);
    }

    public static final Parcelable.Creator<DeviceItem> CREATOR = new Parcelable.Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel wrote, the parcelable before the float; changing
            // the order on one side only would misread the parcel.
            DeviceInfo deviceInfo = parcel.readParcelable(DeviceInfo.class.getClassLoader());
            float signal = parcel.readFloat();
            return new DeviceItem(deviceInfo, signal);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };
}
