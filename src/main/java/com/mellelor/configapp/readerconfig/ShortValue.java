/*
 * Wraps a fixed short for ConfigWriter to encode; value() returns exactly the value given to the
 * constructor.
 */
package com.mellelor.configapp.readerconfig;

import encoding.ConfigWriter;

/**
 * Encodes as two bytes in the writer's byte order.
 */
final class ShortValue extends ConfigWriter.ShortValue {
    private final short value;

    ShortValue(short value) {
        this.value = value;
    }

    @Override
    public short value() {
        return value;
    }
}
