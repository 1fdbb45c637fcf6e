/*
 * Base type for the Plus-mode settings. fromJson returns MifarePlusBlockConfig, which parses the
 * block fields, when the first byte of mfPlusMode is 2, and MifarePlusEmptyMode for any other
 * value.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcelable;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

abstract class MifarePlusMode implements Parcelable, Describable, ConfigWriter.ConfigElement {
    static MifarePlusMode fromJson(JSONObject json) throws JSONException {
        String hexValue = json.getString("mfPlusMode");
        byte modeValue = Bytes.fromHex(hexValue)[0];
        switch (modeValue) {
            case 2:
                return MifarePlusBlockConfig.parseBlock(json);
            default:
                return new MifarePlusEmptyMode();
        }
    }
}
