/*
 * Parcelable value pairing a non-null name with a Date; equality and hash cover both fields. The
 * timestamp crosses a Parcel as epoch milliseconds, after the name.
 */
package com.mellelor.configapp.indication;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

public final class NamedTimestamp implements android.os.Parcelable {
    public static final Parcelable.Creator<NamedTimestamp> CREATOR = new Parcelable.Creator<NamedTimestamp>() {
        @Override
        public NamedTimestamp createFromParcel(Parcel source) {
            return new NamedTimestamp(source);
        }

        @Override
        public NamedTimestamp[] newArray(int size) {
            return new NamedTimestamp[size];
        }
    };

    private final String name;
    private final Date timestamp;

    /**
     * Must read in the same order writeToParcel writes: the name string, then the long millisecond
     * time.
     */
    private NamedTimestamp(Parcel source) {
        name = source.readString();
        timestamp = new Date(source.readLong());
    }

    public NamedTimestamp(String name, Date timestamp) {
        Objects.requireNonNull(name);
        this.name = name;

        Objects.requireNonNull(timestamp);
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof NamedTimestamp
                && name.equals(((NamedTimestamp) other).name)
                && timestamp.equals(((NamedTimestamp) other).timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, timestamp);
    }
    
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Only the millisecond value is written, so the object read back holds a plain Date.
        dest.writeLong(timestamp.getTime());
    }

}
