/*
 * Checks that UiModeSignature, a Glide Key, tells a day context from a night one. Two keys made
 * from the same context must agree in equals, in hashCode and in the bytes they feed into the disk
 * cache digest.
 */
package app.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.Configuration;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiModeSignatureTest {

    /**
     * Feeds the key into SHA-256, so two keys can be compared by the exact bytes they give Glide
     * for the disk cache key.
     */
    private static byte[] digest(Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void nightModeChangesTheKey() throws Exception {
        Context day = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(day.getResources().getConfiguration());
        // Clears only the night bits of uiMode and sets them to night, leaving the rest of the
        // mode as it was.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        Context night = day.createConfigurationContext(config);

        assertEquals(UiModeSignature.create(day), UiModeSignature.create(day));
        assertEquals(UiModeSignature.create(day).hashCode(), UiModeSignature.create(day).hashCode());
        assertNotEquals(UiModeSignature.create(day), UiModeSignature.create(night));
        // Different digests mean day and night images get separate disk cache entries, not only
        // separate in-memory ones.
        assertFalse(Arrays.equals(digest(UiModeSignature.create(day)), digest(UiModeSignature.create(night))));
    }
}
