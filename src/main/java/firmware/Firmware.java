/*
 * Holds one firmware manifest entry in final fields and carries it between Android components as a
 * Parcelable. A reader is matched by a linear search of the hardware and firmware revision arrays.
 * getMajor, getFileName and getProtectedKey expose the stored revision, url and key. The
 * constructor requires the arrays, url and hash, while description and key may be null.
 * writeToParcel must write fields in exactly the order that CREATOR reads them.
 */
package firmware;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

import util.hex.Bytes;

/**
 * One entry of the firmware manifest: the readers it fits (hardware and firmware revisions), its
 * revision, which is the major it is stored under on the reader, its description, the file name
 * under the download address and in files/firmwares, the file's MD5 and, for a protected firmware,
 * the MD5 of its key.
 */
public final class Firmware implements Parcelable {
    private final int[] hwRevisions;
    private final int[] fwRevisions;
    private final int revision;
    private final String description;
    private final String url;
    private final byte[] hash;
    private final byte[] key;

    public static final Creator<Firmware> CREATOR = new Creator<Firmware>() {
        @Override
        public Firmware createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel writes: hardware revisions, firmware revisions,
            // revision, description, url, hash, key. Reordering either side mixes up the fields.
            return new Firmware(parcel.createIntArray(), parcel.createIntArray(), parcel.readInt(),
                    parcel.readString(), parcel.readString(), parcel.createByteArray(), parcel.createByteArray());
        }

        @Override
        public Firmware[] newArray(int size) {
            return new Firmware[size];
        }
    };

    public Firmware(int[] hwRevisions, int[] fwRevisions, int revision, String description, String url,
                    byte[] hash, byte[] key) {
        this.hwRevisions = Objects.requireNonNull(hwRevisions);
        this.fwRevisions = Objects.requireNonNull(fwRevisions);
        this.revision = revision;
        this.description = description;
        // url must be non-null because equals calls url.equals directly.
        this.url = Objects.requireNonNull(url);
        this.hash = Objects.requireNonNull(hash);
        this.key = key;
    }

    public boolean supportsHardwareRevision(int hwRevision) {
        // A linear search, so an empty hwRevisions array matches no hardware revision at all.
        for (int value : hwRevisions) {
            if (value == hwRevision) {
                return true;
            }
        }
        return false;
    }

    public boolean supportsFirmwareRevision(int fwRevision) {
        for (int value : fwRevisions) {
            if (value == fwRevision) {
                return true;
            }
        }
        return false;
    }

    public int getMajor() {
        return revision;
    }

    public String getTitle() {
        return description;
    }

    public String getFileName() {
        return url;
    }

    public byte[] getHash() {
        return hash;
    }

    /**
     * Null when the firmware is not protected.
     */
    public byte[] getProtectedKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Firmware)) {
            return false;
        }
        Firmware that = (Firmware) o;
        // Arrays are compared by content, so two entries built from equal arrays are equal. A key
        // that is null on both sides also compares equal.
        return revision == that.revision
                && Arrays.equals(hwRevisions, that.hwRevisions)
                && Arrays.equals(fwRevisions, that.fwRevisions)
                && Objects.equals(description, that.description)
                && url.equals(that.url)
                && Arrays.equals(hash, that.hash)
                && Arrays.equals(key, that.key);
    }

    @Override
    public int hashCode() {
        // Hashes only revision, url and the content of hash. All three also take part in equals,
        // so equal entries always share a hash.
        return Objects.hash(revision, url, Arrays.hashCode(hash));
    }

    @Override
    public String toString() {
        return "Firmware: [ revision: " + revision + ", " + description + ", file: " + url + ", md5: "
                + Bytes.toHex(hash) + " ]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeIntArray(hwRevisions);
        parcel.writeIntArray(fwRevisions);
        parcel.writeInt(revision);
        parcel.writeString(description);
        parcel.writeString(url);
        parcel.writeByteArray(hash);
        // key may be null; Parcel writes a marker for a null array that createByteArray reads back
        // as null.
        parcel.writeByteArray(key);
    }
}
