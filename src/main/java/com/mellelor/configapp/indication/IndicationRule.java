/*
 * Builds one indication rule from its JSON form and serialises it as a config value. fromJson
 * reads the priority, then picks a color effect and a sound effect by their types. It looks the
 * sound file up by name and wraps it in the given stream filter. toBytes writes the priority
 * followed by each effect's own bytes, or a zero byte where an effect is absent. Equality and
 * hashing cover the priority and both effects, through the effects' own equals and hashCode.
 */
package com.mellelor.configapp.indication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Objects;

import logging.Logger;
import source.ConfigSource;
import encoding.ConfigWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rule: a priority byte, an optional color effect and an optional sound effect.
 */
class IndicationRule extends ConfigWriter.BytesValue {
    /**
     * Package-visible and final, set only by fromJson through the private constructor.
     */
    final byte priority;
    final ColorEffect color;
    final SoundEffect sound;

    private IndicationRule(byte priority, ColorEffect color, SoundEffect sound) {
        this.priority = priority;
        this.color = color;
        this.sound = sound;
    }

    /**
     * @param json       Ruleset represented as JSON object
     * @param remapper   Maps color configurations to actual values
     * @param transform  Stream process to apply to sound files
     * @param fileSource Fetches sound files by name
     * @return Generated firmware update rules.
     * @throws IOException If there's an error processing JSON or generating rules.
     */
    static IndicationRule fromJson(
            @NonNull JSONObject json,
            @NonNull IdentityMapper remapper,
            @NonNull StreamFilter transform,
            @NonNull SoundLookup fileSource) throws IOException {
        try {
            // The cast keeps only the low 8 bits; for example, 300 becomes 44.
            byte priority = (byte) json.getInt("priority");
            ColorEffect color = null;
            // Stays null when the color key is missing or is not an object, because optJSONObject
            // returns null in both cases.
            JSONObject colorJson = json.optJSONObject("color");
            if (colorJson != null) {
                // The type is required once a color object exists; if it is missing, a
                // JSONException is thrown and reported as IOException.
                String colorType = colorJson.getString("type");
                // An unknown color type leaves color null, which is written as a single zero byte.
                if (colorType.equals("flash")) {
                    // A flash needs both color and time; any missing key fails the whole rule.
                    int colorUsr = colorJson.getInt("color");
                    int time = colorJson.getInt("time");
                    color = new FlashColorEffect(remapper, colorUsr, time);
                } else if (colorType.equals("blink")) {
                    // A blink needs all five keys.
                    int count = colorJson.getInt("count");
                    int colorUsr1 = colorJson.getInt("color1");
                    int time1 = colorJson.getInt("time1");
                    int colorUsr2 = colorJson.getInt("color2");
                    int time2 = colorJson.getInt("time2");
                    color = new BlinkColorEffect(remapper, count, colorUsr1, time1, colorUsr2, time2);
                }
            }

            SoundEffect sound = null;
            // The sound key follows the same rules: absent or not an object leaves sound null.
            JSONObject soundJson = json.optJSONObject("sound");
            if (soundJson != null) {
                String soundType = soundJson.getString("type");
                // Only "discrete" is recognised. Other types leave sound null.
                if (soundType.equals("discrete")) {
                    int count = soundJson.getInt("count");
                    String name = soundJson.getString("name");
                    int delta = soundJson.getInt("delta");

                    // The sound's content is read only later, when toBytes computes its digest.
                    ConfigSource source = fileSource.lookupFile(name);
                    // The sound file goes through the transform; the name is kept unchanged.
                    ConfigSource transformed = transform.wrap(source);
                    sound = new DiscreteSoundEffect(name, transformed, count, delta);
                }
            }

            return new IndicationRule(priority, color, sound);
        } catch (JSONException e) {
            // A missing required key or a wrong value type surfaces as IOException.
            throw new IOException(e);
        }
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof IndicationRule) {
            IndicationRule another = (IndicationRule) obj;
            // Effects are compared with Objects.equals, so two rules with both effects absent are
            // equal whenever their priorities match.
            return another.priority == priority &&
                    Objects.equals(another.color, color) &&
                    Objects.equals(another.sound, sound);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null effects and hashes them as 0.
        return Objects.hash(priority, color, sound);
    }

    @Override
    public byte[] toBytes(@NonNull ByteOrder order) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // write(int) keeps the low byte, so a priority of -1 is written as FF.
            out.write(priority);
            // An absent effect is one zero byte. For example, priority 5 with no effects gives {5,
            // 0, 0}.
            out.write(color == null ? new byte[]{(byte) 0} : color.toBytes(order));
            // A rule with priority 2, a flash effect and no sound takes 1 + 8 + 1 = 10 bytes.
            out.write(sound == null ? new byte[]{(byte) 0} : sound.toBytes(order));
            out.flush();
            return out.toByteArray();
        } catch (IOException e) {
            Logger.error(IndicationRule.class.getSimpleName(), "", e);
            // Returns null on a write error instead of throwing.
            return null;
        }
    }

    /**
     * Supplies the ConfigSource for a sound name taken from the JSON; fromJson calls it once for
     * each discrete sound.
     */
    interface SoundLookup {
        ConfigSource lookupFile(@NonNull String file);
    }
}
