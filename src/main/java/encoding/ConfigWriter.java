/*
 * Collects configuration values in a DSMap2 keyed by each Key's 16-bit code, then serializes the
 * whole map in one call. Callers, including ConfigElement implementations, call put once per
 * value, and a code that is already present is skipped. Each entry holds a writer lambda rather
 * than finished bytes, so the byte order is chosen only when toBytes runs, and one writer can be
 * encoded in either order.
 */
package encoding;

import androidx.annotation.NonNull;

import com.mellelor.configapp.DSMap2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.data.OrderedBytes;

/**
 * Collects the values of a configuration by their 16-bit keys and encodes them as a version 2
 * DSMap, the format of the configuration files on the reader.
 */
public final class ConfigWriter {

    /** The key of a value: its 16-bit code. */
    public abstract static class Key {
        public abstract short getCode();
    }

    /** A value, encoded as bytes in the writer's order. */
    public abstract static class BytesValue implements OrderedBytes {
    }

    /** A flag, encoded as one byte. */
    public abstract static class BooleanValue extends BytesValue {
    }

    /** A 16-bit value, encoded as two bytes in the writer's order. */
    public abstract static class ShortValue extends BytesValue {
        public abstract short value();

        @Override
        public byte[] toBytes(@NonNull ByteOrder order) {
            // Two bytes in the requested order: value 0x0102 gives 01 02 in big endian and 02 01
            // in little endian.
            return ByteBuffer.allocate(2).order(order).putShort(value()).array();
        }
    }

    /** A part of a configuration that puts its own values. */
    public interface ConfigElement {
        void writeTo(ConfigWriter writer);
    }

    private final DSMap2 map = new DSMap2();

    /**
     * Puts a value under a key. A key that already has a value keeps it, so what is put first
     * wins over what is put later (user rules over default ones).
     */
    public void put(Key key, BytesValue value) {
        if (map.getEntry(key.getCode()) != null) return;
        // Only the lambda is stored; value.toBytes runs when the map is written, using the order
        // that toBytes was given.
        map.putEntry(key.getCode(), (out, order, deduplicate) -> out.write(value.toBytes(order)));
    }

    public byte[] toBytes(ByteOrder order) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            map.writeTo(out, order, true);
        } catch (IOException e) {
            // A byte array stream does not fail.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
