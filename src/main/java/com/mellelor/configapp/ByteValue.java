/*
 * Single-byte DSMap2 entry value, written as one byte regardless of byte order or key reuse;
 * masking with 0xFF turns a value of -1 into 255.
 */
package com.mellelor.configapp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class ByteValue implements DSMap2.Writable {
    private final byte value;

    public ByteValue(
        byte value
    ) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    // DSMap2.Writable

    @Override
    public void writeTo(
        OutputStream out,
        ByteOrder endianness,
        boolean reuseKeys
    ) throws IOException {
        out.write(((int) value) & 0xFF);
    }
}
