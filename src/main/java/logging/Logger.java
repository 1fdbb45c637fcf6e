/*
 * Static logging front end that forwards every call, with its level and an optional throwable, to
 * a single swappable LogHandler. A LogHandler subclass passed to setOutput receives all later
 * messages.
 */
package logging;

import java.util.Objects;

/**
 * The app's log. Writes to android.util.Log until {@link #setOutput} hands it another handler.
 */
public final class Logger {

    /**
     * Declared volatile so that a handler set on one thread is seen by logging calls on other
     * threads without locking.
     */
    private static volatile LogHandler output = new LogHandler();

    private Logger() {
    }

    public static void setOutput(LogHandler handler) {
        // A null handler is rejected, so output is never null and the log methods need no check.
        output = Objects.requireNonNull(handler);
    }

    public static LogHandler getOutput() {
        return output;
    }

    public static void verbose(String tag, String msg) {
        output.log(LogLevel.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        output.log(LogLevel.DEBUG, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        output.log(LogLevel.INFO, tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        output.log(LogLevel.WARNING, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        output.log(LogLevel.WARNING, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        output.log(LogLevel.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        output.log(LogLevel.ERROR, tag, msg, tr);
    }
}
