/*
 * Wraps a ReaderConfig with a display name and a timestamp so it can be listed and picked.
 * describe and writeTo pass straight through to the wrapped config. Parceling writes the name, the
 * date as epoch milliseconds and then the config, and the private parcel constructor reads them
 * back in that order.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

import java.util.Date;
import java.util.Objects;

public final class ReaderConfigEntry implements Parcelable, ConfigWriter.ConfigElement, Describable {

    public static final Parcelable.Creator<ReaderConfigEntry> CREATOR = new Parcelable.Creator<ReaderConfigEntry>() {
        @Override
        public ReaderConfigEntry createFromParcel(Parcel in) {
            return new ReaderConfigEntry(in);
        }

        @Override
        public ReaderConfigEntry[] newArray(int size) {
            return new ReaderConfigEntry[size];
        }
    };

    private final String name;
    private final java.util.Date date;
    private final ReaderConfig config;

    /**
     * Used only by CREATOR. The Date is rebuilt from the millisecond value that writeToParcel
     * stored, so it keeps millisecond precision.
     */
    private ReaderConfigEntry(Parcel p) {
        this.name = p.readString();
        this.date = new java.util.Date(p.readLong());
        this.config = p.readParcelable(ReaderConfig.class.getClassLoader());
    }

    /**
     * Every part is required, so getName, getDate and the delegating methods never see null from
     * an entry built here.
     */
    public ReaderConfigEntry(String name, Date date, ReaderConfig config) {
        this.name = Objects.requireNonNull(name);
        this.date = Objects.requireNonNull(date);
        this.config = Objects.requireNonNull(config);
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(date.getTime());
        dest.writeParcelable(config, flags);
    }

    @Override
    public String describe(Resources res) {
        return config.describe(res);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter w) {
        config.writeTo(w);
    }

    /**
     * Returns the stored Date object itself, so changes a caller makes to it also change this
     * entry.
     */
    public Date getDate() {
        return date;
    }
}
