/*
 * Checks that AppUtils.getConfigMimeType picks a config MIME type from the names of the entries in
 * a zip stream, and returns null for content it does not recognise. Expected values come from the
 * app's string resources.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import com.mellelor.configapp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Builds an in-memory zip whose entries each hold one byte; only the entry names matter to the
     * detection.
     */
    private static ByteArrayInputStream zip(String... names) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
                zip.closeEntry();
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void detectsTheConfigTypeFromTheZipEntries() throws IOException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // A .dss entry next to configuration.json yields the ind type.
        assertEquals(res.getString(R.string.ind_config_mime),
                AppUtils.getConfigMimeType(zip("1.dss", "configuration.json"), res));
        // A configuration entry with a numeric suffix yields the mr type.
        assertEquals(res.getString(R.string.mr_config_mime),
                AppUtils.getConfigMimeType(zip("configuration.1"), res));
        // A valid zip with no recognised entry gives null.
        assertNull(AppUtils.getConfigMimeType(zip("readme.txt"), res));
        // Three bytes that are not a zip also give null rather than an exception.
        assertNull(AppUtils.getConfigMimeType(new ByteArrayInputStream(new byte[] {1, 2, 3}), res));
    }
}
