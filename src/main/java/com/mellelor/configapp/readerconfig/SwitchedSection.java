package com.mellelor.configapp.readerconfig;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellelor.configapp.R;

import encoding.ConfigWriter;

/**
 * A reader config section shaped like HidConfig: an optional enabled flag and an optional byte
 * setting that is kept only when the section is enabled. The flag goes under the section's key,
 * the setting under the next one; with the flag absent nothing is written. The relay, timing and
 * auth sections use it with their own JSON names and keys.
 */
abstract class SwitchedSection implements Parcelable, Describable, ConfigWriter.ConfigElement {
    private final int titleRes;
    private final int valueRes;
    private final short key;
    private final Boolean enabled;
    private final Byte value;

    SwitchedSection(int titleRes, int valueRes, short key, Boolean enabled, Byte value) {
        this.titleRes = titleRes;
        this.valueRes = valueRes;
        this.key = key;
        this.enabled = enabled;
        this.value = Boolean.TRUE.equals(enabled) ? value : null;
    }

    @Override
    public String describe(Resources res) {
        // A null enabled is shown as false.
        String enabledText = "<strong>"
            + res.getString(Boolean.TRUE.equals(enabled) ? R.string.mr_cfg_true : R.string.mr_cfg_false)
            + "</strong>";
        StringBuilder builder = new StringBuilder();
        builder.append("<h3>");
        builder.append(res.getString(titleRes));
        builder.append(":<br/>");
        builder.append("</h3>");
        builder.append(res.getString(R.string.mr_cfg_enabled, enabledText));
        builder.append("<br/>");
        if (value != null) {
            builder.append(res.getString(valueRes, "<strong>" + value + "</strong>"));
            builder.append("<br/>");
        }
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeTo(ConfigWriter output) {
        if (enabled == null) {
            return;
        }
        output.put(new ConfigKey(key), new BooleanFlagValue(enabled));
        if (value != null) {
            output.put(new ConfigKey((short) (key + 1)), new ByteValue(value));
        }
    }

    /**
     * Subclass creators read the flag and then the setting with ParcelOptionals.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelOptionals.writeBoolean(dest, enabled);
        ParcelOptionals.writeOptionalByte(dest, value);
    }
}
