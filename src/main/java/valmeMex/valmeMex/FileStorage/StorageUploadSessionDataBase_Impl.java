/*
 * Implements StorageUploadSessionDataBase for Room. Room calls createOpenHelper with the builder's
 * configuration. The RoomOpenHelper delegate then either creates the table on a fresh file or
 * checks the existing table against the expected columns, and on open it stores the database and
 * starts the invalidation tracker. clearAllTables empties the single table. storageUrlDao creates
 * one StorageUrlDao_Impl per database instance, on first use, and returns that same object on
 * every later call.
 */
package valmeMex.valmeMex.FileStorage;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Written by hand in the shape Room 2.2.5's annotation processor generates (the processor is not
 * run in this build). Room.databaseBuilder finds this class by its name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StorageUploadSessionDataBase_Impl extends StorageUploadSessionDataBase {
  // volatile, so the double-checked locking in storageUrlDao never hands out a DAO that is only
  // partly built.
  private volatile StorageUrlDao _storageUrlDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) must match the version in the @Database annotation. Room compares the first hash
    // string with the one stored in room_master_table and refuses to open the file when they
    // differ.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns here must match StorageUploadSession and the TableInfo in onValidateSchema.
        // The boolean hasAutomaticUpdate is stored as INTEGER NOT NULL, and token is the NOT NULL
        // primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `storage_upload_session_table` (`token` TEXT NOT NULL, `url` TEXT, `status` TEXT, `appGuid` TEXT, `sessionUri` TEXT, `localPath` TEXT, `hasAutomaticUpdate` INTEGER NOT NULL, PRIMARY KEY(`token`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on id 42 keeps exactly one row, which holds the same identity hash
        // that is passed to RoomOpenHelper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '500498e005baa77d63af24e260498239')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `storage_upload_session_table`");
        // mCallbacks holds the callbacks added through the database builder; when none were added
        // it may be null, which is why each loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialized, because the tracker
        // works on the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs on an existing file instead of createAllTables and rejects it when its table does not
      // match the entity.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsStorageUploadSessionTable = new HashMap<String, TableInfo.Column>(7);
        // The Column arguments are name, type, notNull, position in the primary key and default
        // value. token is (true, 1) as the only key column, while nullable columns such as url are
        // (false, 0).
        _columnsStorageUploadSessionTable.put("token", new TableInfo.Column("token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageUploadSessionTable.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageUploadSessionTable.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageUploadSessionTable.put("appGuid", new TableInfo.Column("appGuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageUploadSessionTable.put("sessionUri", new TableInfo.Column("sessionUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageUploadSessionTable.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorageUploadSessionTable.put("hasAutomaticUpdate", new TableInfo.Column("hasAutomaticUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorageUploadSessionTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorageUploadSessionTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorageUploadSessionTable = new TableInfo("storage_upload_session_table", _columnsStorageUploadSessionTable, _foreignKeysStorageUploadSessionTable, _indicesStorageUploadSessionTable);
        final TableInfo _existingStorageUploadSessionTable = TableInfo.read(_db, "storage_upload_session_table");
        // Any difference fails validation, for example a missing localPath column or url becoming
        // NOT NULL. The message then shows both the expected and the found table.
        if (! _infoStorageUploadSessionTable.equals(_existingStorageUploadSessionTable)) {
          return new RoomOpenHelper.ValidationResult(false, "storage_upload_session_table(valmeMex.valmeMex.FileStorage.StorageUploadSession).\n"
                  + " Expected:\n" + _infoStorageUploadSessionTable + "\n"
                  + " Found:\n" + _existingStorageUploadSessionTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "500498e005baa77d63af24e260498239", "acd272b5e0dab6016e34741d64c82ed4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so it is whichever SQLite open helper factory the
    // Room builder was set up with.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only storage_upload_session_table is observed; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "storage_upload_session_table");
  }

  @Override
  public void clearAllTables() {
    // Room skips this check when the builder allowed main-thread queries, which
    // StorageUploadSessionDataBase's builder does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `storage_upload_session_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally, after the transaction has ended, to write back
      // the WAL and shrink the file. VACUUM fails inside a transaction, hence the inTransaction
      // check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public StorageUrlDao storageUrlDao() {
    // Once the DAO exists, calls return it without taking the lock.
    if (_storageUrlDao != null) {
      return _storageUrlDao;
    } else {
      synchronized(this) {
        if(_storageUrlDao == null) {
          _storageUrlDao = new StorageUrlDao_Impl(this);
        }
        return _storageUrlDao;
      }
    }
  }
}
