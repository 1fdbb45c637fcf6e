package com.mellelor.configapp.readerconfig;

import java.util.Objects;

import encoding.ConfigWriter;

/**
 * The 16-bit key of a reader config value. Equality and hash depend only on the code.
 */
final class ConfigKey extends ConfigWriter.Key {
    private final short code;

    ConfigKey(short code) {
        this.code = code;
    }

    @Override
    public short getCode() {
        return code;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ConfigKey && ((ConfigKey) other).code == code;
    }

    @Override
    public int hashCode() {
        return Objects.hash(code);
    }
}
