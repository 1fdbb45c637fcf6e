/*
 * Describes a blink of two colors repeated count times and serialises it for the config file. Each
 * call to toBytes maps both colors through the IdentityMapper again, while equality and hashing
 * use only the unmapped fields.
 */
package com.mellelor.configapp.indication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * Serialized as 16 bytes: 2, the count, the 24-bit mapped first color, the 4-byte first time, the
 * 24-bit mapped second color and the 4-byte second time.
 */
class BlinkColorEffect extends ColorEffect {

    private final IdentityMapper mapper;
    private final int count;
    private final int color1;
    private final int time1;
    private final int color2;
    private final int time2;

    BlinkColorEffect(
            final IdentityMapper mapper,
            final int count,
            final int color1,
            final int time1,
            final int color2,
            final int time2) {
        this.mapper = Objects.requireNonNull(mapper);
        this.count = count;
        this.color1 = color1;
        this.time1 = time1;
        this.color2 = color2;
        this.time2 = time2;
    }

    @Override
    public byte[] toBytes(final ByteOrder order) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            out.write(2);
            // write keeps only the low 8 bits, so a count of 258 is written as 02.
            out.write(count);

            int newIndex = mapper.map(color1);
            // This buffer keeps the default big-endian order whatever order is requested, and only
            // bytes 1 to 3 are written. An index of 0x010203 becomes 01 02 03; any higher byte is
            // dropped.
            ByteBuffer buff = ByteBuffer.allocate(4).putInt(0, newIndex);

            out.write(buff.get(1));
            out.write(buff.get(2));
            out.write(buff.get(3));

            // Both times follow the caller's byte order.
            ByteBuffer buff2 = ByteBuffer.allocate(4).order(order);
            // With little-endian order, a time1 of 500 gives F4 01 00 00.
            buff2.putInt(0, time1);

            // array() returns the whole backing array, so all 4 bytes are written.
            out.write(buff2.array());

            // The same big-endian buffer is reused; putInt at index 0 overwrites all four bytes of
            // the first color.
            buff.putInt(0, mapper.map(color2));

            out.write(buff.get(1));
            out.write(buff.get(2));
            out.write(buff.get(3));

            // The bytes of time1 are already in out, so overwriting the buffer does not change
            // them.
            buff2.putInt(0, time2);

            out.write(buff2.array());

            // flush does nothing for an in-memory stream.
            out.flush();
            return out.toByteArray();

        } catch (IOException e) {
            // Should not happen
            throw new RuntimeException(e);
        }
    }

    /**
     * The mapper is left out, so effects with equal fields are equal whatever their mapper.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlinkColorEffect)) return false;
        BlinkColorEffect that = (BlinkColorEffect) o;
        return count == that.count
                && color1 == that.color1
                && time1 == that.time1
                && color2 == that.color2
                && time2 == that.time2;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, so equal effects hash alike even when their
        // mappers differ.
        return Objects.hash(count, color1, time1, color2, time2);
    }
}
