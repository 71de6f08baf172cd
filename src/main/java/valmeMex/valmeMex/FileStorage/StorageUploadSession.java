package valmeMex.valmeMex.FileStorage;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One file handed to FireBaseStorageHelper, keyed by the photo/file token the page knows it by.
 * The fields are public because StorageUrlDao_Impl reads and writes them directly.
 */
@Entity(tableName = "storage_upload_session_table")
public class StorageUploadSession {

    /**
     * The primary key; inserting another session with the same token replaces the whole row.
     */
    @PrimaryKey
    @NonNull
    private String token;

    // download URL of the uploaded object, null until the upload succeeded
    public String url;

    // one of FireBaseStorageHelper.STATUS_*
    public String status;

    public String appGuid;

    public String sessionUri;

    // the file on this device, used to serve the photo while (and after) it uploads
    public String localPath;

    /**
     * Kept as a NOT NULL INTEGER column, 0 or 1.
     */
    public boolean hasAutomaticUpdate;

    /**
     * The token must not be null, as it is the primary key.
     */
    public StorageUploadSession(@NonNull String token) {
        this.token = token;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "StorageUploadSession{token=" + token
                + ", url=" + url
                + ", status=" + status
                + ", appGuid=" + appGuid
                + ", sessionUri=" + sessionUri
                + ", localPath=" + localPath
                + ", hasAutomaticUpdate=" + hasAutomaticUpdate
                + "}";
    }
}
