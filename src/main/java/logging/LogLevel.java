/*
 * Severity scale that LogHandler maps onto android.util.Log calls.
 */
package logging;

/**
 * Levels of log messages, from the least to the most severe.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
