/*
 * Carries a map from DeviceInfo to UpdateRule across an Android Parcel. writeToParcel writes the
 * entry count and then each key and value in turn, and Creator.createFromParcel reads them back in
 * that same order into a LinkedHashMap. The rebuilt map therefore iterates in the order the
 * entries were written.
 */
package com.mellelor.configapp.outinterface;

import android.os.Parcel;
import android.os.Parcelable;

import com.dralevel.android.mrframework.DeviceInfo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceConfigMap implements Parcelable {
    public static final Creator CREATOR = new Creator(null);

    private final Map<DeviceInfo, com.mellelor.configapp.outinterface.UpdateRule> configs;

    public DeviceConfigMap(Map<DeviceInfo, UpdateRule> map) {
        this.configs = map;
    }

    public final Map<DeviceInfo, UpdateRule> getConfigs() {
        return this.configs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The count goes first so the reader knows how many key and value pairs follow; two
        // entries mean four parcelables after it.
        parcel.writeInt(this.configs.size());
        for (Map.Entry<DeviceInfo, UpdateRule> entry : this.configs.entrySet()) {
            // Key before value for every entry; createFromParcel reads in exactly this order, so
            // swapping these writes would break reading.
            parcel.writeParcelable(entry.getKey(), flags);
            parcel.writeParcelable(entry.getValue(), flags);
        }

    }

    public static final class Creator implements Parcelable.Creator<DeviceConfigMap> {
        private Creator() {
        }

        public Creator(DefaultConstructorMarker constructorMarker) {
            this();
        }

        @Override
        public DeviceConfigMap createFromParcel(Parcel parcel) {
            // LinkedHashMap keeps the written order, and if a key appears twice the later value
            // replaces the earlier one.
            Map<DeviceInfo, UpdateRule> map = new LinkedHashMap<>();

            // The count is read once, before the loop, and bounds how many pairs are consumed.
            for (int index = 0, count = parcel.readInt(); index < count; ++index) {
                DeviceInfo info = (DeviceInfo)parcel.readParcelable(DeviceInfo.class.getClassLoader());
                // Intrinsics.checkNotNull throws a NullPointerException if a null key was written,
                // so a rebuilt map never holds null keys or values.
                Intrinsics.checkNotNull(info);
                Object value = parcel.readParcelable(UpdateRule.class.getClassLoader());
                Intrinsics.checkNotNull(value);
                map.put(info, (UpdateRule)value);
            }

            return new DeviceConfigMap(map);
        }

        @Override
        public DeviceConfigMap[] newArray(int size) {
            return new DeviceConfigMap[size];
        }
    }
}
