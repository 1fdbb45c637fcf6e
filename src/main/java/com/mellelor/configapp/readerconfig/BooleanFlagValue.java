/*
 * Wraps one boolean as a config value that encodes to a single byte, 1 for true and 0 for false,
 * whatever the byte order. Equality and hash follow only the flag.
 */
package com.mellelor.configapp.readerconfig;

import java.nio.ByteOrder;
import java.util.Objects;

import encoding.ConfigWriter;

final class BooleanFlagValue extends ConfigWriter.BooleanValue {
    private final boolean flag;

    BooleanFlagValue(boolean flag) {
        this.flag = flag;
    }

    @Override
    public byte[] toBytes(ByteOrder order) {
        return new byte[]{(byte) (flag ? 1 : 0)};
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BooleanFlagValue &&
                ((BooleanFlagValue) o).flag == flag;
    }

    @Override
    public int hashCode() {
        return Objects.hash(flag);
    }
}
