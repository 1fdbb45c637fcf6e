/*
 * Glide cache key that pairs the application version signature with the night-mode bits of the
 * current UI mode, so cached resources stay separate for light and dark configurations.
 */
package app.signature;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.util.Util;

/**
 * Cache key that combines a context-derived key with the night-mode bits of the UI mode.
 */
public final class UiModeSignature implements Key {

    private final Key delegate;
    private final int uiMode;

    private UiModeSignature(int uiMode, Key delegate) {
        this.uiMode = uiMode;
        this.delegate = delegate;
    }

    public static Key create(Context context) {
        Key delegate = ApplicationVersionSignature.obtain(context);
        // Masking keeps only the night-mode field, so other uiMode changes, such as the UI type,
        // do not alter the key.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, delegate);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        delegate.updateDiskCacheKey(messageDigest);
        // The int is appended as four big-endian bytes after the delegate's contribution. equals
        // and hashCode use the same two fields, so memory and disk keys agree.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UiModeSignature) {
            UiModeSignature other = (UiModeSignature) obj;
            return uiMode == other.uiMode && delegate.equals(other.delegate);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(delegate, uiMode);
    }
}
