/*
 * A relay section with no content. Parsing from JSON and rebuilding from a Parcel both just create
 * a new instance, without reading any input.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Relay section of a reader config (see EmptySection).
 */
final class ReaderRelayConfig extends EmptySection {

    /**
     * The argument is not read at all, so every JSON object, or null, produces an equivalent empty
     * relay section.
     */
    static ReaderRelayConfig fromJson(JSONObject json) {
        return new ReaderRelayConfig();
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
