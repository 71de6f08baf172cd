/*
 * Robolectric tests that drive MainActivity through its JeeneeAndroid bridge (via AppRun) for the
 * photo, file, scan, NFC, speech and location jobs, with Robolectric shadows playing the other
 * apps and system services. Each test grants or denies permissions and installs fake activities
 * with intent filters so the app's outgoing intents resolve. It then calls a bridge method and
 * hands back the result the other app or device would produce. Finally it checks the scripts in
 * JsRecorder.SCRIPTS, the latest toast or dialog, and files under the activity's files directory.
 * A @Before step nulls the app's static singletons so every test starts from fresh device state.
 * The nested Files provider plays the media store and other apps' content: serve and call put URIs
 * into one shared map, and query and getType answer from it.
 */
package valmeMex.valmeMex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import androidx.exifinterface.media.ExifInterface;

import com.scandit.barcodepicker.ScanSession;
import com.scandit.recognition.Barcode;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.activities.ScanActivity;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.SpeechRecognitionManager;
import valmeMex.valmeMex.storage.PhotoStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-12: photo, file, scan, NFC, speech, location, with other apps and devices played through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Provider name shared by the provider switches, the fake fixes and the request lookup in
     * onlyRequest, so all of them address the same provider.
     */
    private static final String GPS = android.location.LocationManager.GPS_PROVIDER;
    /**
     * Granting all three up front lets takePhoto go straight to the camera intent; without them it
     * requests permissions first, as photoFromGalleryAndDeniedCamera shows.
     */
    private static final String[] PHOTO_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void freshDeviceSingletons() {
        // the app's device singletons hold the first test's context and state; each test is a fresh run
        ReflectionHelpers.setStaticField(PhotoStorage.class, "instance", null);
        // The field names are looked up by reflection exactly as written ("instance" for
        // PhotoStorage, "INSTANCE" for the other three), so renaming a field in the app makes this
        // setup fail before any test runs.
        ReflectionHelpers.setStaticField(NFCManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(SpeechRecognitionManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(LocationManager.class, "INSTANCE", null);
    }

    @Test
    public void takePhotoSavesResizedRotatedCopyAndHandsItsToken() throws Exception {
        grant(PHOTO_PERMISSIONS);
        installApp("Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        Robolectric.setupContentProvider(Files.class, MediaStore.AUTHORITY);
        MainActivity activity = AppRun.launch();
        AppRun.call(activity, "setMaxImageResolution", "200");

        // {0} is filled with the photo token; the app adds the quotes itself, as the check for
        // cb('token') below shows.
        AppRun.call(activity, "takePhoto", "cb({0})");
        // This pops the camera request; it is non-null only because installApp made an activity
        // that handles ACTION_IMAGE_CAPTURE.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output URI was minted by the app through the Files provider, so Files.file maps it
        // back to the real path the camera is expected to fill.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera writing its frame: 800x400 pixels tagged ROTATE_90, so the app must
        // both resize and rotate.
        writeJpeg(Files.file(output), 800, 400, ExifInterface.ORIENTATION_ROTATE_90);
        // No result data is passed, because the camera wrote to EXTRA_OUTPUT instead of returning
        // the image in the intent.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Reading the token also consumes it: the second returnPhoto call below yields null.
        String token = (String) AppRun.call(activity, "returnPhoto");
        assertTrue(AppRun.ranScript("cb('" + token + "')"));
        assertNull(AppRun.call(activity, "returnPhoto"));
        String photo = (String) AppRun.call(activity, "getBase64Photo", token); // waits for the copy
        assertTrue(photo, photo.startsWith("data:image/jpeg;base64,/9j/"));
        File shot = Files.file(output);
        // The copy keeps the camera file's name inside the YOUR_APP_GUID folder, as no app guid is
        // set in this test.
        File copy = new File(activity.getFilesDir(), "YOUR_APP_GUID/" + shot.getName());
        assertEquals("100x200", size(copy)); // 800x400 resized to width 200, then turned a quarter

        AppRun.call(activity, "printFiles");
        // The expected log line is the file name followed by ten spaces, so that padding is part
        // of the match.
        assertTrue(AppRun.ranScript("console.log('" + shot.getName() + "          ')"));
        AppRun.call(activity, "clearPhotoStorageForCurrentApp");
        // Clearing storage for the current app deletes the copy made above.
        assertFalse(copy.exists());
    }

    @Test
    public void photoFromGalleryAndDeniedCamera() throws Exception {
        MainActivity activity = AppRun.launch();
        // With no permissions granted, takePhoto asks for them instead of starting the camera.
        AppRun.call(activity, "takePhoto", "cb({0})");
        answerPermissions(activity, false);
        assertEquals(activity.getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // answerPermissions already popped the system permission dialog, so null here means the
        // app started nothing after the denial.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(PHOTO_PERMISSIONS);
        IntentFilter gallery = new IntentFilter(Intent.ACTION_PICK);
        // A filter with a data scheme only matches intents carrying data of that scheme, so the
        // gallery is found only for a content-URI pick intent.
        gallery.addDataScheme("content");
        installApp("Gallery", gallery);
        // With the gallery enabled, takePhoto first shows a source chooser dialog, and item 1
        // picks an existing image.
        AppRun.call(activity, "setGalleryEnabledForImagePicker", true);
        AppRun.call(activity, "takePhoto", "cb({0})");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // choose existing
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.jpg");
        writeJpeg(picture, 400, 300, ExifInterface.ORIENTATION_NORMAL);
        // serve registers the picture under a content URI of the Files provider; the pick result
        // carries that URI as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Files.serve(picture)));

        String token = (String) AppRun.call(activity, "returnPhoto");
        assertTrue(AppRun.ranScript("cb('" + token + "')"));
        assertTrue(((String) AppRun.call(activity, "getBase64Photo", token)).startsWith("data:image/jpeg;base64,"));
        // The picture is marked ORIENTATION_NORMAL and no resolution cap is set in this test, so
        // the copy keeps its 400x300 size.
        assertEquals("400x300", size(new File(activity.getFilesDir(), "YOUR_APP_GUID/beach.jpg")));
    }

    @Test
    public void chooseFileCopiesItAndHandsTokenAndName() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Matches the app's GET_CONTENT request for any type; installApp adds the DEFAULT category
        // and OPENABLE is added here.
        IntentFilter picker = new IntentFilter(Intent.ACTION_GET_CONTENT, "*/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        installApp("Files", picker);
        MainActivity activity = AppRun.launch();

        // Two placeholders: {0} receives the token and {1} the file name.
        AppRun.call(activity, "chooseFile", "cb('{0}','{1}')");
        ShadowActivity.IntentForResult files = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, files.intent.getAction());
        assertEquals("*/*", files.intent.getType());
        File note = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tom's note.txt");
        FileUtils.writeStringToFile(note, "hello file", "UTF-8");
        shadowOf(activity).receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(Files.serve(note)));

        String script = JsRecorder.SCRIPTS.get(JsRecorder.SCRIPTS.size() - 1);
        // The token is 36 hex digits and dashes, and the apostrophe in the name reaches the script
        // backslash-escaped as Tom\'s.
        assertTrue(script, script.matches("cb\\('[-0-9a-f]{36}','Tom\\\\'s note.txt'\\)"));
        // "cb('" is 4 characters, so the 36-character token occupies indexes 4 to 39.
        String token = script.substring(4, 40);
        final File copy = new File(activity.getFilesDir(), "YOUR_APP_GUID/Tom's note.txt");
        // The copy is written off the main thread; the test polls until it holds the 10 bytes of
        // "hello file".
        AppRun.waitFor(() -> copy.length() == 10);
        assertEquals("hello file", FileUtils.readFileToString(copy, "UTF-8"));
        // getBase64Photo also serves non-image files, as a data URL with the file's mime type.
        assertEquals("data:text/plain;base64," + Base64.getEncoder().encodeToString("hello file".getBytes("UTF-8")),
                AppRun.call(activity, "getBase64Photo", token));

        AppRun.call(activity, "chooseFile", "cb('{0}','{1}')");
        files = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker returns no data, and the app reports it with a toast once the main
        // looper runs.
        shadowOf(activity).receiveResult(files.intent, Activity.RESULT_CANCELED, null);
        AppRun.idle();
        assertEquals("Error while choosing file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooseFileWorksAfterUpgradingADatabaseWithASchemaVersion() throws Exception {
        // an install whose database is at version 4, its tables at SchemaVersion 3
        File path = RuntimeEnvironment.getApplication().getDatabasePath("appsheet");
        // Removes any database left by an earlier test, so openOrCreateDatabase below builds this
        // old layout from scratch.
        RuntimeEnvironment.getApplication().deleteDatabase("appsheet");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : new String[]{"CREATE TABLE SchemaVersion (Version INTEGER)", "INSERT INTO SchemaVersion VALUES (3)",
                "CREATE TABLE assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))",
                "CREATE TABLE AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))",
                "CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT, Url TEXT, MimeType TEXT, FileName TEXT)",
                "CREATE TABLE CurrentUrl (Url TEXT)"}) {
            // The old layout has SchemaVersion at 3 and the four tables listed here, and it has no
            // fileassetmapping table.
            old.execSQL(sql);
        }
        // Sets SQLite's user_version, the number an open helper compares with its own version to
        // decide whether to upgrade.
        old.setVersion(4);
        // Closed so that the app opens and upgrades the file itself on launch.
        old.close();
        // Runs the whole chooseFile scenario against the upgraded database; it passes only if the
        // upgrade created the table the token mapping writes to.
        chooseFileCopiesItAndHandsTokenAndName(); // its token mapping needs fileassetmapping
    }

    @Test
    public void scanCodeHandsTheEscapedCodeToTheCallback() {
        MainActivity activity = AppRun.launch();
        AppRun.call(activity, "scanCode", "cb('{0}')");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan intent is explicit, aimed at the app's own ScanActivity.
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());

        // Robolectric does not start the target, so the scanner is built from the same intent the
        // main activity sent.
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        answerPermissions(scanner, false); // no camera: explained, then the scanner closes
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scanner.getString(R.string.permission_not_granted_scanner), shadowOf(dialog).getMessage());
        // While the explanation is on screen the scanner stays open; only acknowledging the dialog
        // closes it.
        assertFalse(scanner.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(scanner.isFinishing());

        grant(Manifest.permission.CAMERA);
        // A fresh scanner is built now that the camera is granted, so no permission request
        // interrupts it.
        scanner = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // The code "a'b" contains a quote, to check that the app escapes it before it enters the
        // script string.
        scanner.didScan(new ScanSession(Collections.singletonList(new Barcode(Barcode.SYMBOLOGY_QR, "a'b"))));
        assertTrue(scanner.isFinishing());
        // Passes the scanner's result code and intent to the main activity, as the system would on
        // its return.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The quote reaches the callback as \' inside the single-quoted argument.
        assertTrue(AppRun.ranScript("cb('a\\'b')"));
    }

    @Test
    public void deviceWithoutNfcSaysSo() {
        // No NFC hardware means no default adapter, which the app reports with a toast.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        AppRun.call(AppRun.launch(), "startNFCScan", "cb('{0}')");
        assertEquals("Your device does not support NFC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfcScanHandsTagRecordsToTheCallback() {
        // Declaring the NFC feature gives the app an adapter; the adapter starts out disabled,
        // hence the first toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The controller is kept because tags arrive via newIntent, and the speech test also needs
        // it to pause and resume.
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        AppRun.call(activity, "startNFCScan", "cb('{0}')");
        assertEquals("NFC is disabled in your device's settings", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        AppRun.call(activity, "startNFCScan", "cb('{0}')");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // An open scan enables foreground dispatch for this activity, so the tag intent below
        // comes back to it.
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        Intent tag = tagIntent(adapter, new NdefMessage(NdefRecord.createTextRecord("en", "hello")));
        // newIntent delivers the tag through onNewIntent, as foreground dispatch does.
        controller.newIntent(tag);
        AppRun.idle();
        // Each text record becomes a JSON object with language and record; its double quotes are
        // backslash-escaped inside the quoted argument.
        assertTrue(AppRun.ranScript("cb('[{\\\"language\\\":\\\"en\\\",\\\"record\\\":\\\"hello\\\"}]')"));
        assertFalse(dialog.isShowing());
        // After one tag the dialog is dismissed and foreground dispatch is turned off again.
        assertSame(activity, shadowOf(adapter).getDisabledActivity());

        AppRun.call(activity, "startNFCScan", "cb('{0}')");
        // A tag intent with no NDEF messages takes the app's no-records error path.
        controller.newIntent(tagIntent(adapter));
        AppRun.idle();
        assertEquals(activity.getString(R.string.nfc_error_no_records), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechSendsPartialAndFinalResultsAndEmptyOnFailure() {
        grant(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // {0} receives the text and {1} a flag that is 'true' for partial results and empty for
        // final ones.
        AppRun.call(activity, "startSpeechRecognition", "cb('{0}', '{1}')");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnPartialResults(recognized("it"));
        assertTrue(AppRun.ranScript("cb('it', 'true')"));
        shadowOf(recognizer).triggerOnResults(recognized("it's"));
        // The final result carries an empty flag and the apostrophe escaped.
        assertTrue(AppRun.ranScript("cb('it\\'s', '')"));

        JsRecorder.SCRIPTS.clear();
        AppRun.call(activity, "startSpeechRecognition", "cb('{0}', '{1}')");
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // A recognition error yields exactly one callback, with both arguments empty.
        assertEquals(Collections.singletonList("cb('', '')"), JsRecorder.SCRIPTS);

        JsRecorder.SCRIPTS.clear();
        AppRun.call(activity, "startSpeechRecognition", "cb('{0}', '{1}')");
        // Pausing while listening also ends with one empty callback and destroys the recognizer.
        controller.pause();
        AppRun.idle();
        assertEquals(Collections.singletonList("cb('', '')"), JsRecorder.SCRIPTS);
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        // Resumed so that the later steps run against an active activity.
        controller.resume();

        JsRecorder.SCRIPTS.clear();
        // The grant from the start of the test is withdrawn, so the next start must ask again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        AppRun.call(activity, "startSpeechRecognition", "cb('{0}', '{1}')");
        answerPermissions(activity, false);
        assertEquals("Microphone permission is needed", ShadowToast.getTextOfLatestToast());
        // A denied microphone request shows a toast and still answers the page with an empty
        // callback.
        assertEquals(Collections.singletonList("cb('', '')"), JsRecorder.SCRIPTS);
    }

    @Test
    public void locationUpdatesReachTheCallbackUntilStopped() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppRun.launch();
        android.location.LocationManager platform = activity.getSystemService(android.location.LocationManager.class);
        // The provider is enabled, so the app skips the settings prompt and requests updates at
        // once.
        shadowOf(platform).setProviderEnabled(GPS, true);

        AppRun.call(activity, "startLocationUpdates", "cb({0})");
        assertEquals(5000L, onlyRequest(platform).getIntervalMillis()); // high accuracy: GPS every 5 s
        // The fix sets only latitude, longitude and time, so altitude, accuracy, heading and speed
        // come out as 0.0 and the timestamp as 1000.
        shadowOf(platform).simulateLocation(fix(1.5, 2.5));
        AppRun.idle();
        // The object reaches the callback as a quoted JSON string, although the template has no
        // quotes of its own.
        assertTrue(AppRun.ranScript("cb('{\"latitude\":1.5,\"longitude\":2.5,\"altitude\":0.0,\"accuracy\":0.0,"
                + "\"heading\":0.0,\"speed\":0.0,\"timestamp\":1000}')"));

        // The first number is an interval in seconds: 30 becomes 30000 ms. onlyRequest also proves
        // the earlier request was replaced rather than added to.
        AppRun.call(activity, "startLocationUpdates", "cb({0})", 30L, 10L, 3);
        assertEquals(30000L, onlyRequest(platform).getIntervalMillis());

        AppRun.call(activity, "stopLocationUpdates");
        JsRecorder.SCRIPTS.clear();
        shadowOf(platform).simulateLocation(fix(3, 4));
        AppRun.idle();
        // After stopping, a new fix produces no script and no listener remains registered.
        assertTrue(JsRecorder.SCRIPTS.isEmpty());
        assertTrue(shadowOf(platform).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationStoppedBeforeTheSettingsCheckAnswersStaysStopped() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppRun.launch();
        android.location.LocationManager platform = activity.getSystemService(android.location.LocationManager.class);
        shadowOf(platform).setProviderEnabled(GPS, true);
        // the page starts and at once stops, before the main thread hears the settings check
        Object bridge = shadowOf(AppRun.webView(activity)).getJavascriptInterface("JeeneeAndroid");
        // ClassParameter names the parameter type, so the reflective lookup finds the
        // single-String overload.
        ReflectionHelpers.callInstanceMethod(bridge, "startLocationUpdates", ClassParameter.from(String.class, "cb({0})"));
        ReflectionHelpers.callInstanceMethod(bridge, "stopLocationUpdates");
        // Only now does posted work run, after the stop; no listener may be registered as a
        // result.
        AppRun.idle();
        assertTrue(shadowOf(platform).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationOffAsksForSettingsAndDeniedPermissionExplains() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppRun.launch();
        android.location.LocationManager platform = activity.getSystemService(android.location.LocationManager.class);
        shadowOf(platform).setProviderEnabled(GPS, false);

        for (int ask = 0; ask < 2; ask++) { // the user declines once, then the page asks again
            AppRun.call(activity, "startLocationUpdates", "cb({0})");
            // With the provider off, each start sends the user to the location source settings
            // screen and registers nothing.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            assertTrue(shadowOf(platform).getLocationUpdateListeners().isEmpty());
            if (ask == 0) {
                // Only the first round answers the settings request, with cancel; the page then
                // asks again.
                shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
            }
        }
        // The second round's pending request is answered OK after GPS is switched on, which must
        // start updates at the default 5-second interval.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(platform).setProviderEnabled(GPS, true);
        shadowOf(activity).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null);
        AppRun.idle();
        assertEquals(5000L, onlyRequest(platform).getIntervalMillis());

        AppRun.call(activity, "stopLocationUpdates");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRun.call(activity, "startLocationUpdates", "cb({0})");
        // A denied location permission explains itself in a dialog and registers no listener.
        answerPermissions(activity, false);
        assertEquals(activity.getString(R.string.permission_not_granted_location_dialog_subtitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shadowOf(platform).getLocationUpdateListeners().isEmpty());
    }

    // --- other apps and devices, as Robolectric plays them

    /** Starts MainActivity as AppRun.launch does, keeping the controller for lifecycle and new intents. */
    private static ActivityController<MainActivity> start() {
        JsRecorder.SCRIPTS.clear();
        // An explicit main intent for MainActivity, rather than the launcher intent AppRun.launch
        // uses.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class))).setup();
        // The page is reported loaded, as AppRun.launch does, before any test calls the bridge.
        AppRun.call(controller.get(), "onJavaScriptLoaded");
        return controller;
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The user answers the last permission request; the system hands the result to the activity. */
    private static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Pops the system permission dialog from the started-activity queue, so later checks only
        // see what the app itself started.
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission dialog
        int[] results = new int[request.requestedPermissions.length];
        // All requested permissions get the same answer: each granted or each denied.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs whatever the activity posted to the main thread in reaction to the answer.
        AppRun.idle();
    }

    /** Another app (camera, gallery, file picker) installed with this intent filter. */
    static void installApp(String name, IntentFilter filter) {
        // Every fake app lives in package other.app and is named after its role.
        ComponentName component = new ComponentName("other.app", "other.app." + name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        // Implicit startActivity resolution only matches filters with the DEFAULT category, so it
        // is added for every installed app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** A photo as a camera writes it: JPEG with the EXIF orientation of the sensor. */
    private static void writeJpeg(File file, int width, int height, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap compressed to JPEG at quality 90, with the given size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation tag is written into the saved file afterwards, and saveAttributes
        // rewrites the file with it.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }

    private static String size(File jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, e.g. "100x200" for the resized photo copy, without loading
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getAbsolutePath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    /** What the NFC service fills into the foreground-dispatch intent when a tag comes near. */
    private static Intent tagIntent(NfcAdapter adapter, NdefMessage... messages) {
        // Starts from the intent saved in the PendingIntent the app passed when it enabled
        // foreground dispatch, so it reaches the same activity.
        Intent intent = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent());
        intent.setAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        // With no messages no extra is added, which drives the app's no-records path.
        if (messages.length > 0) {
            // The cast picks the putExtra overload that takes a Parcelable array.
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, (Parcelable[]) messages);
        }
        return intent;
    }

    private static Bundle recognized(String text) {
        Bundle bundle = new Bundle();
        // The recognizer shadow expects results as a string list under RESULTS_RECOGNITION; one
        // entry is enough here.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return bundle;
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(GPS);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Fixed time of 1000 so the expected JSON can state "timestamp":1000.
        location.setTime(1000L);
        return location;
    }

    private static android.location.LocationRequest onlyRequest(android.location.LocationManager platform) {
        // Exactly one GPS request must exist; a restart that added a second one fails here.
        assertEquals(1, shadowOf(platform).getLocationRequests(GPS).size());
        return shadowOf(platform).getLocationRequests(GPS).get(0);
    }

    /** Providers Robolectric lacks: the media store (Intent has it scan a file:// camera output into a content URI), other apps' files. */
    public static class Files extends ContentProvider {

        /**
         * One map shared by serve and by call, so query, getType and file can resolve URIs from
         * either.
         */
        private static final Map<Uri, File> FILES = new HashMap<>();

        /**
         * Returns null for a URI that neither serve nor call registered.
         */
        static File file(Uri uri) {
            return FILES.get(uri);
        }

        static Uri serve(File file) throws Exception {
            // Registers this provider under the other.app.files authority, so that content URIs
            // there resolve to it.
            Robolectric.setupContentProvider(Files.class, "other.app.files");
            Uri uri = Uri.parse("content://other.app.files/" + file.getName());
            FILES.put(uri, file);
            // The bytes are read once, at serve time; each open gets a new stream over that same
            // snapshot.
            byte[] content = FileUtils.readFileToByteArray(file);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
            return uri;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) { // MediaStore.scanFile
            // Media URIs are numbered by map size plus one, e.g. .../images/media/1 when the map
            // is empty; the path argument is the file to be scanned.
            Uri uri = Uri.parse("content://media/external_primary/images/media/" + (FILES.size() + 1));
            FILES.put(uri, new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            // Projection and selection are not consulted: every query returns one row with the
            // file's name and absolute path.
            cursor.addRow(new Object[]{file(uri).getName(), file(uri).getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The type follows the name alone, e.g. "beach.jpg" gives image/jpeg and "Tom's
            // note.txt" gives text/plain.
            return file(uri).getName().endsWith(".jpg") ? "image/jpeg" : "text/plain";
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Writes through the resolver do nothing here.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
