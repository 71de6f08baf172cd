/*
 * Room DAO for storage_upload_session_table. insert replaces any row with the same token. update
 * and delete match rows by token. getSession returns null when no row has that token, and
 * getAllSessions returns an empty list when the table is empty.
 */
package valmeMex.valmeMex.FileStorage;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface StorageUrlDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(StorageUploadSession session);

    @Update
    void update(StorageUploadSession session);

    @Query("DELETE FROM storage_upload_session_table WHERE token = :token")
    void delete(String token);

    @Query("DELETE FROM storage_upload_session_table")
    void deleteAll();

    @Query("SELECT * From storage_upload_session_table WHERE token = :token")
    StorageUploadSession getSession(String token);

    @Query("SELECT * From storage_upload_session_table")
    List<StorageUploadSession> getAllSessions();
}
