/*
 * Uncaught-exception handler that logs the throwable and flushes the log file, then passes the
 * crash to the handler it wraps, or ends the process with status -1 when that handler is null.
 */
package valmeMex.valmeMex.helpers;

public class TopLevelExceptionHandler implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler mOriginalHandler;

    public TopLevelExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.logDebugException("top level exception caught, logging it and aborting", ex);
        Logger.flushLogFile();

        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, ex);
        } else {
            System.exit(-1);
        }
    }
}
