/*
 * An authentication section that carries no data. fromJson ignores its input and returns a new
 * instance, and CREATOR rebuilds one without reading anything from the Parcel.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Authentication section of a reader config (see EmptySection).
 */
final class ReaderAuthConfig extends EmptySection {

    /**
     * The JSON object is never inspected, so any content, including a null reference, yields the
     * same empty section.
     */
    static ReaderAuthConfig fromJson(JSONObject json) {
        return new ReaderAuthConfig();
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
