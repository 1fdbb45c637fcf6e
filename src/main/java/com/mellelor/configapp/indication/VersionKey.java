/*
 * A config key whose code never varies, so every VersionKey stands for the same single key.
 */
package com.mellelor.configapp.indication;

import androidx.annotation.Nullable;

import java.util.Objects;

import encoding.ConfigWriter;

/**
 * Always the value 0xFFFF, all bits set. All instances are equal, and the hash agrees.
 */
class VersionKey extends ConfigWriter.Key {
    @Override
    public short getCode() {
        // As a signed Java short this reads as -1.
        return (short) 0xFFFF;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof VersionKey;
    }

    @Override
    public int hashCode() {
        return Objects.hash(65535);
    }
}
