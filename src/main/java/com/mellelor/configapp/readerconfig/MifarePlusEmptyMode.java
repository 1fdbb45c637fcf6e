/*
 * A stateless MIFARE Plus mode that contributes nothing: describe returns an empty string, writeTo
 * emits no bytes and writeToParcel writes nothing. Because nothing is written to the Parcel,
 * CREATOR reads nothing back and just builds a fresh instance, so the write and read sides stay in
 * step.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

/**
 * Every MIFARE Plus mode value but block mode: no fields, no keys written, nothing described.
 */
final class MifarePlusEmptyMode extends MifarePlusMode {

    @Override
    public String describe(Resources res) {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<MifarePlusEmptyMode> CREATOR =
        new Parcelable.Creator<MifarePlusEmptyMode>() {
            @Override
            public MifarePlusEmptyMode createFromParcel(Parcel in) {
                return new MifarePlusEmptyMode();
            }

            @Override
            public MifarePlusEmptyMode[] newArray(int size) {
                return new MifarePlusEmptyMode[size];
            }
        };
}
