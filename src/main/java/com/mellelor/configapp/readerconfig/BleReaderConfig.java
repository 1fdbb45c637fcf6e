/*
 * Holds one BLE reader configuration: three single-byte settings handled by MrTagConfig, plus a
 * tag UUID and a tag key as byte arrays. Instances are built from hex strings in a JSON object,
 * carried across Parcels, and written as keyed entries into a ConfigWriter. The Parcel constructor
 * must read in exactly the order writeToParcel writes: superclass state first, then the UUID, then
 * the key.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;
import encoding.ConfigWriter;

final class BleReaderConfig extends MrTagConfig {

    /**
     * Android calls this to rebuild instances through the private Parcel constructor, so no public
     * constructor is needed.
     */
    public static final Parcelable.Creator<BleReaderConfig> CREATOR =
            new Parcelable.Creator<BleReaderConfig>() {

                @Override
                public BleReaderConfig createFromParcel(Parcel source) {
                    return new BleReaderConfig(source);
                }

                @Override
                public BleReaderConfig[] newArray(int size) {
                    return new BleReaderConfig[size];
                }
            };

    /*
     * Instance fields.
     */

    private final byte[] tagUuid;
    private final byte[] tagKey;

    /*
     * Ctor.
     */

    private BleReaderConfig(byte tagFormat,
                           byte tagRssi,
                           byte tagPolicy,
                           byte[] tagUuid,
                           byte[] tagKey) {
        super(tagFormat, tagRssi, tagPolicy);
        this.tagUuid = Objects.requireNonNull(tagUuid);
        this.tagKey = Objects.requireNonNull(tagKey);
    }

    private BleReaderConfig(Parcel in) {
        super(in);
        // The order here must mirror writeToParcel; reading key before UUID would silently swap
        // the two arrays.
        tagUuid = in.createByteArray();
        tagKey = in.createByteArray();
    }

    /**
     * All five keys are required, because getString throws JSONException for a missing one. The
     * three setting fields keep only their first decoded byte, so "1F2A" gives 0x1F and the rest
     * is ignored. UUID and key keep every decoded byte.
     */
    static BleReaderConfig fromJson(JSONObject json) throws JSONException {
        String strWiegand = json.getString("bleWiegand");
        String strRssi = json.getString("bleTagRssi");
        String strPolicy = json.getString("bleTagPolicy");
        String strUuid = json.getString("bleTagUuid");
        String strKey = json.getString("bleTagKey");

        byte wiegandByte = Bytes.fromHex(strWiegand)[0];
        byte rssiByte = Bytes.fromHex(strRssi)[0];
        byte policyByte = Bytes.fromHex(strPolicy)[0];
        byte[] uuidBytes = Bytes.fromHex(strUuid);
        byte[] keyBytes = Bytes.fromHex(strKey);

        return new BleReaderConfig(wiegandByte, rssiByte, policyByte, uuidBytes, keyBytes);
    }

    @Override
    public void writeTo(ConfigWriter cw) {
        super.writeTo(cw);
        // Superclass entries are written first, then the UUID under key 19 and the key under key
        // 20, as raw byte values.
        cw.put(new ConfigKey((short) 19),
                new BytesValue(tagUuid));
        cw.put(new ConfigKey((short) 20),
                new BytesValue(tagKey));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(tagUuid);
        dest.writeByteArray(tagKey);
    }
}
