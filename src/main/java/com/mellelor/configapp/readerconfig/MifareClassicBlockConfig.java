/*
 * Holds the Classic-mode memory-block setting: block number, key number, key bytes, and the byte
 * offset of the ID within the block. parseBlock reads these from hex JSON strings. It also checks
 * that the Wiegand ID length, taken from the shared mfClassicWiegand field, fits into the block
 * after the offset; that length is not stored here. writeTo emits the mode marker and the four
 * values, and the parcel form writes the same four fields in the order createFromParcel reads
 * them.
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

final class MifareClassicBlockConfig extends MifareClassicMode {
    private final byte block;
    private final byte keyNumber;
    private final byte[] key;
    private final byte offset;

    private MifareClassicBlockConfig(byte block, byte keyNumber, byte[] key, byte offset) {
        this.block = block;
        this.keyNumber = keyNumber;
        this.key = Objects.requireNonNull(key);
        this.offset = offset;
    }

    static MifareClassicBlockConfig parseBlock(JSONObject json) throws JSONException {
        String block = json.getString("mfClassicBlock");
        String keyNumber = json.getString("mfClassicKeyNumber");
        String key = json.getString("mfClassicKey");
        String offset;
        if (json.has("mfClassicOffset")) {
            offset = json.getString("mfClassicOffset");
        } else {
            offset = null;
        }
        String wiegand = json.getString("mfClassicWiegand");

        // Only the first decoded byte of each single-value string is used; extra bytes are
        // ignored.
        byte blockValue = Bytes.fromHex(block)[0];
        byte keyNumberValue = Bytes.fromHex(keyNumber)[0];
        byte[] keyValue = Bytes.fromHex(key);
        byte offsetValue;
        if (offset == null) {
            // A missing offset means the ID starts at the beginning of the block.
            offsetValue = 0;
        } else {
            offsetValue = Bytes.fromHex(offset)[0];
        }
        // The Wiegand value is a bit count, and the division rounds down: "1a" (26 bits) gives 3
        // bytes. With offset "0e" (14) only 2 bytes remain, so parsing throws.
        int wiegandBytes = Bytes.fromHex(wiegand)[0] / 8;
        // the Wiegand id has to fit into the 16-byte block after the offset
        int maxWiegandBytes = 16 - offsetValue;
        if (maxWiegandBytes < wiegandBytes) {
            throw new JSONException(
                "Illegal offset: " + offsetValue + " while wiegand byte count: " + wiegandBytes
            );
        }

        return new MifareClassicBlockConfig(blockValue, keyNumberValue, keyValue, offsetValue);
    }

    @Override
    public String describe(Resources res) {
        StringBuilder builder = new StringBuilder();
        builder.append(res.getString(R.string.mr_cfg_use_as_id, "<strong>" + res.getString(R.string.mr_cfg_mode_memory) + "</strong>"));
        builder.append("<br/>");
        builder.append(res.getString(R.string.mr_cfg_mf_classic_offset, "<strong>" + Byte.toUnsignedInt(offset) + "</strong>"));
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
        // Key 0x31 holds mode value 2, the same value MifareClassicMode.fromJson uses to choose
        // this class; 0x32 to 0x35 follow.
        output.put(new ConfigKey((short) 0x31), new ByteValue((byte) 0x02));
        output.put(new ConfigKey((short) 0x32), new ByteValue(block));
        output.put(new ConfigKey((short) 0x33), new ByteValue(keyNumber));
        output.put(new ConfigKey((short) 0x34), new BytesValue(key));
        output.put(new ConfigKey((short) 0x35), new ByteValue(offset));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel: block, key number, key,
        // offset.
        dest.writeByte(block);
        dest.writeByte(keyNumber);
        dest.writeByteArray(key);
        dest.writeByte(offset);
    }

    public static final Parcelable.Creator<MifareClassicBlockConfig> CREATOR =
        new Parcelable.Creator<MifareClassicBlockConfig>() {
            @Override
            public MifareClassicBlockConfig createFromParcel(Parcel in) {
                byte block = in.readByte();
                byte keyNumber = in.readByte();
                byte[] key = in.createByteArray();
                byte offset = in.readByte();
                return new MifareClassicBlockConfig(block, keyNumber, key, offset);
            }

            @Override
            public MifareClassicBlockConfig[] newArray(int size) {
                return new MifareClassicBlockConfig[size];
            }
        };
}
