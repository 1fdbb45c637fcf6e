/*
 * Holds the Plus-mode memory-block setting: a card type, block number, key number and key bytes,
 * all read from hex JSON strings. writeTo emits mode marker 2 under 0x01, lets the type add its
 * code under 0x05, and then writes block, key number and key under 0x02 to 0x04. The parcel stores
 * the type as its numeric code and rebuilds it with fromCode. An unknown code therefore fails with
 * IllegalArgumentException both during JSON parsing and during unparceling.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import java.util.Objects;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import util.hex.Bytes;

final class MifarePlusBlockConfig extends MifarePlusMode {
    private final MifarePlusType type;
    private final byte block;
    private final byte keyNumber;
    private final byte[] key;

    private MifarePlusBlockConfig(MifarePlusType type, byte block, byte keyNumber, byte[] key) {
        this.type = Objects.requireNonNull(type);
        this.block = block;
        this.keyNumber = keyNumber;
        this.key = Objects.requireNonNull(key);
    }

    static MifarePlusBlockConfig parseBlock(JSONObject json) throws JSONException {
        String type = json.getString("mfPlusType");
        String block = json.getString("mfPlusBlock");
        String keyNumber = json.getString("mfPlusKeyNumber");
        String key = json.getString("mfPlusKey");

        // Only the first byte is used. A type code other than 1 or 2 escapes as
        // IllegalArgumentException, not JSONException.
        byte typeValue = Bytes.fromHex(type)[0];
        byte blockValue = Bytes.fromHex(block)[0];
        byte keyNumberValue = Bytes.fromHex(keyNumber)[0];
        byte[] keyValue = Bytes.fromHex(key);

        return new MifarePlusBlockConfig(
            MifarePlusType.fromCode(typeValue),
            blockValue,
            keyNumberValue,
            keyValue
        );
    }

    @Override
    public String describe(Resources res) {
        StringBuilder builder = new StringBuilder();
        builder.append(res.getString(R.string.mr_cfg_use_as_id, "<strong>" + res.getString(R.string.mr_cfg_mode_memory) + "</strong>"));
        builder.append("<br/>");
        // The type supplies its own localized name through its describe method.
        builder.append(res.getString(R.string.mr_cfg_mf_plus_type, "<strong>" + type.describe(res) + "</strong>"));
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
        // Entries are put in the order 0x01, 0x05, 0x02, 0x03, 0x04.
        output.put(new ConfigKey((short) 0x01), new ByteValue((byte) 0x02));
        type.writeTo(output);
        output.put(new ConfigKey((short) 0x02), new ByteValue(block));
        output.put(new ConfigKey((short) 0x03), new ByteValue(keyNumber));
        output.put(new ConfigKey((short) 0x04), new BytesValue(key));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The code is 1 or 2, so it fits in one byte; readByte widens it back to int for fromCode.
        dest.writeByte((byte) type.code);
        dest.writeByte(block);
        dest.writeByte(keyNumber);
        dest.writeByteArray(key);
    }

    public static final Parcelable.Creator<MifarePlusBlockConfig> CREATOR =
        new Parcelable.Creator<MifarePlusBlockConfig>() {
            @Override
            public MifarePlusBlockConfig createFromParcel(Parcel in) {
                MifarePlusType type = MifarePlusType.fromCode(in.readByte());
                byte block = in.readByte();
                byte keyNumber = in.readByte();
                byte[] key = in.createByteArray();
                return new MifarePlusBlockConfig(type, block, keyNumber, key);
            }

            @Override
            public MifarePlusBlockConfig[] newArray(int size) {
                return new MifarePlusBlockConfig[size];
            }
        };

    /**
     * Card types: each constant renders its own localized name, and code is the number used in
     * JSON, in the parcel and in the encoding.
     */
    private enum MifarePlusType implements ConfigWriter.ConfigElement, Describable {
        PLUS_S(1) {
            @Override
            public String describe(Resources res) {
                return res.getString(R.string.mr_cfg_mf_plus_type_s);
            }
        },
        PLUS_X(2) {
            @Override
            public String describe(Resources res) {
                return res.getString(R.string.mr_cfg_mf_plus_type_x);
            }
        };

        protected final int code;

        MifarePlusType(int code) {
            this.code = code;
        }

        /**
         * Maps a stored code back to a constant: 2 gives PLUS_X.
         */
        static MifarePlusType fromCode(int code) {
            switch (code) {
                case (1):
                    return PLUS_S;
                case (2):
                    return PLUS_X;
                default:
                    throw new IllegalArgumentException("Unknown MfPlusType: " + code);
            }
        }

        @Override
        public void writeTo(ConfigWriter output) {
            output.put(new ConfigKey((short) 0x05), new ByteValue((byte) code));
        }
    }
}
