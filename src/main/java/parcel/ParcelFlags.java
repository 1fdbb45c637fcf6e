/*
 * Writes and reads booleans as single Parcel bytes.
 */
package parcel;

import android.os.Parcel;

/**
 * Booleans in a Parcel as one byte, 1 or 0 (Parcel.writeBoolean exists only from API 29).
 */
public final class ParcelFlags {
    private ParcelFlags() {
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        dest.writeByte((byte) (value ? 1 : 0));
    }

    /**
     * Any nonzero byte reads as true.
     */
    public static boolean readBoolean(Parcel in) {
        // Must be read at the same parcel position where writeBoolean wrote, or every later field
        // shifts.
        return in.readByte() != 0;
    }
}
