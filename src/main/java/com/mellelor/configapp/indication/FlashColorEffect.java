/*
 * Describes one color flash held for time and serialises it for the config file. The color is
 * mapped through the IdentityMapper each time toBytes runs, while equality and hashing use the raw
 * color and time.
 */
package com.mellelor.configapp.indication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

import logging.Logger;

/**
 * Serialises as a 1 marker byte, three bytes of the mapped color, then time as 4 bytes in the
 * given order: 8 bytes in all.
 */
class FlashColorEffect extends ColorEffect {
    private final IdentityMapper mapper;
    private final int color;
    private final int time;

    FlashColorEffect(IdentityMapper mapper, int color, int time) {
        Objects.requireNonNull(mapper);
        this.mapper = mapper;
        this.color = color;
        this.time = time;
    }

    @Override
    public byte[] toBytes(ByteOrder byteOrder) {
        try (ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream()) {
            // BlinkColorEffect writes 2 in this same position.
            dataBuffer.write(1);
            
            // lower three bytes of the mapped value, big-endian
            int resolved = mapper.map(color);
            // The top byte of the mapped value is dropped: 0x01ABCDEF is written as AB CD EF.
            ByteBuffer buffer = ByteBuffer.allocate(4).putInt(0, resolved);
            // A mapped value of 0x00FF8000 gives FF 80 00.
            dataBuffer.write(buffer.get(1));
            dataBuffer.write(buffer.get(2));
            dataBuffer.write(buffer.get(3));

            // Unlike the three bytes above, time follows the caller's byte order.
            buffer = ByteBuffer.allocate(4).order(byteOrder);
            // With little-endian order, a time of 250 gives FA 00 00 00.
            buffer.putInt(0, time);
            dataBuffer.write(buffer.array());
            
            dataBuffer.flush();
            
            return dataBuffer.toByteArray();
        } catch (IOException e) {
            Logger.error("FirmwareUpdateRules", "", e);
            // Returns null on a stream error instead of throwing.
            return null;
        }
    }

    /**
     * Equality ignores mapper, so rules with the same color and time are equal even if their
     * mappers differ.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if(!(other instanceof FlashColorEffect))
            return false;

        FlashColorEffect spec = (FlashColorEffect) other;

        return spec.color == this.color
                && spec.time == this.time;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal effects have equal hashes.
        return Objects.hash(color, time);
    }
}
