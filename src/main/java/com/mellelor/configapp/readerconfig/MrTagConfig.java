/*
 * Base for the tag settings shared by the BLE tag subtypes: a Wiegand format, an RSSI threshold
 * and a tag policy, one byte each. fromJson reads the first byte of the hex bleTagMode to choose
 * BasicTagConfig (1), BleReaderConfig (2), or no config for 0 and any other value. The three bytes
 * are written to a Parcel in a fixed order and read back in that order by the Parcel constructor.
 * writeTo sets key 17 to true and then writes them as keys 18, 21 and 22.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import encoding.ConfigWriter;
import util.hex.Bytes;

abstract class MrTagConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final byte wiegandFormat;
    private final byte rssiThreshold;
    private final byte tagPolicy;

    protected MrTagConfig(byte wiegandFormat, byte rssiThreshold, byte tagPolicy) {
        this.wiegandFormat = wiegandFormat;
        this.rssiThreshold = rssiThreshold;
        this.tagPolicy = tagPolicy;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: format, threshold, then
     * policy.
     */
    protected MrTagConfig(Parcel src) {
        this.wiegandFormat = src.readByte();
        this.rssiThreshold = src.readByte();
        this.tagPolicy = src.readByte();
    }

    static MrTagConfig fromJson(JSONObject json) throws JSONException {
        byte[] bleTagMode = Bytes.fromHex(json.getString("bleTagMode"));
        // Only the first byte selects the subtype; any further bytes are not looked at here.
        switch(bleTagMode[0]) {
            case 1:
                return BasicTagConfig.fromJson(json);
            case 2:
                return BleReaderConfig.fromJson(json);
            case 0:
            default:
                return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String describe(Resources resources) {
        String policy;
        switch (tagPolicy) {
            case 0:
                policy = resources.getString(R.string.mr_cfg_ble_policy_app_launched);
                break;
            case 1:
                policy = resources.getString(R.string.mr_cfg_ble_policy_device_unlocked);
                break;
            case 2:
            // Unknown policy values are shown as "always", but writeTo still writes the raw
            // byte.
            default:
                policy = resources.getString(R.string.mr_cfg_ble_policy_always);
        }
        String formatString = "<strong>"
                + resources.getString(R.string.mr_cfg_format_wiegand, Byte.toUnsignedInt(wiegandFormat))
                + "</strong>";
        return resources.getString(R.string.mr_cfg_id_format, formatString)
                + "<br/>"
                + resources.getString(R.string.mr_cfg_ble_tag_rssi)
                + ": <strong>" + rssiThreshold + "</strong>"
                + "<br/>"
                + resources.getString(R.string.mr_cfg_ble_tag_policy)
                + ": <strong>" + policy + "</strong>";
    }

    @Override
    public void writeTo(ConfigWriter writer) {
        // Key 17 is written as true here even when MrBleConfig has already written it, so the
        // value is true either way.
        writer.put(new ConfigKey((short) 17), new BooleanFlagValue(true));
        writer.put(new ConfigKey((short) 18), new ByteValue(wiegandFormat));
        writer.put(new ConfigKey((short) 21), new ByteValue(rssiThreshold));
        writer.put(new ConfigKey((short) 22), new ByteValue(tagPolicy));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(wiegandFormat);
        dest.writeByte(rssiThreshold);
        dest.writeByte(tagPolicy);
    }
}
