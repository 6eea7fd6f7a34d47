package com.calrolia.installer;

/**
 * This class defines methods for implementing a logging mechanism.
 */
public interface ILSLogger {
    /**
     * Log a message indicating information of importance.
     */
    void logInfo(String msg);

    /**
     * Log a message providing procedural trace information (like function call order for example).
     */
    void logTrace(String msg);

    /**
     * Log a message providing diagnostic information.
     */
    void logDiag(String msg);

    /**
     * Log a message about a non-fatal critical error.
     */
    void logWarn(String msg);

    /**
     * Log a message about a fatal error.
     */
    void logError(String msg);

    /**
     * Log a message about an error with a stack trace for the given exception.
     */
    void logErrorWithStack(Throwable ex, String msg);
}
