package valmeMex.valmeMex.FileStorage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;

/**
 * Uploads files to Firebase Storage through its REST API and looks up download URLs.
 * The bucket's base URL is the system property valmeMex.storageBaseUrl, read at each request, or
 * the app's bucket when it is not set. Objects are named "appGuid/fileName".
 *
 *   upload:   POST <base>/o?uploadType=media&name=<encoded name>   (body: the file)
 *   metadata: GET  <base>/o/<encoded name>
 *   download: <base>/o/<encoded name>?alt=media&token=<downloadTokens>
 */
public class FireBaseStorageHelper {

    public static final String STORAGE_BASE_URL_PROPERTY = "valmeMex.storageBaseUrl";
    private static final String DEFAULT_STORAGE_BASE_URL = "https://firebasestorage.googleapis.com/v0/b/valmemex.appspot.com";

    public static final String STATUS_UPLOADING = "uploading";
    public static final String STATUS_UPLOADED = "uploaded";
    public static final String STATUS_FAILED = "failed";
    public static final String MISSING_AUTH_TOKEN = "missing_auth_token";

    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /**
     * Only read or written inside the synchronized getInstance.
     */
    private static FireBaseStorageHelper instance;

    private final OkHttpClient client = new OkHttpClient();

    // value of the Authorization header, null when storage auth was not set or was revoked
    private volatile String authToken;

    public interface GetFileDownloadUrlListener {
        void onSuccess(String url);

        void onFailure(String status);
    }

    private FireBaseStorageHelper() {
    }

    /**
     * Synchronized so two threads cannot both build an instance, each with its own OkHttpClient.
     */
    public static synchronized FireBaseStorageHelper getInstance() {
        if (instance == null) {
            instance = new FireBaseStorageHelper();
        }
        return instance;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void revokeStorageAuth() {
        this.authToken = null;
    }

    /**
     * Records an upload session for the token (so the file is served from its local path) and
     * uploads the file in the background, storing the download URL and the status in the session.
     */
    public void processFile(final File file, final String token, final String appGuid, final boolean hasAutomaticUpdate) {
        // With no file or token no session is stored and nothing is uploaded; only a debug line is
        // logged.
        if (file == null || token == null) {
            Logger.logDebug("FireBaseStorageHelper.processFile: no file or token, nothing to upload");
            return;
        }
        final StorageUploadSession session = new StorageUploadSession(token);
        session.localPath = file.getAbsolutePath();
        session.appGuid = appGuid;
        session.hasAutomaticUpdate = hasAutomaticUpdate;
        session.status = STATUS_UPLOADING;
        // Stored before the upload starts so getLocalPath finds the file right away. With the
        // REPLACE insert, a token seen again resets its row to uploading with no url.
        StorageUploadSessionDataBase.getDao().insert(session);

        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                upload(file, session);
            }
        });
    }

    private void upload(File file, StorageUploadSession session) {
        // Without an appGuid the object sits at the bucket root under the bare file name.
        String name = session.appGuid == null ? file.getName() : session.appGuid + "/" + file.getName();
        // Guessed from the extension only, e.g. "photo.jpg" gives "image/jpeg"; an unknown
        // extension falls back to octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null) {
            contentType = DEFAULT_CONTENT_TYPE;
        }
        Request request = withAuth(new Request.Builder()
                .url(getBaseUrl() + "/o?uploadType=media&name=" + encode(name))
                .post(RequestBody.create(MediaType.parse(contentType), file)))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("upload answered " + response.code());
            }
            session.url = downloadUrl(new JSONObject(response.body().string()));
            session.status = STATUS_UPLOADED;
            Logger.logDebug("FireBaseStorageHelper: uploaded " + name);
        } catch (IOException | JSONException e) {
            session.status = STATUS_FAILED;
            Logger.logDebugException("FireBaseStorageHelper: failed to upload " + name, e);
        }
        // Reached after success and after both caught failures, so in those cases the stored
        // status leaves "uploading".
        StorageUploadSessionDataBase.getDao().update(session);
    }

    /**
     * Asks the storage server for the download URL of the object fileId ("appGuid/fileName").
     * The listener is called on a background thread, or right away without an auth token.
     */
    public void getFileDownloadUrl(final String fileId, final GetFileDownloadUrlListener listener) {
        // Checked on the caller's thread, so this failure reaches the listener before
        // getFileDownloadUrl returns.
        if (authToken == null) {
            listener.onFailure(MISSING_AUTH_TOKEN);
            return;
        }
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                Request request = withAuth(new Request.Builder()
                        .url(getBaseUrl() + "/o/" + encode(fileId)))
                        .build();
                String url;
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        // The status names the HTTP code, e.g. "http 404".
                        listener.onFailure("http " + response.code());
                        return;
                    }
                    url = downloadUrl(new JSONObject(response.body().string()));
                } catch (IOException | JSONException e) {
                    Logger.logDebugException("FireBaseStorageHelper: failed to get the metadata of " + fileId, e);
                    listener.onFailure("unknown");
                    return;
                }
                // Called after the response has been closed.
                listener.onSuccess(url);
            }
        });
    }

    private Request.Builder withAuth(Request.Builder builder) {
        // Read once so a revoke between the check and the header cannot pass null into the
        // request.
        String token = authToken;
        if (token != null) {
            builder.header("Authorization", token);
        }
        return builder;
    }

    /**
     * The download URL of the object an upload or metadata answer describes; with the first of its
     * download tokens when it has any.
     */
    private static String downloadUrl(JSONObject metadata) throws JSONException {
        // A missing "name" throws JSONException. E.g. name "abc/photo.jpg" gives
        // <base>/o/abc%2Fphoto.jpg?alt=media.
        String url = getBaseUrl() + "/o/" + encode(metadata.getString("name")) + "?alt=media";
        String tokens = metadata.optString("downloadTokens", "");
        if (!tokens.isEmpty()) {
            // downloadTokens is comma separated; "t1,t2" appends &token=t1.
            url += "&token=" + encode(tokens.split(",")[0]);
        }
        return url;
    }

    private static String getBaseUrl() {
        // One trailing slash is dropped so "<base>/o" never has a double slash, e.g. ".../b/x/"
        // becomes ".../b/x".
        String base = System.getProperty(STORAGE_BASE_URL_PROPERTY, DEFAULT_STORAGE_BASE_URL);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    // percent-encodes everything but letters, digits and -_.*, "/" included, as Firebase expects
    private static String encode(String value) {
        try {
            // URLEncoder writes a space as "+" (form encoding); the path needs "%20", so "a b"
            // becomes "a%20b".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this cannot be reached.
            throw new AssertionError(e);
        }
    }
}
