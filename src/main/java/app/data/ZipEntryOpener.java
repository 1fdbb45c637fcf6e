/*
 * Exposes one named entry inside a zipped ConfigSource as a source of its own, by scanning entries
 * until the name matches.
 */
package app.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import source.ConfigSource;

/**
 * Open a specific entry of a zip file.
 */
public class ZipEntryOpener implements ConfigSource {

    // The source of the zipped data.
    private final ConfigSource source;
    // The entry to open.
    private final String entryName;

    /**
     * Creates a new ZipEntryOpener.
     *
     * @param source    the source of the zipped data
     * @param entryName the name of the entry to open
     */
    public ZipEntryOpener(ConfigSource source, String entryName) {
        this.source = Objects.requireNonNull(source);
        this.entryName = Objects.requireNonNull(entryName);
    }

    @Override
    public InputStream open() throws IOException {
        ZipInputStream stream = new ZipInputStream(source.open());

        try {
            while (true) {
                ZipEntry entry = stream.getNextEntry();
                if (entry == null) break;
                // The ZipInputStream itself is returned, positioned at the entry, so reads end at
                // that entry's last byte. Closing it also closes the underlying source stream. If
                // several entries share the name, the first one wins.
                if (entry.getName().equals(entryName)) return stream;
                stream.closeEntry();
            }
        } catch (IOException e) {
            stream.close();
            throw e;
        }

        stream.close();
        throw new IOException("Zip does not contain entry with name: " + entryName);
    }
}
