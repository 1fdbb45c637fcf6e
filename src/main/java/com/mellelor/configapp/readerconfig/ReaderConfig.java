/*
 * Holds a reader's whole configuration as a fixed set of section objects plus two optional scalar
 * settings. It is built from one flat JSON object through fromJson, where each section parses its
 * own keys. It goes between screens as a Parcelable, turns into HTML text through describe, and is
 * serialised for the reader through writeTo. The parcel creator and writeToParcel must keep the
 * same field order.
 */
package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import encoding.ConfigWriter;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReaderConfig implements Parcelable, Describable, ConfigWriter.ConfigElement {

    /**
     * Reads the fields in exactly the order writeToParcel writes them: eight sections, then the
     * boolean, then the byte. Adding or reordering a field on one side only would shift every
     * later read.
     */
    public static final Parcelable.Creator<ReaderConfig> CREATOR = new Parcelable.Creator<ReaderConfig>() {
        @Override
        public ReaderConfig createFromParcel(Parcel in) {
            return new ReaderConfig(
                    in.readParcelable(MifareClassicSettings.class.getClassLoader()),
                    in.readParcelable(MifarePlusSettings.class.getClassLoader()),
                    in.readParcelable(MifarePlusByConfig.class.getClassLoader()),
                    in.readParcelable(MrBleConfig.class.getClassLoader()),
                    in.readParcelable(ReaderRelayConfig.class.getClassLoader()),
                    in.readParcelable(HidConfig.class.getClassLoader()),
                    in.readParcelable(ReaderTimingConfig.class.getClassLoader()),
                    in.readParcelable(ReaderAuthConfig.class.getClassLoader()),
                    ParcelOptionals.readBoolean(in),
                    ParcelOptionals.readOptionalByte(in)
            );
        }

        @Override
        public ReaderConfig[] newArray(int size) {
            return new ReaderConfig[size];
        }
    };

    private final MifareClassicSettings mifareClassicConfig;
    private final MifarePlusSettings mifarePlusConfig;
    private final MifarePlusByConfig mifarePlusByConfig;
    private final MrBleConfig bleConfig;
    private final ReaderRelayConfig relayConfig;
    private final HidConfig hidConfig;
    private final ReaderTimingConfig timingConfig;
    private final ReaderAuthConfig authConfig;
    /**
     * Null means the JSON had no value, and writeTo then leaves the setting out.
     */
    private final Boolean holdEnabled;
    private final Byte w26Facility;

    /**
     * Every section is required and is checked here, so the other methods call into sections
     * without null checks; only the two scalars may be null.
     */
    private ReaderConfig(
            MifareClassicSettings mifareClassicConfig,
            MifarePlusSettings mifarePlusConfig,
            MifarePlusByConfig mifarePlusByConfig,
            MrBleConfig bleConfig,
            ReaderRelayConfig relayConfig,
            HidConfig hidConfig,
            ReaderTimingConfig timingConfig,
            ReaderAuthConfig authConfig, Boolean holdEnabled, Byte w26Facility) {
        this.mifareClassicConfig = Objects.requireNonNull(mifareClassicConfig);
        this.mifarePlusConfig = Objects.requireNonNull(mifarePlusConfig);
        this.mifarePlusByConfig = Objects.requireNonNull(mifarePlusByConfig);
        this.bleConfig = Objects.requireNonNull(bleConfig);
        this.relayConfig = Objects.requireNonNull(relayConfig);
        this.hidConfig = Objects.requireNonNull(hidConfig);
        this.timingConfig = Objects.requireNonNull(timingConfig);
        this.authConfig = Objects.requireNonNull(authConfig);
        this.holdEnabled = holdEnabled;
        this.w26Facility = w26Facility;
    }

    /**
     * Every section parser receives the same top-level object rather than a nested one. Any
     * JSONException a parser throws reaches the caller, so no partly parsed config is returned.
     */
    public static ReaderConfig fromJson(JSONObject o) throws JSONException {
        MifareClassicSettings mifareClassicConfig = MifareClassicSettings.fromJson(o);
        MifarePlusSettings mifarePlusConfig = MifarePlusSettings.fromJson(o);
        MifarePlusByConfig mifarePlusByConfig = MifarePlusByConfig.fromJson(o);
        MrBleConfig bleConfig = MrBleConfig.fromJson(o);
        ReaderRelayConfig relayConfig = ReaderRelayConfig.fromJson(o);
        HidConfig hidConfig = HidConfig.fromJson(o);
        ReaderTimingConfig timingConfig = ReaderTimingConfig.fromJson(o);
        ReaderAuthConfig authConfig = ReaderAuthConfig.fromJson(o);
        Boolean holdEnabled = JsonValues.getBoolean(o, "holdEnabled");
        Byte w26Facility = JsonValues.getOptionalByte(o, "w26Facility");

        return new ReaderConfig(
                mifareClassicConfig, mifarePlusConfig, mifarePlusByConfig,
                bleConfig, relayConfig, hidConfig, timingConfig, authConfig,
                holdEnabled, w26Facility
        );
    }

    @Override
    public String describe(Resources resources) {
        StringBuilder b = new StringBuilder();

        b.append(mifareClassicConfig.describe(resources)).append("<br/>");
        b.append(mifarePlusConfig.describe(resources)).append("<br/>");
        b.append(bleConfig.describe(resources)).append("<br/>");
        b.append(relayConfig.describe(resources)).append("<br/>");
        b.append(hidConfig.describe(resources)).append("<br/>");
        b.append(timingConfig.describe(resources)).append("<br/>");
        b.append(authConfig.describe(resources));

        return b.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter w) {
        mifareClassicConfig.writeTo(w);
        mifarePlusConfig.writeTo(w);
        mifarePlusByConfig.writeTo(w);
        bleConfig.writeTo(w);
        relayConfig.writeTo(w);
        hidConfig.writeTo(w);
        timingConfig.writeTo(w);
        authConfig.writeTo(w);
        if (holdEnabled != null) {
            w.put(new ConfigKey((short) 144), new BooleanFlagValue(holdEnabled));
        }
        if (w26Facility != null) {
            w.put(new ConfigKey((short) -2), new ByteValue(w26Facility));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mifareClassicConfig, flags);
        dest.writeParcelable(mifarePlusConfig, flags);
        dest.writeParcelable(mifarePlusByConfig, flags);
        dest.writeParcelable(bleConfig, flags);
        dest.writeParcelable(relayConfig, flags);
        dest.writeParcelable(hidConfig, flags);
        dest.writeParcelable(timingConfig, flags);
        dest.writeParcelable(authConfig, flags);
        ParcelOptionals.writeBoolean(dest, holdEnabled);
        ParcelOptionals.writeOptionalByte(dest, w26Facility);
    }
}
