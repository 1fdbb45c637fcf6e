/*
 * Abstraction over where input bytes come from; callers close each stream returned.
 */
package source;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a stream of some data, each time from its start.
 */
public interface ConfigSource {

    InputStream open() throws IOException;
}
