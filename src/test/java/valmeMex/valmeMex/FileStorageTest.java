/*
 * One Robolectric test of the upload path for taken photos and chosen files when the page says the
 * firebaseImages rollout is on. It borrows DeviceJobsTest's fake camera and file apps and its
 * Files provider. Each copy lands under the files directory in the app guid's folder and becomes a
 * StorageUploadSession row. The test polls that row until its status is "uploaded", then downloads
 * its URL to compare bytes. It also checks getFileStorageUrl answers, the printUrlStorage log
 * output, and that clearing storage removes both sessions.
 */
package valmeMex.valmeMex;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import javax.imageio.ImageIO;

import valmeMex.valmeMex.FileStorage.StorageUploadSession;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.Logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: with the firebaseImages rollout on, taken photos and chosen files go to the storage server (the replacement). */
@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    @Test
    public void photosAndFilesAreUploadedAndTheirUrlsHandedToThePage() throws Exception {
        // A random guid keeps this run's copies and sessions apart from any left by other runs.
        String appGuid = UUID.randomUUID().toString();
        MainActivity activity = AppRun.launch();
        WebView webView = AppRun.webView(activity);
        // Setting the guid makes the app ask the page about the rollout through
        // evaluateJavascript.
        AppRun.call(activity, "setCurrentAppGuid", appGuid, true);
        // the page answers the rollout question
        assertEquals("window.AppModel.inRollout('firebaseImages')", shadowOf(webView).getLastEvaluatedJavascript());
        ValueCallback<String> rollout = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The page's answer, delivered through the evaluation callback, switches uploads on.
        rollout.onReceiveValue("true");

        AppRun.call(activity, "revokeStorageAuth");
        AppRun.call(activity, "getFileStorageUrl", appGuid + "/any.jpg", "url('{0}')");
        // With no auth token, getFileStorageUrl answers with the marker string instead of a URL.
        assertTrue(AppRun.ranScript("url('missing_auth_token')"));
        AppRun.call(activity, "setStorageAuth", "Bearer page-token");

        // a taken photo
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceJobsTest.installApp("Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        Robolectric.setupContentProvider(DeviceJobsTest.Files.class, MediaStore.AUTHORITY);
        AppRun.call(activity, "takePhoto", "photo({0})");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        File shot = DeviceJobsTest.Files.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A plain 800x600 JPEG written straight to the path the camera was given.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The token is the quoted first argument of the photo callback.
        String photoToken = callbackValue("photo('");
        StorageUploadSession photo = waitForUpload(photoToken);
        assertEquals(new File(activity.getFilesDir(), appGuid + "/" + shot.getName()).getPath(), photo.localPath);
        // The stored object must match the local copy byte for byte.
        assertArrayEquals(FileUtils.readFileToByteArray(new File(photo.localPath)), download(photo.url));

        // a chosen file
        Uri chosen = Uri.parse("content://documents.app/docs/report.pdf");
        byte[] report = "%PDF-1.4 report".getBytes("UTF-8");
        // The chosen document has a stream only, with no provider behind it; its copy is still
        // named report.pdf.
        shadowOf(activity.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(report));
        IntentFilter any = new IntentFilter(Intent.ACTION_GET_CONTENT, "*/*");
        any.addCategory(Intent.CATEGORY_OPENABLE);
        DeviceJobsTest.installApp("Files", any);
        AppRun.call(activity, "chooseFile", "file('{0}', '{1}')");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        String fileToken = callbackValue("file('");
        StorageUploadSession file = waitForUpload(fileToken);
        assertEquals(new File(activity.getFilesDir(), appGuid + "/report.pdf").getPath(), file.localPath);
        assertArrayEquals(report, download(file.url));

        AppRun.call(activity, "getFileStorageUrl", appGuid + "/report.pdf", "url('{0}')");
        // URL lookups answer asynchronously, so the test waits for the script rather than checking
        // once.
        AppRun.waitFor(() -> AppRun.ranScript("url('" + file.url + "')"));
        AppRun.call(activity, "getFileStorageUrl", appGuid + "/unknown.pdf", "unknown('{0}')");
        // A path with no session gets an empty URL.
        AppRun.waitFor(() -> AppRun.ranScript("unknown('')"));

        AppRun.call(activity, "printUrlStorage");
        // the file Logger writes to (it keeps the first application of the JVM)
        File log = new File(Logger.getPathToLogFile(ReflectionHelpers.<Context>getStaticField(Logger.class, "context")));
        // Each session's toString must appear in the log file written by printUrlStorage.
        AppRun.waitFor(() -> FileUtils.readFileToString(log, "UTF-8").contains(photo.toString())
                && FileUtils.readFileToString(log, "UTF-8").contains(file.toString()));
        AppRun.call(activity, "clearPhotoStorageForCurrentApp");
        assertNull(StorageUploadSessionDataBase.getDao().getSession(photoToken));
        assertNull(StorageUploadSessionDataBase.getDao().getSession(fileToken));
    }

    // the first argument the page's callback script got
    private static String callbackValue(String prefix) {
        AppRun.waitFor(() -> AppRun.ranScript(prefix));
        for (String script : JsRecorder.SCRIPTS) {
            if (script.startsWith(prefix)) {
                // Takes the text between the prefix and the next quote, e.g. "photo('abc')" with
                // prefix "photo('" gives "abc".
                return script.substring(prefix.length(), script.indexOf("'", prefix.length()));
            }
        }
        throw new AssertionError(prefix);
    }

    private static StorageUploadSession waitForUpload(String token) {
        AppRun.waitFor(() -> {
            StorageUploadSession session = StorageUploadSessionDataBase.getDao().getSession(token);
            // A session exists before its upload ends, so only the "uploaded" status counts.
            return session != null && "uploaded".equals(session.status);
        });
        return StorageUploadSessionDataBase.getDao().getSession(token);
    }

    private static byte[] download(String url) throws Exception {
        // Every upload URL must sit under the base URL from the valmeMex.storageBaseUrl property,
        // in its /o/ path.
        assertTrue(url, url.startsWith(System.getProperty("valmeMex.storageBaseUrl") + "/o/"));
        try (InputStream in = new URL(url).openStream()) {
            return org.apache.commons.io.IOUtils.toByteArray(in);
        }
    }
}
