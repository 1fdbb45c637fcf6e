/*
 * Writers and readers are used in pairs inside Parcelable code, with ParcelFlags supplying the
 * presence flag. A null value costs only the flag; a present one costs the flag plus its payload.
 */
package com.mellelor.configapp.readerconfig;

import android.os.Parcel;

import parcel.ParcelFlags;

/**
 * Nullable values in a Parcel: a presence flag, then the value only when it is present. Each
 * read must match the write of the same type.
 */
final class ParcelOptionals {
    private ParcelOptionals() {
    }

    static void writeBoolean(Parcel dest, Boolean value) {
        ParcelFlags.writeBoolean(dest, value != null);
        if (value != null) {
            ParcelFlags.writeBoolean(dest, value);
        }
    }

    static Boolean readBoolean(Parcel in) {
        // The presence flag is read first, and the second boolean is read only when it is true;
        // otherwise null is returned and no more of the Parcel is consumed.
        return ParcelFlags.readBoolean(in) ? ParcelFlags.readBoolean(in) : null;
    }

    static void writeOptionalByte(Parcel dest, Byte value) {
        ParcelFlags.writeBoolean(dest, value != null);
        if (value != null) {
            dest.writeByte(value);
        }
    }

    static Byte readOptionalByte(Parcel in) {
        return ParcelFlags.readBoolean(in) ? in.readByte() : null;
    }

    static void writeOptionalBytes(Parcel dest, byte[] value) {
        ParcelFlags.writeBoolean(dest, value != null);
        if (value != null) {
            dest.writeByteArray(value);
        }
    }

    static byte[] readOptionalBytes(Parcel in) {
        // createByteArray reads back the length-prefixed array written by writeByteArray, so an
        // empty array comes back empty rather than null.
        return ParcelFlags.readBoolean(in) ? in.createByteArray() : null;
    }

    static void writeOptionalShort(Parcel dest, Short value) {
        ParcelFlags.writeBoolean(dest, value != null);
        if (value != null) {
            // A short is widened to a full int in the Parcel, and readOptionalShort casts it back,
            // so for example -2 is written as 0xFFFFFFFE and read back as -2.
            dest.writeInt(value);
        }
    }

    static Short readOptionalShort(Parcel in) {
        return ParcelFlags.readBoolean(in) ? (short) in.readInt() : null;
    }
}
