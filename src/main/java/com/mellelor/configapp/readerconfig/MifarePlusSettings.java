/*
 * Pairs the Plus Wiegand format byte with one mode object. The format byte is handled here, and
 * parsing, description, encoding and parceling then pass to that mode. The format byte is written
 * under key 0x00 ahead of the mode keys 0x01 to 0x05. In the parcel, a tag byte chosen from the
 * mode's runtime class comes before the nested parcelable, so the reading constructor can pick the
 * right class loader.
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

final class MifarePlusSettings implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final byte wiegand;
    private final MifarePlusMode mode;

    private MifarePlusSettings(byte wiegand, MifarePlusMode mode) {
        this.wiegand = wiegand;
        this.mode = mode;
    }

    static MifarePlusSettings fromJson(JSONObject json) throws JSONException {
        String wiegandStr = json.getString("mfPlusWiegand");
        // Only the first byte is used and the length is not checked, so "0102" gives 0x01.
        byte wiegand = Bytes.fromHex(wiegandStr)[0];
        MifarePlusMode mode = MifarePlusMode.fromJson(json);
        return new MifarePlusSettings(wiegand, mode);
    }

    @Override
    public String describe(Resources res) {
        StringBuilder builder = new StringBuilder();
        builder.append("<h3>");
        builder.append(res.getString(R.string.mr_cfg_mf_plus));
        builder.append(":<br/>");
        builder.append("</h3>");
        // Shown unsigned, so 0xff appears as 255.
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
        output.put(new ConfigKey((short) 0x00), new ByteValue(wiegand));
        // Mode entries always follow the 0x00 format entry.
        mode.writeTo(output);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(wiegand);
        // mode tag: 2 for a block config, 1 otherwise
        dest.writeByte(mode instanceof MifarePlusBlockConfig ? (byte) 2 : (byte) 1);
        dest.writeParcelable(mode, flags);
    }

    private MifarePlusSettings(Parcel in) {
        // Reading must mirror writeToParcel: format byte, tag, then the nested mode. Tag 2 selects
        // the block class loader, and any other tag selects the empty mode's.
        this.wiegand = in.readByte();
        Class<? extends MifarePlusMode> modeClass =
            in.readByte() == 2 ? MifarePlusBlockConfig.class : MifarePlusEmptyMode.class;
        this.mode = in.readParcelable(modeClass.getClassLoader());
    }

    public static final Parcelable.Creator<MifarePlusSettings> CREATOR =
        new Parcelable.Creator<MifarePlusSettings>() {
            @Override
            public MifarePlusSettings createFromParcel(Parcel in) {
                return new MifarePlusSettings(in);
            }

            @Override
            public MifarePlusSettings[] newArray(int size) {
                return new MifarePlusSettings[size];
            }
        };
}
