/*
 * Routes log calls into rotating text files in a folder named support under the app's files
 * directory, using a java.util.logging FileHandler with a custom formatter. log converts the app's
 * LogLevel to a java.util.logging Level, builds a LogRecord and publishes it. The formatter turns
 * that Level back into a one-letter tag when writing each line. getLogFiles rebuilds the same file
 * names the handler pattern produces, so callers can collect the logs.
 */
package app.data;

import android.content.Context;
import android.util.Log;

import androidx.core.os.ConfigurationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import logging.LogHandler;
import logging.LogLevel;

/**
 * Writes logs to a file in the file storage available to this app.
 */
public final class FileLogger extends LogHandler {

    /* The context to use. Used for file locations. */
    private final Context context;

    /* The number of log files. */
    private final int fileCount;

    /* The minimal level messages must have in order to be logged. */
    private final LogLevel minLevel;

    /* The logging handler which performs the formatting and I/O. */
    private final FileHandler handler;

    /**
     * Creates a new file logger.
     *
     * @param context   the app context to use for file location
     * @param minLevel  the minimum level a message must have to be logged
     * @param maxSize   the maximum size of the log files
     * @param fileCount the number of log files to use
     * @throws IOException happens if something went wrong in setting up the files
     */
    public FileLogger(Context context, LogLevel minLevel, int maxSize, int fileCount) throws IOException {
        this.context = Objects.requireNonNull(context);
        File dir = new File(context.getFilesDir(), "support");
        // The directory has to exist before FileHandler opens its files in it.
        if (!dir.exists()) dir.mkdirs();
        // FileHandler replaces %g with the generation number, giving log0.txt up to
        // log(fileCount-1).txt, and getLogFiles relies on this naming.
        String fileName = dir.getPath() + "/log%g.txt";
        this.minLevel = Objects.requireNonNull(minLevel);
        this.fileCount = fileCount;
        // The true flag appends to existing files instead of truncating them on each start.
        // maxSize is the byte limit per file before the handler rotates to the next generation.
        handler = new FileHandler(fileName, maxSize, fileCount, true);
        handler.setFormatter(new LogFormatter(context));
    }

    /**
     * This mapping is paired with toLevelTag, so VERBOSE becomes FINEST and is written with the V
     * tag. Any level not listed falls through to Level.ALL, which toLevelTag prints as ???.
     */
    private static Level toJavaLevel(LogLevel level) {
        switch (level) {
        case VERBOSE: return Level.FINEST;
        case DEBUG: return Level.FINE;
        case INFO: return Level.INFO;
        case WARNING: return Level.WARNING;
        case ERROR: return Level.SEVERE;
        }
        return Level.ALL;
    }

    private static String toLevelTag(Level level) {
        if (level.equals(Level.FINEST)) return "V";
        if (level.equals(Level.FINE)) return "D";
        if (level.equals(Level.INFO)) return "I";
        if (level.equals(Level.WARNING)) return "W";
        if (level.equals(Level.SEVERE)) return "E";
        return "???";
    }

    @Override
    public int log(LogLevel level, String tag, String msg, Throwable tr) {
        Objects.requireNonNull(tag);
        Objects.requireNonNull(msg);

        // Filtering compares enum ordinals, so it depends on the LogLevel constants being declared
        // from least to most severe. The message is passed to super.log whether or not it was
        // written to a file.
        if (level.ordinal() >= minLevel.ordinal()) {
            Level javaLevel = toJavaLevel(level);
            LogRecord record = new LogRecord(javaLevel, tag + ": " + msg);
            if (tr != null) record.setThrown(tr);
            handler.publish(record);
        }
        return super.log(level, tag, msg, tr);
    }

    /**
     * Gets the files containing the logged information.
     *
     * @return the existing log files, ordered by file index
     */
    public File[] getLogFiles() {
        ArrayList<File> files = new ArrayList<>();
        File dir = new File(context.getFilesDir(), "support");
        if (!dir.exists()) return files.toArray(new File[0]);
        // Checks only indices below fileCount and skips files that do not exist, so the array
        // holds between zero and fileCount entries in index order.
        for (int i = 0; i < fileCount; i++) {
            File file = new File(dir, "log" + i + ".txt");
            if (file.exists()) files.add(file);
        }
        return files.toArray(new File[0]);
    }

    /**
     * Formats log messages in text format.
     *
     * <p>The time will be formatted using the first locale of the app's configuration. The log
     * will use the following format:
     * <pre>
     *     V 1997-01-01 00:00:00.000 Log message
     * </pre>
     * The "V" is the level of the message. Each message ends with a line break.
     * </p>
     */
    private static class LogFormatter extends Formatter {

        private final DateFormat dateFormat;

        LogFormatter(Context context) {
            // The first configured locale decides the date formatting, and it is fixed when the
            // formatter is built.
            Locale locale = ConfigurationCompat
                    .getLocales(context.getResources().getConfiguration()).get(0);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale);
        }

        @Override
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();
            message.append(toLevelTag(record.getLevel()));
            message.append(' ');
            Date date = new Date(record.getMillis());
            message.append(dateFormat.format(date));
            message.append(' ');
            message.append(record.getMessage());

            // A stack trace follows the message after one space, so a single record can span
            // several lines in the file.
            Throwable thrown = record.getThrown();
            if (thrown != null) {
                message.append(' ');
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    thrown.printStackTrace(new PrintStream(out));
                    String stackTrace = out.toString(StandardCharsets.UTF_8.name());
                    message.append(stackTrace);
                } catch (IOException exc) {
                    Log.e("FileLogHandler", "", exc);
                }
            }

            message.append('\n');
            return message.toString();
        }
    }
}
