/*
 * Boolean entry value for DSMap2, written as a single byte: 1 for true and 0 for false. The byte
 * order and key reuse flags do not affect it.
 */
package com.mellelor.configapp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class BooleanValue implements DSMap2.Writable {
    private final boolean value;

    public BooleanValue(
        boolean value
    ) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    // DSMap2.Writable

    @Override
    public void writeTo(
        OutputStream out,
        ByteOrder endianness,
        boolean reuseKeys
    ) throws IOException {
        out.write(value ? 1 : 0);
    }
}
