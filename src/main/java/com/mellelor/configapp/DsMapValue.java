/*
 * Nested DSMap2 as an entry value. writeTo delegates to the nested map with the same byte order
 * and key reuse flag, and DsMapKt.getDsMap unwraps it.
 */
package com.mellelor.configapp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class DsMapValue implements DSMap2.Writable {
    private final DSMap2 dsMap;

    public DsMapValue(
        final DSMap2 dsMap
    ) {
        this.dsMap = dsMap;
    }

    public DSMap2 getDsMap() {
        return dsMap;
    }

    // DSMap2.Writable

    @Override
    public void writeTo(
        OutputStream out,
        ByteOrder endianness,
        boolean reuseKeys
    ) throws IOException {
        dsMap.writeTo(out, endianness, reuseKeys);
    }
}
