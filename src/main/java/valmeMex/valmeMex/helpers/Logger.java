/*
 * Keeps a size-capped log file in the app's files directory and mirrors messages to logcat when
 * shouldLog is set, and through logDebug to CrashlyticsHelper. Every file operation, from trimming
 * and opening to writing, flushing and printing the logo, is posted as a task to
 * GenericBackgroundThread. Writes are dropped while initialized is false. init posts a trim of the
 * old file, then a task that opens an appending writer and stores the context that the logo task
 * later needs. The shared writer, context and flag are static, and lock guards them only during
 * initialization.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class Logger {

    private static final String APPSHEET_LOGO_ASSET_FILE_NAME = "appsheet-text-logo.txt";
    private static final String LOG_FILE_NAME = "android-appsheet.log";
    private static final String TEMP_LOG_FILE_NAME = "android-appsheet-temp.log";
    private static final String STARTUP_DELIMITER = "**** application is starting ****";

    private static Context context;
    private static OutputStreamWriter logWriter;
    private final static Object lock = new Object();
    /**
     * Set once by init's task and never cleared; every write and flush task checks it first and
     * returns when it is false.
     */
    private static boolean initialized = false;

    // set to true to also write logs to logcat
    private static boolean shouldLog = false;
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; the trim keeps at most this many bytes from the end of
     * the file.
     */
    private static final int MAX_LOG_FILE_SIZE = 1024*1024*5;

    private Logger() {
    }

    public static String getPathToLogFile(Context context) {
        return Util.combinePaths(context.getFilesDir().getAbsolutePath(), Logger.LOG_FILE_NAME);
    }

    private static String getPathToTempLogFile(Context context) {
        return Util.combinePaths(context.getFilesDir().getAbsolutePath(), Logger.TEMP_LOG_FILE_NAME);
    }

    /**
     * Runs as its own queued task; init queues it before its own task, so the trim happens before
     * the writer opens.
     */
    private static void ensureLogFileIsNotTooBig(final Context context) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                File outputLogFile = new File(getPathToLogFile(context));
                // Trims only when the file exists and is over the cap.
                if (!outputLogFile.exists() || (outputLogFile.length() <= MAX_LOG_FILE_SIZE)) {
                    return;
                }

                // Example: a 6,000,000-byte file skips 757,120 bytes and keeps the last 5,242,880,
                // so the kept part can start in the middle of a line.
                long totalBytesToSkip = outputLogFile.length() - MAX_LOG_FILE_SIZE;

                InputStream existingLogFile;
                try {
                    existingLogFile = new FileInputStream(getPathToLogFile(context));
                } catch (FileNotFoundException e) {
                    Log.d(Logger.LOG_TAG, "output log file not found");
                    return;
                }

                // Advances the stream one byte per read() call; on any read error the stream is
                // closed and the log file is left untouched.
                for (long i = 0; i < totalBytesToSkip; i++) {
                    try {
                        existingLogFile.read();
                    } catch (Exception e) {
                        Log.d(Logger.LOG_TAG, "failed to skip bytes from beginning of log file");
                        IOUtils.closeQuietly(existingLogFile);
                        return;
                    }
                }

                try {
                    // The tail is copied to the temp file and both streams are closed before the
                    // original is deleted and the temp file is moved onto its path with Guava's
                    // Files.move.
                    try (InputStream tail = existingLogFile;
                         FileOutputStream tempLogFile = new FileOutputStream(getPathToTempLogFile(context))) {
                        IOUtils.copy(tail, tempLogFile);
                    }
                    new File(getPathToLogFile(context)).delete();
                    Files.move(
                            new File(getPathToTempLogFile(context)), new File(getPathToLogFile(context)));
                } catch (IOException e) {
                    Log.d(Logger.LOG_TAG, "failed to swap temp file for real file");
                }

            }
        });
    }

    public static void init(Context context) throws FileNotFoundException {
        ensureLogFileIsNotTooBig(context);
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                // If opening the file throws, the exception is swallowed and initialized stays
                // false, so every later write is dropped.
                try {
                    synchronized (lock) {
                        // A second init call finds initialized set and returns, keeping the first
                        // writer and context.
                        if (initialized) return;

                        // Opens the file in append mode, so the runs before this one are kept.
                        FileOutputStream logFile = new FileOutputStream(getPathToLogFile(context), true);
                        logWriter = new OutputStreamWriter(logFile);
                        Logger.context = context;

                        initialized = true;
                    }
                } catch (Exception ex) {
                    // ignored
                }
            }
        });
    }

    public static final String LOG_TAG = "android-appsheet";

    /**
     * Used to delimit startup logs from future logs.
     */
    public static void logStartupDelimiter() {
        if (shouldLog) Log.d(LOG_TAG, STARTUP_DELIMITER);
        // The delimiter is wrapped in newlines and timestamped by logToFile, so it stands on its
        // own line; the logo lines follow as separate tasks.
        logToFile("\n" + STARTUP_DELIMITER + "\n");
        logAppSheetLogo();
    }

    public static void logDebug(String message) {
        // log to file and Android monitor
        if (shouldLog) Log.d(LOG_TAG, message);

        // The message goes to the file and to CrashlyticsHelper whatever shouldLog is; shouldLog
        // only controls logcat.
        logToFile(message);
        CrashlyticsHelper.log(message);
    }

    public static void logDebugException(String message, Throwable t) {
        // The throwable is reported to both tracking helpers before any local logging, whatever
        // shouldLog is.
        MixPanel.getInstance().trackException(t);
        CrashlyticsHelper.logException(t);

        // log to file and Android monitor
        if (shouldLog) {
            Log.d(LOG_TAG, message + "\n" + t.getMessage());
            Log.d(LOG_TAG, Util.getStackTrace(t));
        }

        logToFile(message, t);
    }

    private static String getTimestamp() {
        Date now = new Date();
        // java.sql.Timestamp.toString gives yyyy-mm-dd hh:mm:ss with fractional seconds, which is
        // then wrapped in square brackets.
        return "[" + new Timestamp(now.getTime()).toString() + "]";
    }

    private static void logToFile(String message) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) return;

                try {
                    // Each message gets its own timestamp and newline; flushLogFile posts a
                    // separate flush task rather than flushing here.
                    logWriter.write(getTimestamp() + " " + message + "\n");
                    flushLogFile();
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "failed to write to log file...");
                }
            }
        });
    }

    private static void logToFile(final String message, final Throwable t) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) return;

                try {
                    // These calls post two more tasks, so the message and the stack trace are
                    // written later with separate timestamps, and the flushLogFile call below
                    // posts yet another task.
                    logToFile(message);
                    logToFile(Util.getStackTrace(t));
                    flushLogFile();
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "failed to write to log file");
                }
            }
        });
    }

    static void flushLogFile() {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) return;

                try {
                    logWriter.flush();
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "failed to flush log file");
                }
            }
        });
    }

    /**
     * @return the whole contents of the log file, in order.
     * !!!! This method could lead to out of memory exceptions since it loads the whole
     * file into memory and will be very slow. !!!!
     */
    public static String getLogFromBeginningUNSAFE() throws IOException {
        flushLogFile();  // there could be pending writes to the file
        // Uses the application context, which exists even before init has completed.
        FileInputStream fis = new FileInputStream(getPathToLogFile(AppSheetApplication.getContext()));
        StringWriter sw = new StringWriter();
        try {
            // IOUtils.copy decodes the bytes into the StringWriter, and fis is closed in finally
            // even when the copy throws.
            IOUtils.copy(fis, sw);
        } finally {
            fis.close();
        }
        return sw.toString();
    }

    public static void logAppSheetLogo() {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                String appSheetLogo;
                // Uses the static context set by init, so this task must run after init's task;
                // try-with-resources closes the asset stream.
                try (InputStream logo = context.getAssets().open(APPSHEET_LOGO_ASSET_FILE_NAME)) {
                    appSheetLogo = IOUtils.toString(logo);
                } catch (IOException e) {
                    logDebugException("could not print appsheet logo", e);
                    return;
                }

                // Each logo line goes through logDebug, so each is timestamped in the file and
                // also sent to CrashlyticsHelper.
                String[] logoLines = appSheetLogo.split("\n");
                for (String line : logoLines) {
                    logDebug(line);
                }
            }
        });
    }
}
