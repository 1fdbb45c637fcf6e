package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

import org.json.JSONObject;

/**
 * Authentication section of a reader config. The code reveals none of its JSON names or keys, so it reads
 * nothing, writes no key and describes as an empty string.
 */
final class ReaderAuthConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {

    static ReaderAuthConfig fromJson(JSONObject json) {
        return new ReaderAuthConfig();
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

    public static final Parcelable.Creator<ReaderAuthConfig> CREATOR =
        new Parcelable.Creator<ReaderAuthConfig>() {
            @Override
            public ReaderAuthConfig createFromParcel(Parcel in) {
                return new ReaderAuthConfig();
            }

            @Override
            public ReaderAuthConfig[] newArray(int size) {
                return new ReaderAuthConfig[size];
            }
        };
}
