/*
 * ConfigSource over an asset path. Each open call asks the AssetManager again, so every stream
 * starts at the beginning of the file, and the caller owns and closes it.
 */
package source;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file of the app's assets.
 */
public final class AssetOpener implements ConfigSource {

    private final Context context;
    private final String path;

    public AssetOpener(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public InputStream open() throws IOException {
        return context.getAssets().open(path);
    }
}
