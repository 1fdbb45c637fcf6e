/*
 * Holds the optional HID setting: an enabled flag, plus a fixed facility byte that is kept only
 * while the flag is enabled. The same nesting applies to JSON, to the binary encoding and to the
 * parcel. When the flag is absent nothing else is stored, when it is disabled only the flag is
 * stored, and the facility appears only when it is enabled and present. describe renders the
 * setting as HTML.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import parcel.ParcelFlags;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

final class HidConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final Boolean enabled;
    private final Byte fixedFacility;

    private HidConfig(Boolean enabled, Byte fixedFacility) {
        this.enabled = enabled;
        // The facility is dropped unless enabled is exactly TRUE, so a null or false flag never
        // carries a facility.
        this.fixedFacility = Boolean.TRUE.equals(enabled) ? fixedFacility : null;
    }

    static HidConfig fromJson(JSONObject json) throws JSONException {
        Boolean enabled = null;
        Byte fixedFacility = null;
        if (json.has("hidEnabled")) {
            // Only the first decoded byte counts: "00" gives false, "01" or "ff" gives true.
            // hidFixedFacility is ignored when hidEnabled is absent.
            enabled = Bytes.fromHex(json.getString("hidEnabled"))[0] != 0;
            if (json.has("hidFixedFacility")) {
                fixedFacility = Bytes.fromHex(json.getString("hidFixedFacility"))[0];
            }
        }
        return new HidConfig(enabled, fixedFacility);
    }

    @Override
    public String describe(Resources res) {
        String enabledText = "<strong>"
            + res.getString(
                Boolean.TRUE.equals(enabled)
                    ? R.string.mr_cfg_true
                    : R.string.mr_cfg_false
            )
            + "</strong>";
        StringBuilder builder = new StringBuilder();
        builder.append("<h3>");
        builder.append(res.getString(R.string.mr_cfg_hid));
        builder.append(":<br/>");
        builder.append("</h3>");
        builder.append(res.getString(R.string.mr_cfg_enabled, enabledText));
        builder.append("<br/>");
        if (fixedFacility != null) {
            // toUnsignedInt shows a facility byte of 0xff as 255 instead of -1.
            builder.append(res.getString(R.string.mr_cfg_fixed_facility, "<strong>" + Byte.toUnsignedInt(fixedFacility) + "</strong>"));
            builder.append("<br/>");
        }
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
        // An absent flag writes no entries at all.
        if (enabled == null) {
            return;
        }
        // Key 0xa0 holds the flag and 0xa1 the facility; the facility is written only after the
        // flag.
        output.put(new ConfigKey((short) 0xa0), new BooleanFlagValue(enabled));
        if (enabled && fixedFacility != null) {
            output.put(new ConfigKey((short) 0xa1), new ByteValue(fixedFacility));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: a presence flag, the enabled value, a facility-present flag, then the
        // facility byte. Each item is written only when the one before allows it. createFromParcel
        // reads with the same conditions in the same order, so both sides must change together.
        ParcelFlags.writeBoolean(dest, enabled != null);
        if (enabled == null) {
            return;
        }
        ParcelFlags.writeBoolean(dest, enabled);
        if (!enabled) {
            return;
        }
        ParcelFlags.writeBoolean(dest, fixedFacility != null);
        if (fixedFacility == null) {
            return;
        }
        dest.writeByte(fixedFacility);
    }

    public static final Parcelable.Creator<HidConfig> CREATOR =
        new Parcelable.Creator<HidConfig>() {
            @Override
            public HidConfig createFromParcel(Parcel in) {
                Boolean enabled = null;
                Byte fixedFacility = null;
                if (ParcelFlags.readBoolean(in)) {
                    enabled = ParcelFlags.readBoolean(in);
                    if (enabled && ParcelFlags.readBoolean(in)) {
                        fixedFacility = in.readByte();
                    }
                }
                return new HidConfig(enabled, fixedFacility);
            }

            @Override
            public HidConfig[] newArray(int size) {
                return new HidConfig[size];
            }
        };
}
