/*
 * Routes each level to the matching android.util.Log call and returns that call's result.
 */
package logging;

import android.util.Log;

/**
 * Receives the messages of {@link Logger}. This one writes them to android.util.Log.
 */
public class LogHandler {

    public int log(LogLevel level, String tag, String msg, Throwable tr) {
        // ERROR, and any level not listed, goes to Log.e. tr may be null.
        switch (level) {
        case VERBOSE: return Log.v(tag, msg, tr);
        case DEBUG: return Log.d(tag, msg, tr);
        case INFO: return Log.i(tag, msg, tr);
        case WARNING: return Log.w(tag, msg, tr);
        default: return Log.e(tag, msg, tr);
        }
    }
}
