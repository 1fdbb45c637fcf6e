/*
 * Holds the optional settings of the "By" group: a key number with its key, a Wiegand byte, and
 * either an application sector or a set of AAT values. The AAT values are a first and last sector,
 * a key and a 16-bit signature. Every field may be absent, and the key pair is kept only when both
 * parts are present. The AAT values are read, encoded and parceled only when no application sector
 * is set. writeTo emits entries from 0x20 to 0x28 for present values, skipping 0x24, and describe
 * returns fixed text.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

import parcel.ParcelFlags;

final class MifarePlusByConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final Byte keyNumber;
    private final byte[] key;
    private final Byte wiegand;
    private final Byte appSector;
    private final Short aatSignature;
    private final Byte aatFirstSector;
    private final Byte aatLastSector;
    private final byte[] aatKey;

    /**
     * The parameter order differs from the field order: aatSignature comes last, so calls must
     * follow this list.
     */
    private MifarePlusByConfig(
        Byte keyNumber,
        byte[] key,
        Byte wiegand,
        Byte appSector,
        Byte aatFirstSector,
        Byte aatLastSector,
        byte[] aatKey,
        Short aatSignature
    ) {
        this.keyNumber = keyNumber;
        this.key = key;
        this.wiegand = wiegand;
        this.appSector = appSector;
        this.aatFirstSector = aatFirstSector;
        this.aatLastSector = aatLastSector;
        this.aatKey = aatKey;
        this.aatSignature = aatSignature;
    }

    static MifarePlusByConfig fromJson(JSONObject json) throws JSONException {
        Byte keyNumber = null;
        byte[] key = null;
        // Both names must be present, or the key pair is dropped. The key may have any length,
        // while the key number must be exactly one byte.
        if (json.has("mfPlusByKeyNumber") && json.has("mfPlusByKey")) {
            key = JsonValues.getHexBytes(json, "mfPlusByKey");
            keyNumber = JsonValues.getByte(json, "mfPlusByKeyNumber");
        }
        Byte wiegand = JsonValues.getOptionalByte(json, "mfPlusByWiegand");
        Byte appSector = JsonValues.getOptionalByte(json, "mfPlusByAppSector");

        Byte aatFirstSector = null;
        Byte aatLastSector = null;
        byte[] aatKey = null;
        Short aatSignature = null;
        // A present application sector makes any AAT values in the JSON be ignored.
        if (appSector == null) {
            aatFirstSector = JsonValues.getOptionalByte(json, "mfPlusByAatFirstSector");
            aatLastSector = JsonValues.getOptionalByte(json, "mfPlusByAatLastSector");
            aatKey = JsonValues.getOptionalHexBytes(json, "mfPlusByAatKey");
            // The signature must be exactly four hex digits, for example "1a2b".
            aatSignature = JsonValues.getOptionalShort(json, "mfPlusByAatSignature");
        }

        return new MifarePlusByConfig(keyNumber, key, wiegand, appSector, aatFirstSector, aatLastSector, aatKey, aatSignature);
    }

    @Override
    public String describe(Resources res) {
        return "ParamBy";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
        // Key number and key are written together or not at all, matching how fromJson and
        // createFromParcel fill them.
        if (keyNumber != null && key != null) {
            output.put(new ConfigKey((short) 0x20), new ByteValue(keyNumber));
            output.put(new ConfigKey((short) 0x21), new BytesValue(key));
        }
        if (wiegand != null) {
            output.put(new ConfigKey((short) 0x22), new ByteValue(wiegand));
        }
        if (appSector != null) {
            output.put(new ConfigKey((short) 0x23), new ByteValue(appSector));
        }
        // This is the same appSector condition used in fromJson and in both parcel methods.
        if (appSector == null) {
            if (aatFirstSector != null) {
                output.put(new ConfigKey((short) 0x25), new ByteValue(aatFirstSector));
            }
            if (aatLastSector != null) {
                output.put(new ConfigKey((short) 0x26), new ByteValue(aatLastSector));
            }
            if (aatKey != null) {
                output.put(new ConfigKey((short) 0x27), new BytesValue(aatKey));
            }
            if (aatSignature != null) {
                output.put(new ConfigKey((short) 0x28), new ShortValue(aatSignature));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: a presence flag with key number and key, then Wiegand and application
        // sector as optionals, and then the four AAT optionals only when the sector is absent. The
        // reader decides whether to read the AAT items from the sector it has just read, so the
        // write and read conditions must stay identical or every later read shifts.
        ParcelFlags.writeBoolean(dest, key != null && keyNumber != null);
        if (key != null && keyNumber != null) {
            dest.writeByte(keyNumber);
            dest.writeByteArray(key);
        }
        ParcelOptionals.writeOptionalByte(dest, wiegand);
        ParcelOptionals.writeOptionalByte(dest, appSector);
        if (appSector == null) {
            ParcelOptionals.writeOptionalByte(dest, aatFirstSector);
            ParcelOptionals.writeOptionalByte(dest, aatLastSector);
            ParcelOptionals.writeOptionalBytes(dest, aatKey);
            ParcelOptionals.writeOptionalShort(dest, aatSignature);
        }
    }

    public static final Parcelable.Creator<MifarePlusByConfig> CREATOR =
        new Parcelable.Creator<MifarePlusByConfig>() {
            @Override
            public MifarePlusByConfig createFromParcel(Parcel in) {
                Byte keyNumber = null;
                byte[] key = null;
                if (ParcelFlags.readBoolean(in)) {
                    keyNumber = in.readByte();
                    // createByteArray reads back the array that writeByteArray stored, including
                    // its length.
                    key = in.createByteArray();
                }
                Byte wiegand = ParcelOptionals.readOptionalByte(in);
                Byte appSector = ParcelOptionals.readOptionalByte(in);

                Byte aatFirstSector = null;
                Byte aatLastSector = null;
                byte[] aatKey = null;
                Short aatSignature = null;
                // The same condition as in writeToParcel, so the AAT items are read only when they
                // were written.
                if (appSector == null) {
                    aatFirstSector = ParcelOptionals.readOptionalByte(in);
                    aatLastSector = ParcelOptionals.readOptionalByte(in);
                    aatKey = ParcelOptionals.readOptionalBytes(in);
                    aatSignature = ParcelOptionals.readOptionalShort(in);
                }

                return new MifarePlusByConfig(
                    keyNumber,
                    key,
                    wiegand,
                    appSector,
                    aatFirstSector,
                    aatLastSector,
                    aatKey,
                    aatSignature
                );
            }

            @Override
            public MifarePlusByConfig[] newArray(int size) {
                return new MifarePlusByConfig[size];
            }
        };
}
