/*
 * Holds one byte as a ConfigWriter value. The field is final, so equals and hashCode stay stable
 * once the value is built.
 */
package com.mellelor.configapp.indication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteOrder;
import java.util.Objects;

import encoding.ConfigWriter;

/**
 * Equality is by the stored byte.
 */
class SingleByteValue extends ConfigWriter.BytesValue {
    private final byte value;

    SingleByteValue(byte value) {
        this.value = value;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return this == obj || (obj instanceof SingleByteValue &&
                ((SingleByteValue) obj).value == value);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the byte into a one-element array, so equal bytes give equal hashes,
        // as equals requires.
        return Objects.hash(value);
    }

    @Override
    public byte[] toBytes(@NonNull ByteOrder order) {
        // Always exactly one byte, whatever the byte order.
        return new byte[]{value};
    }
}
