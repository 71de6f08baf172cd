package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

/**
 * Handles easy database opening and creation of SQLite databases.
 *
 */
public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "appsheet";
    /**
     * Raising this triggers onUpgrade on existing installs.
     */
    private static final int DB_VERSION = 5;
    private Context context;

    /**
     * Enables creation of a SQLite helper object using a context object.
     * @param context the context of the application.
     */
    public AppSheetDatabaseOpenHelper(Context context) {
        // The database is opened lazily on first getReadable or getWritable call.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Creates all required SQLite tables.
     * @param db the application's database object.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create the assetmapping table.
        db.execSQL("CREATE TABLE IF NOT EXISTS assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))");
        // Create the fileassetmapping table.
        db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");

        // Create the AppsSubscribedForNotifications table.
        db.execSQL("CREATE TABLE IF NOT EXISTS AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))");

        // Initialize the CachedFilesForTemplate Table
        db.execSQL("CREATE TABLE CachedFilesForTemplate ("
                + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "TemplateId TEXT COLLATE NOCASE, "
                + "Url TEXT COLLATE NOCASE, "
                + "MimeType text TEXT COLLATE NOCASE, "
                + "FileName TEXT COLLATE NOCASE)");

        // Index speeds lookups by TemplateId; unlike the first three tables, these statements lack
        // IF NOT EXISTS and fail if the table already exists.
        db.execSQL("CREATE INDEX TemplateNameIDX ON CachedFilesForTemplate (TemplateId)");

        // Initialize the current URL table.
        db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
        // Seeds a single row so the URL can later be updated in place rather than inserted.
        db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");

        db.execSQL("DELETE FROM CachedFilesForTemplate");

    }

    /**
     * Upgrades the database schema to a newer version.
     * @param db the application database.
     * @param oldVersion the old version of the database.
     * @param newVersion the new version of the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SchemaVersion table decides between the two upgrade paths; if the query fails,
        // schemaVersion stays null.
        Long schemaVersion = null;
        try {
            schemaVersion = db.compileStatement("SELECT Version FROM SchemaVersion").simpleQueryForLong();
        } catch (Exception ex) {}


        // Without SchemaVersion, only the fileassetmapping table is added for databases older than
        // version 5.
        if (schemaVersion == null) {
            if (oldVersion < newVersion) {
                Logger.logDebug(String.format("upgrading from database version %s to version %s", oldVersion, newVersion));
                if (oldVersion < 5) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
                }
            }
        } else {
            // Steps run in order and each raises schemaVersion, so a database at 1 applies both
            // steps.
            if (schemaVersion < 2L) {
                db.compileStatement("CREATE TABLE CurrentUrl (Url TEXT)").execute();
                db.compileStatement("INSERT INTO CurrentUrl (Url) VALUES ('')").execute();
                schemaVersion = 2L;
            }
            if (schemaVersion < 3L) {
                db.compileStatement("DELETE FROM CachedFilesForTemplate").execute();
                File cacheFolder = new File(OfflineCache.getOfflineCachePath(context));
                // list() returns null if the directory is missing or unreadable; then there is
                // nothing to delete.
                for (String childFileName : ArrayUtils.nullToEmpty(cacheFolder.list())) {
                    Logger.logDebug("Deleting " + childFileName);
                    new File(Util.combinePaths(OfflineCache.getOfflineCachePath(context), childFileName)).delete();
                }
                schemaVersion = 3L;
            }
            // fileassetmapping is added below version 5, as on the path without SchemaVersion.
            if (oldVersion < 5) {
                db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
            }
        }
    }
}
