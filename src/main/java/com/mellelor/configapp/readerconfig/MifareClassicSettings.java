/*
 * Pairs the Classic Wiegand format byte with one mode object. The format byte is handled here, and
 * parsing, description, encoding and parceling then pass to that mode. The format byte is written
 * under key 0x30 ahead of the mode's own keys. In the parcel, a tag byte chosen from the mode's
 * runtime class comes before the nested parcelable, so the reading constructor can pick the right
 * class loader.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

final class MifareClassicSettings implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final byte wiegand;
    private final MifareClassicMode mode;

    private MifareClassicSettings(byte wiegand, MifareClassicMode mode) {
        this.wiegand = wiegand;
        this.mode = mode;
    }

    static MifareClassicSettings fromJson(JSONObject json) throws JSONException {
        String wiegandStr = json.getString("mfClassicWiegand");
        // Only the first byte is used; MifareClassicBlockConfig.parseBlock reads this same field
        // as a bit count for its fit check.
        byte wiegand = Bytes.fromHex(wiegandStr)[0];
        MifareClassicMode mode = MifareClassicMode.fromJson(json);
        return new MifareClassicSettings(wiegand, mode);
    }

    @Override
    public String describe(Resources res) {
        StringBuilder builder = new StringBuilder();
        builder.append("<h3>");
        builder.append(res.getString(R.string.mr_cfg_mf_classic));
        builder.append(":<br/>");
        builder.append("</h3>");
        // Shown unsigned, so a format byte of 0x80 appears as 128.
        String wiegandStr = res.getString(R.string.mr_cfg_format_wiegand, Byte.toUnsignedInt(wiegand));
        builder.append(res.getString(R.string.mr_cfg_id_format, "<strong>" + wiegandStr + "</strong>"));
        builder.append("<br/>");
        builder.append(mode.describe(res));
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
        output.put(new ConfigKey((short) 0x30), new ByteValue(wiegand));
        // Mode entries always follow the 0x30 format entry.
        mode.writeTo(output);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(wiegand);
        // mode tag: 2 for a block config, 1 otherwise
        dest.writeByte(mode instanceof MifareClassicBlockConfig ? (byte) 2 : (byte) 1);
        dest.writeParcelable(mode, flags);
    }

    private MifareClassicSettings(Parcel in) {
        this.wiegand = in.readByte();
        // Reading must mirror writeToParcel: format byte, tag, then the nested mode. Tag 2 selects
        // the block class loader, and any other tag selects the empty mode's.
        Class<? extends MifareClassicMode> modeClass =
            in.readByte() == 2 ? MifareClassicBlockConfig.class : MifareClassicEmptyMode.class;
        this.mode = in.readParcelable(modeClass.getClassLoader());
    }

    public static final Parcelable.Creator<MifareClassicSettings> CREATOR =
        new Parcelable.Creator<MifareClassicSettings>() {
            @Override
            public MifareClassicSettings createFromParcel(Parcel in) {
                return new MifareClassicSettings(in);
            }

            @Override
            public MifareClassicSettings[] newArray(int size) {
                return new MifareClassicSettings[size];
            }
        };
}
