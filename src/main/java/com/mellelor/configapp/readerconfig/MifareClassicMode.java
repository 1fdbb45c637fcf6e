/*
 * Base type for the Classic-mode settings. fromJson returns MifareClassicBlockConfig when the
 * first byte of mfClassicMode is 2, and MifareClassicEmptyMode for any other value.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcelable;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

abstract class MifareClassicMode implements Parcelable, Describable, ConfigWriter.ConfigElement {
    static MifareClassicMode fromJson(JSONObject json) throws JSONException {
        String hexValue = json.getString("mfClassicMode");
        byte modeValue = Bytes.fromHex(hexValue)[0];
        if (modeValue == 2) {
            return MifareClassicBlockConfig.parseBlock(json);
        }
        return new MifareClassicEmptyMode();
    }
}
