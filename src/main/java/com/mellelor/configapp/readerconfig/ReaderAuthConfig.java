package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication section of a reader config: "authEnabled" (key 0x60) and "authKeyNumber" (key 0x61),
 * both optional hex values of the flat config object.
 */
final class ReaderAuthConfig extends SwitchedSection {

    private ReaderAuthConfig(Boolean enabled, Byte value) {
        super(R.string.mr_cfg_auth, R.string.mr_cfg_auth_key_number, (short) 0x60, enabled, value);
    }

    static ReaderAuthConfig fromJson(JSONObject json) throws JSONException {
        return new ReaderAuthConfig(
            JsonValues.getBoolean(json, "authEnabled"),
            JsonValues.getOptionalByte(json, "authKeyNumber")
        );
    }

    public static final Parcelable.Creator<ReaderAuthConfig> CREATOR =
        new Parcelable.Creator<ReaderAuthConfig>() {
            @Override
            public ReaderAuthConfig createFromParcel(Parcel in) {
                Boolean enabled = ParcelOptionals.readBoolean(in);
                return new ReaderAuthConfig(enabled, ParcelOptionals.readOptionalByte(in));
            }

            @Override
            public ReaderAuthConfig[] newArray(int size) {
                return new ReaderAuthConfig[size];
            }
        };
}
