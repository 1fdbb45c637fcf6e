/*
 * Imitates a file manager with a content provider under the authority files.example that serves
 * zips from the app's cache directory. Each test writes a zip, sends its content URI to
 * TransparentActivity in a VIEW intent, and checks what the activity forwards to MainActivity2 and
 * which toast follows. In these tests the zip's entry name decides the forwarded type:
 * configuration.json gives an indication config, configuration.1 a reader config, and anything
 * else nothing.
 */
package com.mellelor.configapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** A config file that another app (a file manager) offers to TransparentActivity. */
@RunWith(RobolectricTestRunner.class)
public class OpenConfigFileTest {

    /** The other app's files: a name and its bytes, as a file manager serves them. */
    public static final class SharedFiles extends ContentProvider {
        /**
         * Resolved from the current application on every call, so it always points into the
         * running test's cache directory.
         */
        static File dir() {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");
        }

        @Override public boolean onCreate() { return true; }

        /**
         * Projection and selection are ignored: every query returns a single row whose display
         * name is the URI's last segment, which is the name the app stores.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Opens the named file read-only; a name that was never written throws
         * FileNotFoundException, which is how the missing.zip case reaches the opener.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The provider reports no type, so the only MIME type the opener sees is the
         * application/zip carried by the VIEW intent.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ApplicationImpl app;

    @Before
    public void setUp() {
        app = (ApplicationImpl) RuntimeEnvironment.getApplication();
        // Registers the provider under the authority that the URIs built by share use.
        Robolectric.setupContentProvider(SharedFiles.class, "files.example");
        SharedFiles.dir().mkdirs();
    }

    private static Uri share(String name, String entry, String text) throws IOException {
        // The file is written before its URI is returned, so the provider can open it as soon as
        // the intent arrives.
        Files.write(new File(SharedFiles.dir(), name).toPath(), Host.zip(entry, text));
        return Uri.parse("content://files.example/" + name);
    }

    /** The file manager's VIEW intent; returns what TransparentActivity hands on, or null. */
    private static Intent open(Uri uri) {
        // setup() takes the activity through create, start and resume, so it has already handled
        // the intent when isFinishing is checked.
        TransparentActivity opener = Robolectric.buildActivity(TransparentActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip")).setup().get();
        // The opener has to close itself whether or not it forwarded the file.
        assertTrue(opener.isFinishing());
        // Null means the opener started nothing, which is how a rejected file shows.
        return shadowOf(opener).getNextStartedActivity();
    }

    private String toast() {
        // Toasts are posted through the main looper, so it is idled before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anIndicationConfigIsStoredWhenTheAppStartsWithIt() throws IOException {
        // The zip's single entry, configuration.json, is what makes this an indication config.
        Intent forwarded = open(share("lights.zip", "configuration.json", "{\"rules\":[]}"));
        assertEquals(MainActivity2.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(app.getString(R.string.ind_config_mime), forwarded.getType());

        // A fresh MainActivity2 receives the forwarded intent, as when the app was not running.
        Robolectric.buildActivity(MainActivity2.class, forwarded).setup();

        assertEquals(app.getString(R.string.config_open_success), toast());
        // The stored configuration is named lights.zip, the display name that the provider's query
        // returned.
        assertEquals("lights.zip", app.getIndication().getConfigurations().iterator().next().getName());
    }

    @Test
    public void aReaderConfigIsStoredByTheRunningApp() throws IOException {
        ActivityController<MainActivity2> running = Host.launch();
        // The entry configuration.1 makes this a reader config.
        Intent forwarded = open(share("reader.zip", "configuration.1", "{}"));
        assertEquals(app.getString(R.string.mr_config_mime), forwarded.getType());

        // Delivered through newIntent because the activity is already running.
        running.newIntent(forwarded);

        assertEquals(app.getString(R.string.config_open_success), toast());
    }

    @Test
    public void anUnknownOrUnreadableFileOrAnUntypedIntentFails() throws IOException {
        String fail = app.getString(R.string.config_open_fail);
        // A zip with no known configuration entry is not forwarded.
        assertNull(open(share("notes.zip", "notes.txt", "hello")));
        assertEquals(fail, toast());

        // Reset so the next assert cannot pass on the previous failure toast.
        ShadowToast.reset();
        assertNull(open(Uri.parse("content://files.example/missing.zip")));
        assertEquals(fail, toast());

        ShadowToast.reset();
        // A VIEW intent sent straight to MainActivity2 with no MIME type is refused, even for a
        // valid zip, and nothing is stored.
        Robolectric.buildActivity(MainActivity2.class,
                new Intent(Intent.ACTION_VIEW, share("lights.zip", "configuration.json", "{\"rules\":[]}"))).setup();
        assertEquals(fail, toast());
        assertTrue(app.getIndication().getConfigurations().isEmpty());
    }
}
