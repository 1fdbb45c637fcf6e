/*
 * Checks FileLogger both as the static Logger's output and when called directly. Messages below
 * its level are dropped. Each line starts with the level letter and carries the tag, the message
 * and the exception text. Old lines rotate out once the file count is reached. The files are read
 * back as UTF-8 and checked as plain text.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.LogHandler;
import logging.LogLevel;
import logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A bare application: the app's own FileLogger would hold the same files.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLoggerTest {

    @After
    public void restoreOutput() {
        // Logger's output is static, so without this reset later tests would keep writing into
        // this test's files.
        Logger.setOutput(new LogHandler());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesFromItsLevelUpThroughTheLogger() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // INFO level with a limit of 2 files; the third argument is large enough that both lines
        // fit in one file.
        FileLogger logger = new FileLogger(context, LogLevel.INFO, 100_000, 2);
        Logger.setOutput(logger);

        // DEBUG is below INFO, so this line must not reach the file.
        Logger.debug("Tag", "hidden");
        Logger.warn("Tag", "shown", new IllegalStateException("boom"));

        File[] files = logger.getLogFiles();
        // Only the warning was written, so a single file exists.
        assertEquals(1, files.length);
        String text = read(files[0]);
        assertFalse(text.contains("hidden"));
        assertTrue(text.startsWith("W "));
        assertTrue(text.contains("Tag: shown"));
        assertTrue(text.contains("boom"));
    }

    @Test
    public void rotatesIntoItsFileCount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // VERBOSE level lets ERROR lines through, and a third argument of 200 is small enough that
        // twenty lines fill all three files.
        FileLogger logger = new FileLogger(context, LogLevel.VERBOSE, 200, 3);
        for (int i = 0; i < 20; i++)
            logger.log(LogLevel.ERROR, "Tag", "message number " + i, null);

        File[] files = logger.getLogFiles();
        assertEquals(3, files.length);
        StringBuilder all = new StringBuilder();
        for (File file : files) all.append(read(file));
        // The oldest lines were rotated out, the newest are kept.
        assertTrue(all.toString().contains("message number 19\n"));
        assertFalse(all.toString().contains("message number 0\n"));
    }
}
