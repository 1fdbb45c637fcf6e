/*
 * Gives subclasses no-op writing, parceling and describing, so a parcel written from one carries
 * no bytes.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

/** A reader config section that holds nothing, writes no key and describes as an empty string. */
abstract class EmptySection implements Parcelable, Describable, ConfigWriter.ConfigElement {

    @Override
    public String describe(Resources res) {
        return "";
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
