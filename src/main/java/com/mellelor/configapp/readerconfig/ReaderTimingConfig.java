/*
 * A timing section with no fields. fromJson discards its argument, and CREATOR creates a new
 * instance without reading from the Parcel.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Timing section of a reader config (see EmptySection).
 */
final class ReaderTimingConfig extends EmptySection {

    /**
     * Nothing in the JSON object is read, so the result is the same for any input, including null.
     */
    static ReaderTimingConfig fromJson(JSONObject json) {
        return new ReaderTimingConfig();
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
