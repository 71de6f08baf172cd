/*
 * Persists upload-session records in the SQLite table storage_upload_session_table through Room,
 * with each row found by its token column. Insert and update go through entity adapters that bind
 * the seven session fields to positional parameters, and deletes reuse shared prepared statements.
 * Reads map cursor rows back into StorageUploadSession objects. Every write runs in its own
 * transaction on the RoomDatabase given to the constructor, and every method first asserts it is
 * not being called from inside a suspending transaction. Reads return null or an empty list when
 * nothing matches.
 */
package valmeMex.valmeMex.FileStorage;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StorageUrlDao_Impl implements StorageUrlDao {
  /**
   * Database that owns every transaction and statement used here; the adapters and shared
   * statements below are bound to it at construction.
   */
  private final RoomDatabase __db;

  /**
   * Runs INSERT OR REPLACE, so inserting a session whose token already exists overwrites that row
   * instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStorageUploadSession;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStorageUploadSession;

  /**
   * Shared statements are acquired before each use and released afterwards, so one compiled
   * statement is reused across calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StorageUrlDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStorageUploadSession = new EntityInsertionAdapter<StorageUploadSession>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 7 in bind() below; adding a column means
        // changing the list and the indexes together.
        return "INSERT OR REPLACE INTO `storage_upload_session_table`(`token`,`url`,`status`,`appGuid`,`sessionUri`,`localPath`,`hasAutomaticUpdate`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StorageUploadSession value) {
        // Each string is checked and bound as SQL NULL when absent, because null is never passed
        // to bindString here.
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.status == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.status);
        }
        if (value.appGuid == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.appGuid);
        }
        if (value.sessionUri == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.sessionUri);
        }
        if (value.localPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.localPath);
        }
        final int _tmp;
        // The boolean is stored as an integer, 1 for true and 0 for false; the readers below turn
        // any non-zero value back into true.
        _tmp = value.hasAutomaticUpdate ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    this.__updateAdapterOfStorageUploadSession = new EntityDeletionOrUpdateAdapter<StorageUploadSession>(__db) {
      @Override
      public String createQuery() {
        // Rewrites every column of the row whose token matches parameter 8; OR ABORT stops the
        // statement if it breaks a table constraint.
        return "UPDATE OR ABORT `storage_upload_session_table` SET `token` = ?,`url` = ?,`status` = ?,`appGuid` = ?,`sessionUri` = ?,`localPath` = ?,`hasAutomaticUpdate` = ? WHERE `token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StorageUploadSession value) {
        if (value.getToken() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getToken());
        }
        if (value.url == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.url);
        }
        if (value.status == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.status);
        }
        if (value.appGuid == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.appGuid);
        }
        if (value.sessionUri == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.sessionUri);
        }
        if (value.localPath == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.localPath);
        }
        final int _tmp;
        _tmp = value.hasAutomaticUpdate ? 1 : 0;
        stmt.bindLong(7, _tmp);
        // The token is bound a second time for the WHERE clause, from the same getter as parameter
        // 1, so an update never changes a row's token.
        if (value.getToken() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getToken());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM storage_upload_session_table WHERE token = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM storage_upload_session_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final StorageUploadSession session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
      // rolls the write back.
      __insertionAdapterOfStorageUploadSession.insert(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final StorageUploadSession session) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A session whose token matches no row updates nothing and raises no error.
      __updateAdapterOfStorageUploadSession.handle(session);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String token) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    // A null token binds NULL, and "token = NULL" matches no row in SQL, so delete(null) removes
    // nothing.
    if (token == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, token);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs in finally after endTransaction, so the shared statement is returned even
      // when the delete throws.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public StorageUploadSession getSession(final String token) {
    // The token is bound as a parameter rather than spliced into the SQL text.
    final String _sql = "SELECT * From storage_upload_session_table WHERE token = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (token == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, token);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column positions are looked up by name once, before any row is read; a missing column
      // throws IllegalArgumentException.
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "appGuid");
      final int _cursorIndexOfSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionUri");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfHasAutomaticUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAutomaticUpdate");
      final StorageUploadSession _result;
      // Only the first row is read; any further rows with the same token are ignored, and no
      // matching row gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        // The token goes through the constructor, while the other fields are assigned directly.
        _result = new StorageUploadSession(_tmpToken);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.status = _cursor.getString(_cursorIndexOfStatus);
        _result.appGuid = _cursor.getString(_cursorIndexOfAppGuid);
        _result.sessionUri = _cursor.getString(_cursorIndexOfSessionUri);
        _result.localPath = _cursor.getString(_cursorIndexOfLocalPath);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasAutomaticUpdate);
        _result.hasAutomaticUpdate = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and query are released in finally on both the return path and the exception path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StorageUploadSession> getAllSessions() {
    final String _sql = "SELECT * From storage_upload_session_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAppGuid = CursorUtil.getColumnIndexOrThrow(_cursor, "appGuid");
      final int _cursorIndexOfSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionUri");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfHasAutomaticUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAutomaticUpdate");
      // The list is sized to the row count; an empty table yields an empty list, never null.
      final List<StorageUploadSession> _result = new ArrayList<StorageUploadSession>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StorageUploadSession _item;
        final String _tmpToken;
        _tmpToken = _cursor.getString(_cursorIndexOfToken);
        _item = new StorageUploadSession(_tmpToken);
        _item.url = _cursor.getString(_cursorIndexOfUrl);
        _item.status = _cursor.getString(_cursorIndexOfStatus);
        _item.appGuid = _cursor.getString(_cursorIndexOfAppGuid);
        _item.sessionUri = _cursor.getString(_cursorIndexOfSessionUri);
        _item.localPath = _cursor.getString(_cursorIndexOfLocalPath);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasAutomaticUpdate);
        _item.hasAutomaticUpdate = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
