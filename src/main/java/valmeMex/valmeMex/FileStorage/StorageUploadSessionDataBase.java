package valmeMex.valmeMex.FileStorage;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.List;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * Room database of the upload sessions. One instance is built lazily on the application context.
 * Main-thread queries are allowed because the static helpers below are synchronous and are called
 * from whatever thread the caller is on (WebView bridge and request threads, the thread pool).
 */
@Database(entities = {StorageUploadSession.class}, version = 1)
public abstract class StorageUploadSessionDataBase extends RoomDatabase {

    // Changing the file name makes the app open a new, empty database.
    private static final String DATABASE_NAME = "storage_upload_session.db";

    // Volatile for the double-checked locking below; without it another thread could see a
    // half-built instance.
    private static volatile StorageUploadSessionDataBase instance;

    public abstract StorageUrlDao storageUrlDao();

    public static StorageUploadSessionDataBase getInstance() {
        if (instance == null) {
            synchronized (StorageUploadSessionDataBase.class) {
                if (instance == null) {
                    // Needs AppSheetApplication.onCreate to have run, because getContext is null
                    // before that.
                    instance = Room.databaseBuilder(AppSheetApplication.getContext(),
                            StorageUploadSessionDataBase.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    // Each call goes through getInstance; the database object caches its dao.
    public static StorageUrlDao getDao() {
        return getInstance().storageUrlDao();
    }

    /**
     * The local path of the session of this token, or null when there is no such session (yet).
     */
    public static String getLocalPath(String token) {
        StorageUploadSession session = getDao().getSession(token);
        return session == null ? null : session.localPath;
    }

    /**
     * Deletes the sessions of one app.
     */
    public static void clearStorage(String appGuid) {
        StorageUrlDao dao = getDao();
        // Loads every session and deletes the matches one by one, outside a transaction. A null
        // appGuid clears the sessions stored without one.
        for (StorageUploadSession session : dao.getAllSessions()) {
            if (appGuid == null ? session.appGuid == null : appGuid.equals(session.appGuid)) {
                dao.delete(session.getToken());
            }
        }
        Logger.logDebug("StorageUploadSessionDataBase: cleared sessions of app " + appGuid);
    }

    public static void printStorage() {
        List<StorageUploadSession> sessions = getDao().getAllSessions();
        Logger.logDebug("StorageUploadSessionDataBase: " + sessions.size() + " session(s)");
        for (StorageUploadSession session : sessions) {
            Logger.logDebug(session.toString());
        }
    }
}
