/*
 * Tag config built from three hex strings in JSON or restored from a Parcel. The fields themselves
 * live in MrTagConfig, which also reads and writes them.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

/**
 * Basic BLE tag mode (bleTagMode 01): only the MrTagConfig fields.
 */
final class BasicTagConfig extends MrTagConfig {

    /**
     * Android rebuilds instances through this CREATOR, which calls the private Parcel constructor
     * and leaves the reading to MrTagConfig.
     */
    public static final Parcelable.Creator<BasicTagConfig> CREATOR =
            new Parcelable.Creator<BasicTagConfig>() {

                @Override
                public BasicTagConfig createFromParcel(Parcel source) {
                    return new BasicTagConfig(source);
                }

                @Override
                public BasicTagConfig[] newArray(int size) {
                    return new BasicTagConfig[size];
                }
            };

    /**
     * The constructors are private, so instances come only from fromJson or from a Parcel.
     */
    private BasicTagConfig(byte tagFormat, byte tagRssi, byte tagPolicy) {
        super(tagFormat, tagRssi, tagPolicy);
    }

    private BasicTagConfig(Parcel in) {
        super(in);
    }

    /**
     * The three names are required, as in BleReaderConfig.fromJson; only the first decoded byte
     * of each is used.
     */
    static BasicTagConfig fromJson(JSONObject json) throws JSONException {
        // The value under bleWiegand fills the tagFormat parameter, by its position in the
        // constructor call.
        byte wiegandByte = Bytes.fromHex(json.getString("bleWiegand"))[0];
        byte rssiByte = Bytes.fromHex(json.getString("bleTagRssi"))[0];
        byte policyByte = Bytes.fromHex(json.getString("bleTagPolicy"))[0];
        return new BasicTagConfig(wiegandByte, rssiByte, policyByte);
    }
}
