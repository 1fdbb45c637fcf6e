package com.mellelor.configapp.readerconfig;

import java.nio.ByteOrder;

import encoding.ConfigWriter;

/**
 * Encodes as the raw bytes, with no length prefix; byte order has no effect.
 */
final class BytesValue extends ConfigWriter.BytesValue {
    private final byte[] value;

    BytesValue(byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] toBytes(ByteOrder order) {
        return value.clone();
    }
}
