/*
 * ConfigSource that reads a content URI through the ContentResolver each time open is called.
 */
package source;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a content URI, such as a file that another app shares.
 */
public final class UriConfiguration implements ConfigSource {

    private final Context context;
    private final Uri uri;

    public UriConfiguration(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream open() throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        // openInputStream may return null; this turns that into an IOException, so callers handle
        // one failure type and never receive a null stream.
        if (stream == null) throw new IOException("Can't open " + uri);
        return stream;
    }
}
