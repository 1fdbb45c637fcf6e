package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timing section of a reader config: "timingEnabled" (key 0x50) and "timingInterval" (key 0x51),
 * both optional hex values of the flat config object.
 */
final class ReaderTimingConfig extends SwitchedSection {

    private ReaderTimingConfig(Boolean enabled, Byte value) {
        super(R.string.mr_cfg_timing, R.string.mr_cfg_timing_interval, (short) 0x50, enabled, value);
    }

    static ReaderTimingConfig fromJson(JSONObject json) throws JSONException {
        return new ReaderTimingConfig(
            JsonValues.getBoolean(json, "timingEnabled"),
            JsonValues.getOptionalByte(json, "timingInterval")
        );
    }

    public static final Parcelable.Creator<ReaderTimingConfig> CREATOR =
        new Parcelable.Creator<ReaderTimingConfig>() {
            @Override
            public ReaderTimingConfig createFromParcel(Parcel in) {
                Boolean enabled = ParcelOptionals.readBoolean(in);
                return new ReaderTimingConfig(enabled, ParcelOptionals.readOptionalByte(in));
            }

            @Override
            public ReaderTimingConfig[] newArray(int size) {
                return new ReaderTimingConfig[size];
            }
        };
}
