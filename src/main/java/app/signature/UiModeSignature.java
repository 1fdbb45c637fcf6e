package app.signature;

import android.content.Context;
import android.content.res.Configuration;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import hashing.HashUtil;
import key.CacheKey;

/**
 * Cache key that combines a context-derived key with the night-mode bits of the UI mode.
 */
public final class UiModeSignature implements CacheKey {

    private final CacheKey delegate;
    private final int uiMode;

    private UiModeSignature(int uiMode, CacheKey delegate) {
        this.uiMode = uiMode;
        this.delegate = delegate;
    }

    public static CacheKey create(Context context) {
        CacheKey delegate = ContextSignature.of(context);
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, delegate);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        delegate.updateDigest(messageDigest);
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
        return HashUtil.hash(delegate, uiMode);
    }
}
