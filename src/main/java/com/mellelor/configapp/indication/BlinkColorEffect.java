package com.mellelor.configapp.indication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * Serialized as 16 bytes: 2, the type, the 24-bit mapped index, the 4-byte size, the 24-bit mapped
 * offset and the 4-byte checksum.
 */
class BlinkColorEffect extends ColorEffect {

    private final IdentityMapper owner;
    private final int type;
    private final int fileIndex;
    private final int fileSize;
    private final int fileOffset;
    private final int checksum;

    BlinkColorEffect(
            final IdentityMapper owner,
            final int type,
            final int fileIndex,
            final int fileSize,
            final int offset,
            final int checksum) {
        this.owner = Objects.requireNonNull(owner);
        this.type = type;
        this.fileIndex = fileIndex;
        this.fileSize = fileSize;
        this.fileOffset = offset;
        this.checksum = checksum;
    }

    @Override
    public byte[] toBytes(final ByteOrder order) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            out.write(2);
            out.write(type);

            int newIndex = owner.map(fileIndex);
            // This buffer keeps the default big-endian order whatever order is requested, and only
            // bytes 1 to 3 are written. An index of 0x010203 becomes 01 02 03; any higher byte is
            // dropped.
            ByteBuffer buff = ByteBuffer.allocate(4).putInt(0, newIndex);

            out.write(buff.get(1));
            out.write(buff.get(2));
            out.write(buff.get(3));

            // Size and checksum follow the caller's byte order.
            ByteBuffer buff2 = ByteBuffer.allocate(4).order(order);
            buff2.putInt(0, fileSize);

            out.write(buff2.array());

            buff.putInt(0, owner.map(fileOffset));

            out.write(buff.get(1));
            out.write(buff.get(2));
            out.write(buff.get(3));

            buff2.putInt(0, checksum);

            out.write(buff2.array());

            out.flush();
            return out.toByteArray();

        } catch (IOException e) {
            // Should not happen
            throw new RuntimeException(e);
        }
    }

    /**
     * The owner is left out, so packets with equal fields are equal whatever their mapper.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlinkColorEffect)) return false;
        BlinkColorEffect that = (BlinkColorEffect) o;
        return type == that.type
                && fileIndex == that.fileIndex
                && fileSize == that.fileSize
                && fileOffset == that.fileOffset
                && checksum == that.checksum;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, fileIndex, fileSize, fileOffset, checksum);
    }
}
