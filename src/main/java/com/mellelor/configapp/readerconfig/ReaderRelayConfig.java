package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relay section of a reader config: "relayEnabled" (key 0x40) and "relayTime" (key 0x41),
 * both optional hex values of the flat config object.
 */
final class ReaderRelayConfig extends SwitchedSection {

    private ReaderRelayConfig(Boolean enabled, Byte value) {
        super(R.string.mr_cfg_relay, R.string.mr_cfg_relay_time, (short) 0x40, enabled, value);
    }

    static ReaderRelayConfig fromJson(JSONObject json) throws JSONException {
        return new ReaderRelayConfig(
            JsonValues.getBoolean(json, "relayEnabled"),
            JsonValues.getOptionalByte(json, "relayTime")
        );
    }

    public static final Parcelable.Creator<ReaderRelayConfig> CREATOR =
        new Parcelable.Creator<ReaderRelayConfig>() {
            @Override
            public ReaderRelayConfig createFromParcel(Parcel in) {
                Boolean enabled = ParcelOptionals.readBoolean(in);
                return new ReaderRelayConfig(enabled, ParcelOptionals.readOptionalByte(in));
            }

            @Override
            public ReaderRelayConfig[] newArray(int size) {
                return new ReaderRelayConfig[size];
            }
        };
}
