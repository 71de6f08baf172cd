package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

/**
 * A class for storing files both in a SQLite DB as well as saving the file to internal storage.
 *
 */
public class FileStorage {

    private static FileStorage instance;
    /**
     * Separate lock object guards lazy creation of the singleton.
     */
    private static final Object singletonLocker = new Object();
    /**
     * Counts background saves in flight; waitForSavingToFinish polls it.
     */
    private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    // Private Constructor
    private FileStorage() {
    }

    // Static 'instance' method
    public static FileStorage getInstance() {
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new FileStorage();
            }
        }
        return instance;
    }

    /**
     * Saves a new token to URL mapping to the SQLite offline storage system.
     * @param context the application's context.
     * @param token the token associated with a given URL.
     * @param uri the URI associated with the given token.
     */
    public void setUriForToken(Context context, String token, Uri uri) {
        
        // Opens and closes its own helper per call, so each write pays the open cost.
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // id is the primary key; inserting an existing token throws a constraint exception.
        SQLiteStatement stmt = db.compileStatement("insert into fileassetmapping (id, fileuri) values (? ,?)");
        stmt.bindAllArgsAsStrings(new String[]{token, uri.toString()});
        stmt.execute();
        stmt.close();
        db.close();
        helper.close();
    }

    /**
     * Fetches a URI matching the token string.
     * @param context the application's context.
     * @param token the token associated with the URI.
     * @return the matching URI if it exists, otherwise null.
     */
    public Uri getUriForToken(Context context, String token) {
        AppSheetDatabaseOpenHelper helper = new AppSheetDatabaseOpenHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        SQLiteStatement stmt = db.compileStatement("select fileuri from fileassetmapping where id=?");
        try {
            stmt.bindString(1, token);
            // Throws SQLiteDoneException when no row matches, mapped to null below.
            return Uri.parse(stmt.simpleQueryForString());
        } catch (SQLiteDoneException ex) {
            return null;
        } finally {
            stmt.close();
            db.close();
            helper.close();
        }
    }

    /**
     * Saves a file to the device local storage in the background.
     * @param fileUri the URI path for the target file to save.
     * @param subDir the folder under internal storage to save into.
     * @return The file the content is being saved to in the device's local storage.
     */
    public static File saveFileToInternalStorage(final Uri fileUri, final String subDir) {
        final String filePath = StorageUtils.getInternalStoragePath(subDir, Util.fileNameFromUri(fileUri));
        final File internalStorageFile = new File(filePath);

        // Incremented before scheduling so a waiter never sees zero while this save is pending.
        currentlySavingCounter.incrementAndGet();
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                OutputStream os = null;
                try {
                    // A null stream leaves an empty file created here.
                    if (StorageUtils.createFileAndDirectoryIfMissing(internalStorageFile)) {
                        try {
                            is = StorageUtils.getInputStream(fileUri.toString());

                            if (is != null) {
                                os = new FileOutputStream(internalStorageFile);
                                byte[] data = new byte[1024];
                                int read;
                                // Loop ends on -1 at end of stream, or on a 0-byte read.
                                while ((read = is.read(data)) > 0) {
                                    os.write(data, 0, read);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            StorageUtils.tryCloseStream(is);
                            StorageUtils.tryCloseStream(os);
                        }
                    } else {
                        Logger.logDebug("Failed to created internal storage File");
                    }
                }finally {
                    // finally keeps the counter balanced even when the copy fails.
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });

        // Returned immediately; the file may still be empty or partly written.
        return internalStorageFile;
    }

    /**
     * Waits up to about one second for pending file saves to finish.
     */
    public static void waitForSavingToFinish() {
        int i = 0;
        // At most 100 sleeps of 10 ms, about one second; it returns then even if saves are still
        // running.
        while (currentlySavingCounter.get()!=0 && i++<100) {
            Logger.logDebug("FileStorage.waitForSavingToFinish: Sleeping for 10 ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
