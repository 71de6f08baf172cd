/*
 * Sets up process-wide state when the app process starts, in a fixed order inside onCreate. The
 * static context is stored before anything else, so any class that calls getContext, such as
 * StorageUploadSessionDataBase and Toaster, gets the application context rather than null. Logging
 * comes next, then the crash handlers, then Stetho. The dumpapp command listeners are attached to
 * their plugin singletons before Stetho receives those plugins. The cache listener reads the
 * CachedFilesForTemplate table straight through SQLite, and the clear command goes through the
 * shared OfflineCache instance.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.LogDumpAppPlugin;
import valmeMex.valmeMex.debug.NotificationDumpAppPlugin;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;
import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;

/**
 * Starts the process-wide services: the log file, the top level exception handler, Crashlytics and
 * Stetho with the app's dumpapp plugins. The js and page plugins get their targets from
 * WebViewActivity.onStart.
 */
public class AppSheetApplication extends Application {

    /**
     * Null until onCreate runs; the field is static so that classes without a Context of their own
     * can reach the application context.
     */
    private static Context context;

    /**
     * The application context, set first thing in onCreate.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * Uses the Context that is passed in, not the static field, so it also works before onCreate
     * has stored that field.
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept instead of this, so the stored reference does not depend
        // on any activity.
        context = getApplicationContext();

        // A FileNotFoundException from Logger.init is only printed, and startup goes on with the
        // remaining steps.
        try {
            Logger.init(this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Logger.logStartupDelimiter();

        // The current default handler is read before the new one is installed and is handed to it;
        // reading it after the set call would return the new handler itself.
        Thread.setDefaultUncaughtExceptionHandler(
                new TopLevelExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

        CrashlyticsHelper.startIfNotDebugAndNotWhitelabel(this);

        initializeStetho();
    }

    private void initializeStetho() {
        // The listeners are attached before the plugin instances are given to Stetho below, so a
        // dumpapp command that reaches these plugins already has a listener.
        NotificationDumpAppPlugin.getInstance().setListener(createNotificationDumpAppPluginListener());
        OfflineCacheDumpAppPlugin.setListener(createCacheCommandListener());

        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(new DumperPluginsProvider() {
                    @Override
                    public Iterable<DumperPlugin> get() {
                        // The builder starts with Stetho's stock plugins and then adds the app's
                        // plugins; four of them come from getInstance, and LogDumpAppPlugin is
                        // created anew each time get runs.
                        return new Stetho.DefaultDumperPluginsBuilder(AppSheetApplication.this)
                                .provide(JavascriptInterfaceDumpAppPlugin.getInstance())
                                .provide(new LogDumpAppPlugin())
                                .provide(NotificationDumpAppPlugin.getInstance())
                                .provide(OfflineCacheDumpAppPlugin.getInstance())
                                .provide(PageDumpAppPlugin.getInstance())
                                .finish();
                    }
                })
                .build());
    }

    /**
     * "notification list-subscriptions": one subscribed app id per line, across all galleries.
     */
    private NotificationDumpAppPlugin.NotificationDumpAppPluginListener createNotificationDumpAppPluginListener() {
        return new NotificationDumpAppPlugin.NotificationDumpAppPluginListener() {
            @Override
            public void doListSubscriptions(PrintStream writer) {
                // A new persistence layer is built for each command; when there are no
                // subscriptions, nothing is printed.
                for (String appId : new NotificationSubscriptionPersistenceLayer(context).getAllNotificationSubscriptions()) {
                    writer.println(appId);
                }
            }
        };
    }

    /**
     * "cache list" prints one line per cached url: template, url, mime type and file path (both
     * null until the download succeeded). "cache print <file path>" writes that file's contents.
     * "cache clear" empties the offline cache.
     */
    private OfflineCacheDumpAppPlugin.CacheCommandListener createCacheCommandListener() {
        return new OfflineCacheDumpAppPlugin.CacheCommandListener() {
            @Override
            public void doList(PrintStream printStream) {
                // Opens its own database handle through the helper, which is closed again once the
                // rows are printed.
                SQLiteDatabase db = new AppSheetDatabaseOpenHelper(context).getReadableDatabase();
                Cursor cursor = db.rawQuery("Select TemplateId, Url, MimeType, FileName from CachedFilesForTemplate Order By TemplateId", new String[0]);
                while (cursor.moveToNext()) {
                    printStream.println(cursor.getString(0) + " " + cursor.getString(1) + " "
                            + cursor.getString(2) + " " + cursor.getString(3));
                }
                cursor.close();
                db.close();
            }

            @Override
            public void doPrint(String fileName, PrintStream printStream) {
                // try-with-resources closes the file on every path; IOUtils.copy passes the bytes
                // through unchanged, and the println ends the output with a line break.
                try (InputStream file = new FileInputStream(fileName)) {
                    IOUtils.copy(file, printStream);
                    printStream.println();
                } catch (IOException e) {
                    // A path that does not exist throws FileNotFoundException, which is an
                    // IOException, so it is reported here together with its message.
                    printStream.println("could not read " + fileName + ": " + e.getMessage());
                }
            }

            @Override
            public void doClear(PrintStream printStream) {
                // getInstance hands out the one cache MainActivity and the PDF viewer use too.
                OfflineCache.getInstance(context).clearCache(context);
                printStream.println("cleared offline cache");
            }
        };
    }
}
