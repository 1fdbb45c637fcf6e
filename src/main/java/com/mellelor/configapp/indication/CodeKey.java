/*
 * A ConfigWriter key that reports the short it was constructed with as its code.
 */
package com.mellelor.configapp.indication;

import java.util.Objects;

import encoding.ConfigWriter;

/**
 * Equality and hash depend only on value, so two instances with the same code act as the same key.
 */
public class CodeKey extends ConfigWriter.Key {
    private final short value;

    public CodeKey(short value) {
        this.value = value;
    }

    @Override
    public short getCode() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof CodeKey
                && ((CodeKey) other).value == this.value;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the short, which matches equals, since equals compares only value.
        return Objects.hash(value);
    }
}
