package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

import org.json.JSONObject;

/**
 * Timing section of a reader config. The code reveals none of its JSON names or keys, so it reads
 * nothing, writes no key and describes as an empty string.
 */
final class ReaderTimingConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {

    static ReaderTimingConfig fromJson(JSONObject json) {
        return new ReaderTimingConfig();
    }

    @Override
    public String describe(Resources res) {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ReaderTimingConfig> CREATOR =
        new Parcelable.Creator<ReaderTimingConfig>() {
            @Override
            public ReaderTimingConfig createFromParcel(Parcel in) {
                return new ReaderTimingConfig();
            }

            @Override
            public ReaderTimingConfig[] newArray(int size) {
                return new ReaderTimingConfig[size];
            }
        };
}
