/*
 * A mode with no state at all: writing and describing do nothing, and reading from a Parcel just
 * makes a new instance.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

/**
 * Every MIFARE Classic mode value but block mode: no fields, no keys written, nothing described.
 */
final class MifareClassicEmptyMode extends MifareClassicMode {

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

    public static final Parcelable.Creator<MifareClassicEmptyMode> CREATOR =
        new Parcelable.Creator<MifareClassicEmptyMode>() {
            @Override
            public MifareClassicEmptyMode createFromParcel(Parcel in) {
                // Nothing is read, which matches writeToParcel writing nothing; adding a field
                // means changing both methods together.
                return new MifareClassicEmptyMode();
            }

            @Override
            public MifareClassicEmptyMode[] newArray(int size) {
                return new MifareClassicEmptyMode[size];
            }
        };
}
