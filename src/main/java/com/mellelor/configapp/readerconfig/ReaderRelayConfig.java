package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

import org.json.JSONObject;

/**
 * Relay section of a reader config. The code reveals none of its JSON names or keys, so it reads
 * nothing, writes no key and describes as an empty string.
 */
final class ReaderRelayConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {

    static ReaderRelayConfig fromJson(JSONObject json) {
        return new ReaderRelayConfig();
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

    public static final Parcelable.Creator<ReaderRelayConfig> CREATOR =
        new Parcelable.Creator<ReaderRelayConfig>() {
            @Override
            public ReaderRelayConfig createFromParcel(Parcel in) {
                return new ReaderRelayConfig();
            }

            @Override
            public ReaderRelayConfig[] newArray(int size) {
                return new ReaderRelayConfig[size];
            }
        };
}
