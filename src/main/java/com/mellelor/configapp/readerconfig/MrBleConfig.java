/*
 * Holds the BLE part of a reader configuration: a service key and an optional tag config. It is
 * built from JSON, shown as HTML, written as config keys and passed through a Parcel. fromJson
 * reads the key from hex and lets MrTagConfig.fromJson pick the tag subtype or return null.
 * writeTo always writes keys 16 and 17, and hands on to the tag config for its own keys only when
 * one exists. In the parcel form, one marker byte names the subtype so CREATOR can pick the
 * matching class loader, and no tag config is written as marker 0 and read back as null.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import encoding.ConfigWriter;
import util.hex.Bytes;

final class MrBleConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final byte[] serviceKey;
    private final MrTagConfig tagConfig;

    private MrBleConfig(byte[] serviceKey, MrTagConfig tagConfig) {
        this.serviceKey = Objects.requireNonNull(serviceKey);
        this.tagConfig = tagConfig;
    }

    static MrBleConfig fromJson(JSONObject json) throws JSONException {
        byte[] bleServiceKey = Bytes.fromHex(json.getString("bleServiceKey"));
        MrTagConfig bleTagMode = MrTagConfig.fromJson(json);
        return new MrBleConfig(bleServiceKey, bleTagMode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String describe(Resources resources) {
        StringBuilder builder = new StringBuilder();
        // With no tag config the description is an empty string, because the BLE heading is only
        // added together with the tag details.
        if (tagConfig != null) {
            builder.append("<h3>")
                    .append(resources.getString(R.string.mr_cfg_ble))
                    .append(":<br/>")
                    .append("</h3>")
                    .append(tagConfig.describe(resources));
        }
        return builder.toString();
    }

    @Override
    public void writeTo(ConfigWriter writer) {
        // Key 17 is true only when a tag config exists. In that case tagConfig.writeTo writes
        // key 17 as true once more.
        writer.put(new ConfigKey((short) 16), new BytesValue(serviceKey));
        // pure means there is no tag config; key 17 then carries false and no tag keys follow it.
        boolean pure = tagConfig == null;
        writer.put(new ConfigKey((short) 17),
                new BooleanFlagValue(!pure));
        if (!pure) {
            tagConfig.writeTo(writer);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(serviceKey);
        // Marker 2 or 1 names the subtype so createFromParcel can choose the class loader; these
        // values must match the cases in CREATOR's switch.
        if (tagConfig instanceof BleReaderConfig) {
            dest.writeByte((byte) 2);
        } else if (tagConfig instanceof BasicTagConfig) {
            dest.writeByte((byte) 1);
        } else {
            dest.writeByte((byte) 0);
            // Returning here means nothing follows marker 0, which is what the default branch in
            // CREATOR expects.
            return;
        }
        dest.writeParcelable(tagConfig, flags);
    }

    public static final Creator<MrBleConfig> CREATOR = new Creator<MrBleConfig>() {
        @Override
        public MrBleConfig createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote: key bytes, then the marker, then the tag
            // parcelable only for marker 1 or 2.
            byte[] serviceKey = source.createByteArray();
            MrTagConfig tagConfig;
            switch (source.readByte()) {
                case 1:
                    tagConfig =
                            source.readParcelable(BasicTagConfig.class.getClassLoader());
                    break;
                case 2:
                    tagConfig =
                            source.readParcelable(BleReaderConfig.class.getClassLoader());
                    break;
                // Marker 0 and any unknown marker both give a config without tag settings.
                default:
                    tagConfig = null;
            }
            return new MrBleConfig(serviceKey, tagConfig);
        }

        @Override
        public MrBleConfig[] newArray(int size) {
            return new MrBleConfig[size];
        }
    };
}
