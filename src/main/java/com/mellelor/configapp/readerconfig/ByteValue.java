package com.mellelor.configapp.readerconfig;

import java.nio.ByteOrder;

import encoding.ConfigWriter;

/**
 * Encodes as the single byte itself, so byte order has no effect.
 */
final class ByteValue extends ConfigWriter.BytesValue {
    private final byte value;

    ByteValue(byte value) {
        this.value = value;
    }

    @Override
    public byte[] toBytes(ByteOrder order) {
        return new byte[]{value};
    }
}
