/*
 * Serves an in-memory byte array as a ConfigSource. Every open call returns a fresh stream
 * starting at the first byte, so the same data can be read any number of times.
 */
package app.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Objects;

import source.ConfigSource;

/**
 * Provides data from a byte array.
 */
public class ByteArrayOpener implements ConfigSource {

    private final byte[] bytes;

    /**
     * Creates a new byte array provider.
     * @param data the data of the stream
     */
    public ByteArrayOpener(byte[] data) {
        bytes = Objects.requireNonNull(data);
    }

    @Override
    public InputStream open() {
        return new ByteArrayInputStream(bytes);
    }
}
