package com.mellelor.configapp;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

public final class DsMapValue implements Configuration3.Writable {
    private final Configuration3 dsMap;

    public DsMapValue(
        final Configuration3 dsMap
    ) {
        this.dsMap = dsMap;
    }

    public Configuration3 getDsMap() {
        return dsMap;
    }

    // Configuration3.Writable

    @Override
    public void writeTo(
        OutputStream out,
        ByteOrder endianness,
        boolean reuseKeys
    ) throws IOException {
        // A nested map is written by its own write with the caller's byte order and reuseKeys, so
        // nesting needs no extra encoding here.
        dsMap.write(out, endianness, reuseKeys);
    }
}
