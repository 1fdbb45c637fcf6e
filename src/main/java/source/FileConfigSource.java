/*
 * ConfigSource over a File; each open call creates a fresh stream.
 */
package source;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file.
 */
public final class FileConfigSource implements ConfigSource {

    private final File file;

    public FileConfigSource(File file) {
        this.file = file;
    }

    @Override
    public InputStream open() throws IOException {
        // A missing file fails here, at open time, with FileNotFoundException, not at
        // construction.
        return new FileInputStream(file);
    }
}
