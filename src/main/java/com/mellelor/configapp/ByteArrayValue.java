/*
 * Raw bytes as a DSMap2 entry value, written as they are with no length prefix; readDsMap uses it
 * when no custom reader yields a value.
 */
package com.mellelor.configapp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class ByteArrayValue implements DSMap2.Writable {
    private final byte[] bytes;

    public ByteArrayValue(
        byte[] bytes
    ) {
        this.bytes = bytes;
    }

    // DSMap2.Writable

    @Override
    public void writeTo(
        OutputStream out,
        ByteOrder endianness,
        boolean reuseKeys
    ) throws IOException {
        out.write(bytes);
    }
}
