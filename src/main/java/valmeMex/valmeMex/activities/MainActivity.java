/*
 * Hosts the main WebView and connects its web code to native device features. The web code calls
 * methods on a bridge object exposed under NAME. The activity does the native work: camera,
 * gallery and file picking, code and NFC scanning, location, speech, offline caching and
 * notification topics. It answers by filling results into JavaScript callback templates that the
 * web code passed in, then running them through executeJavascript. Incoming intents from
 * notifications, NFC tags, deep links and shortcut extras go through handleIntent, which loads a
 * start URL from getStartUrlForApp or hands the URL to another activity. Scripts sent before
 * onJavaScriptLoaded sets isJavaScriptLoaded are retried until the page is ready.
 */
package valmeMex.valmeMex.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.common.api.ResolvableApiException;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valmeMex.valmeMex.FileStorage.FireBaseStorageHelper;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.data.LocationConfigurationParams;
import valmeMex.valmeMex.data.LocationModel;
import valmeMex.valmeMex.data.RollOuts;
import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.AssetHelper;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.DynanmicShortcutsManager;
import valmeMex.valmeMex.helpers.GoogleNativeLoginHelper;
import valmeMex.valmeMex.helpers.HomescreenShortcutManager;
import valmeMex.valmeMex.helpers.JsCallbackBuilder;
import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.helpers.NetworkStateChangeManager;
import valmeMex.valmeMex.helpers.ShareManager;
import valmeMex.valmeMex.helpers.SpeechRecognitionManager;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;
import valmeMex.valmeMex.notifications.FirebaseTopicGenerator;
import valmeMex.valmeMex.notifications.FirebaseTopicSubscriber;
import valmeMex.valmeMex.storage.FileStorage;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.NotificationSubscriptionPersistenceLayer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.StorageUtils;
import valmeMex.valmeMex.storage.SyncRequiredManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.MainWebViewClient;

/**
 * Overrides the WebViewActivity hooks getWebView, getJavascriptInterface,
 * getJavascriptInterfaceName, setupWebView and initializeActivityResultHandlers, so the base class
 * works on the WebView and bridge defined here.
 */
public class MainActivity extends WebViewActivity {

    private static final String TEMPLATE_ID_EXTRA_KEY = "template";
    private static final String CREATE_SHORTCUT_EXTRA_KEY = "createShortcut";
    /**
     * Extra placed on the intent given to NFCManager.startNdefScan. handleNFCScanResult checks for
     * it to tell an in-app scan request apart from the app being launched by a tag.
     */
    private static final String NFC_CALLBACK_EXTRA_KEY = "NFC callback";

    public static final String EXTRA_APP_ID_EXTRA = "appid";

    /**
     * Set from the web code by setGalleryEnabledForImagePicker. While it is false,
     * getPhotoFromUser skips the source picker and goes straight to the camera.
     */
    private boolean galleryEnabledForPhotoPicker;

    /**
     * Starting value of photoWidth until setMaxImageResolution replaces it. The width is passed to
     * savePhotoToInternalStorage and to getPhoto when a photo is read back.
     */
    private static final int DEFAULT_PHOTO_WIDTH = 600;

    /**
     * Keys that keep the pending photo token and its callback template across activity recreation.
     * That recreation can happen while the camera app is in front.
     */
    private static final String PHOTO_TOKEN_SAVE_INSTANCE_KEY = "photo_token_save_instance_key";
    private static final String PHOTO_CALLBACK_SAVE_INSTANCE_KEY = "photo_callback_save_instance_key";

    /**
     * Request codes for startActivityForResult; each must be distinct. TAKE_PHOTO, CHOOSE_PHOTO,
     * SCAN and CHOOSE_FILE get handlers in initializeActivityResultHandlers.
     * LOCATION_SETTINGS_CODE is registered lazily in askForLocationSettingsChange. NFC_SCAN_CODE
     * is handed to NFCManager.startNdefScan.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 0;
    private static final int CHOOSE_PHOTO_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;
    private static final int LOCATION_SETTINGS_CODE = 3;
    private static final int NFC_SCAN_CODE = 4;
    private static final int CHOOSE_FILE_CODE = 5;

    public static final String EXTRA_IS_NOTIFICATION = "isNotification";

    /**
     * Prefix that sends a link through getBrowsingIntent in resolveAndStartExternalUrl, rather
     * than to the PDF viewer or the external content activity.
     */
    private static final String URL_INTENT_INDICATOR = "intent:";

    /**
     * Just a flag to indicate that the javascript code in the WebView is ready
     */
    private boolean isJavaScriptLoaded = false;
    /**
     * Token of the latest photo or chosen file. getTakePhotoIntent, handleChoosePhotoResult and
     * handleChooseFileResult set it. returnPhoto reads it and clears it, and getBase64Photo takes
     * a token back to find the bytes.
     */
    private String currentPhotoToken;
    /**
     * Localized texts keyed by the default resource text, not by resource id. null means
     * getLocalizeStringOrDefault returns the resource strings unchanged.
     */
    private JSONObject localizationStrings = null;

    public static final String APP_ID_QUERY_PARAMETER_NAME = "appId";
    public static final String CREATE_SHORTCUT_QUERY_PARAMETER_NAME = "createShortcut";

    /**
     * Values assigned in onCreate and used when the package version cannot be read. currentAppGuid
     * starts as DEFAULT_APP_TEMPLATE but is overwritten a few lines later in onCreate.
     */
    private static final String DEFAULT_APP_TEMPLATE = "default";
    private static final String DEFAULT_APP_VERSION = "";
    private static final String DEFAULT_APP_LONG_NAME = "";

    /**
     * Request codes passed to explicitlyRequestPermission, one per feature, so each permission
     * result reaches its own PermissionResultCallback.
     */
    private static final int PERMISSION_REQUEST_FOR_CAMERA = 100;
    private static final int PERMISSION_REQUEST_FOR_LOCATION = 200;
    private static final int PERMISSION_REQUEST_UPLOADING_FILE = 300;
    private static final int PERMISSION_REQUEST_SPEECH_RECOGNITION = 400;

    /**
     * Guid of the app loaded in the WebView. startApp and setCurrentAppGuid update it. It scopes
     * where photos and files are stored, and handleIntent compares against it to avoid reloading
     * the app already shown.
     */
    private String currentAppGuid;
    private String currentAppLongName;
    /**
     * Reported by the web code in setCurrentAppGuid and passed with every upload to
     * FireBaseStorageHelper.processFile.
     */
    private boolean currentAppHasAutomaticUpdates;
    private int photoWidth;
    /**
     * Counts deferred executeJavascript attempts from all scripts together, not per script. Once
     * it passes 50, any call made before the page is ready fails at once.
     */
    private int retriesCounter = 0;

    /**
     * Each callback field holds a JavaScript template from the web code with {0} and sometimes {1}
     * placeholders. The matching executeJavascript*Callback method fills these in. Only the photo
     * callback is kept by onSaveInstanceState.
     */
    private String currentJavascriptPhotoCallback; // the current javascript callback to execute,
    // when a photo is taken/selected and a new photoToken is ready
    private String currentJavascriptLocationCallback; // the current javascript callback to
    // execute, if new location is available
    private String currentJavascriptFileCallback; // the current javascript callback to execute,
    // when a file is chosen and a new file token is ready
    private String currentJavascriptSpeechCallback; //the current javascript callback to execute,
    // when there is a partial/final speech recognition result

    private OfflineCache offlineCache;
    private NetworkStateChangeManager networkStateChangeManager;
    private PhotoStorage photoStorage;
    private NotificationSubscriptionPersistenceLayer subscriptionStore;
    private LocationConfigurationParams currentLocationConfigurationParams;

    private View loadingView;

    /**
     * Template name from the latest cacheFiles call. resolveAndStartExternalUrl passes it to
     * PdfViewerActivity as appLongName.
     */
    private String currentCacheContextLongName; // template name of the most recent caching request

    private WebView webView;

    public static final String EXTRA_OPEN_URL_KEY = "url";
    /**
     * One-shot flag set when handleIntent loads a same-origin URL from the url extra.
     * getAndResetShouldClearHistoryAfterLoad reads it and resets it to false.
     */
    private boolean clearHistoryAfterLoad;

    /**
     * Cookie value from setAuthCookie, forwarded only to PdfViewerActivity as extra_auth_cookie.
     */
    private String authCookie;
    /**
     * Static, so it outlives a single activity. onCreate replaces it with a new RollOuts.
     * getRollOuts fills it after setCurrentAppGuid, and it gates the storage uploads after a photo
     * or file is picked.
     */
    public static RollOuts mRollOuts;

    /**
     * Script read once from the back.js asset; onBackPressed runs it on every back press.
     */
    private String backButtonJavascript;

    /**
     * The dialog shown during an NFC scan. Closed by dismissNFCDialog, which onPause and
     * handleNFCScanResult both call.
     */
    private AlertDialog mNFCDialog;


    /**
     * Order matters. The WebView and loading view are found before use. The singletons and
     * listeners are set up before handleIntent, because handleIntent may load a URL at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // getWebView returns this field, so it is assigned before super.onCreate runs.
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.appsheet_webview);

        super.onCreate(savedInstanceState);

        FirebaseTopicSubscriber.getInstance().subscribeToDefaultTopics(this);

        offlineCache = OfflineCache.getInstance(this);
        subscriptionStore = new NotificationSubscriptionPersistenceLayer(this);
        networkStateChangeManager = new NetworkStateChangeManager(this);
        networkStateChangeManager.start();
        photoStorage = PhotoStorage.getInstance(getApplicationContext());
        loadingView = findViewById(R.id.loading_view);



        currentAppGuid = DEFAULT_APP_TEMPLATE;
        currentAppLongName = DEFAULT_APP_LONG_NAME;
        photoWidth = DEFAULT_PHOTO_WIDTH;

        mRollOuts = new RollOuts();
        // The fixed guid assigned here is what onCreate starts when handleIntent loads nothing
        // else. handleIntent also compares incoming app ids with it.
        currentAppGuid = "YOUR_APP_GUID";

        // initialize the webview
        setupWebView();
        // setupWebView must run before any loadUrl so the MainWebViewClient is in place for the
        // first page.
        backButtonJavascript = AssetHelper.getAsset(this,"back.js");

        // Caching events from the shared OfflineCache are forwarded to the web code. onDestroy
        // clears both listeners so the cache no longer calls into a destroyed activity.
        offlineCache.setCacheCompletedListener(new OfflineCache.CacheCompletedListener() {
            @Override
            public void onCachingComplete(CachingCompletionInfo completionInfo){
                sendCachingComplete(completionInfo);
            }
        });

        offlineCache.setCacheProgressListener(new OfflineCache.CacheProgressListener() {
            @Override
            public void onProgress(final CachingProgressInfo progressInfo){
                sendCachingProgress(progressInfo);
            }
        });

        // handleIntent returns false when the intent loaded nothing, and also when it named the
        // app already current. In both cases the default app is started here.
        boolean handlingIntent = handleIntent(getIntent());
        if (!handlingIntent) {
            startApp(currentAppGuid);
        }
        // Sets the status bar to black at start; the web code can change it later through the
        // bridge's setStatusBarColor.
        setStatusBarColor(Color.BLACK);

    }

    /**
     * Stops an NFC scan in progress and closes its dialog, so a tag read while paused is not taken
     * as the answer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(NFCManager.getInstance().isNdefScanInProgress()){
            NFCManager.getInstance().stopNdefScan(this);
            dismissNFCDialog();
        }
        // If recognition is running, an empty final result is sent first so the web code stops
        // waiting. Then the recognizer is destroyed.
        if(SpeechRecognitionManager.isSpeechRecognitionAlive()){
            if(SpeechRecognitionManager.isSpeechRecognitionActive()){
                executeJavascriptSpeechCallback("", false);
            }
            SpeechRecognitionManager.getInstance().destroySpeechRecognition();
        }
    }


    /**
     * Only the photo token and photo callback are saved. Location, file and speech callbacks do
     * not survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(currentPhotoToken != null){
            outState.putString(PHOTO_TOKEN_SAVE_INSTANCE_KEY,
                    currentPhotoToken);
        }
        if(currentJavascriptPhotoCallback != null){
            outState.putString(PHOTO_CALLBACK_SAVE_INSTANCE_KEY,
                    currentJavascriptPhotoCallback);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState.containsKey(PHOTO_TOKEN_SAVE_INSTANCE_KEY)){
            currentPhotoToken = savedInstanceState.getString(PHOTO_TOKEN_SAVE_INSTANCE_KEY);
        }
        if(savedInstanceState.containsKey(PHOTO_CALLBACK_SAVE_INSTANCE_KEY)){
            currentJavascriptPhotoCallback = savedInstanceState.getString(PHOTO_CALLBACK_SAVE_INSTANCE_KEY);
        }
    }

    /**
     * Maps each request code to its result handler. The location settings code is added later, on
     * first use, in askForLocationSettingsChange.
     */
    @Override
    protected void initializeActivityResultHandlers() {

        addOnActivityResultHandler(TAKE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleTakePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_PHOTO_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleChoosePhotoResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(SCAN_REQUEST_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleScanResult(resultCode, data);
            }
        });

        addOnActivityResultHandler(CHOOSE_FILE_CODE, new ActivityResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
               handleChooseFileResult(resultCode, data);
            }
        });
    }



    /**
     * The return value is ignored here. Unlike onCreate, an intent that loads nothing leaves the
     * current page as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    // returns whether we have handled the intent
    private boolean handleNotification(Intent intent) {

        // Returns true only after loading an app. The "name" extra selects the action: OPEN_APP
        // starts appGuid, and DEEP_LINK starts appGuid with the hashState fragment. Any other name
        // returns false, so handleIntent tries its other routes.
        Logger.logDebug("starting from notification...");

        String notificationName = intent.getStringExtra("name");
        switch (notificationName) {
            case "OPEN_APP":
                String appId = intent.getStringExtra("appGuid");
                Logger.logDebug("opening application from notification: " + appId);
                startApp(appId);
                return true;
            case "DEEP_LINK":
                String hash = intent.getStringExtra("hashState");
                String appGuid = intent.getStringExtra("appGuid");
                Logger.logDebug("handling deep link: " + appGuid + " " + hash);
                startApp(appGuid, hash);
                return true;
            default: //we don't handle any other notifications
                break;
        }

        return false;
    }

    /**
     * Tries each route in a fixed order: notification extras, then an NFC tag action, then the url
     * extra, then the template extra, then the appid extra, and finally the data URI. The first
     * route that applies wins. Returns true when it loaded a page or opened content. For app ids,
     * it returns true only when the app differs from the current one.
     */
    private boolean handleIntent(Intent intent) {

        // denotes whether the handled intent started a new app or loaded a url.
        boolean didChangeApp = false;

        // Logs every extra key and value to help trace how the activity was started.
        if(intent.getExtras() != null){
            Logger.logDebug("main activity handling intent. the extras are: ");
            for(String key : intent.getExtras().keySet()){
                Logger.logDebug(key + " : " + intent.getExtras().get(key));
            }
        }

        // A notification intent that handleNotification does not recognise falls through to the
        // other checks instead of being dropped.
        if (intent.hasExtra(EXTRA_IS_NOTIFICATION) && handleNotification(intent)) {
            return true;
        }


        // if we're opening this app due to the discovery of an NFC tag
        String action = intent.getAction();
        // Both NDEF and generic tag discovery go to handleNFCScanResult, and its result is
        // returned without trying the other routes.
        if (action != null) {
            if ((action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) || (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED))) {
                return handleNFCScanResult(intent);
            }
        }

        String url;
        String appId = null;
        boolean createShortcut = false;
        // URLs on the same origin as getAppSheetHost load in this WebView, and the history is
        // marked for clearing. Any other URL opens in ExternalContentActivity. The method returns
        // true either way.
        if (intent.hasExtra(EXTRA_OPEN_URL_KEY)) {
            url = intent.getStringExtra(EXTRA_OPEN_URL_KEY);
            if (isAppSheetHostUrl(url)) {
                clearHistoryAfterLoad = true;
                webView.loadUrl(url);
            } else {
                openExternalContent(url);
            }
            return true;
        } else if (intent.hasExtra(TEMPLATE_ID_EXTRA_KEY)) {
            appId = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            createShortcut = intent.getBooleanExtra(CREATE_SHORTCUT_EXTRA_KEY, false);
        } else if(intent.hasExtra(EXTRA_APP_ID_EXTRA)){
            appId = intent.getStringExtra(EXTRA_APP_ID_EXTRA);
            createShortcut = intent.hasExtra(CREATE_SHORTCUT_EXTRA_KEY);
        } else if (intent.getData() != null) {
            Uri data = intent.getData();
            if ("login".equals(data.getHost())) {
                String returnTicketUrl = data.getQueryParameter("returnticket");
                if (returnTicketUrl != null) {
                    if (isAppSheetHostUrl(returnTicketUrl)) {
                        webView.loadUrl(returnTicketUrl);
                    } else {
                        openExternalContent(returnTicketUrl);
                    }
                    return true;
                }
            } else if ("app".equals(data.getHost()) || isAppsheetUri(data)) {
                navigateToDeepLinkUri(data);
                return true;
            }

            // contains is a substring test on the whole URI, so getQueryParameter below can still
            // return null when the text appears only somewhere else.
            if (data.toString().contains(APP_ID_QUERY_PARAMETER_NAME)) {
                appId = data.getQueryParameter(APP_ID_QUERY_PARAMETER_NAME);
                createShortcut = data.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME,
                        false);
                // getBooleanQueryParameter returns its default when the parameter is missing, and
                // false only for "false" or "0". So with default true, only createShortcut=false
                // or createShortcut=0 is counted as a launch from an existing shortcut. For
                // example, ?appId=abc&createShortcut=false is tracked.
                if(!data.getBooleanQueryParameter(CREATE_SHORTCUT_QUERY_PARAMETER_NAME, true)){
                    // started from an existing shortcut
                    MixPanel.getInstance().trackShortcutAppStart(appId);
                }
            }
            // Falls back to the template extra when the URI gave no app id; this may still be
            // null.
            if(appId == null){
                appId = intent.getStringExtra(TEMPLATE_ID_EXTRA_KEY);
            }
        }


        // The shortcut is created even when the app is already current. The app is reloaded only
        // when its id differs, so a repeated launch of the current app keeps the page.
        if(!Util.isNullOrEmpty(appId)) {
            if (createShortcut) {
                HomescreenShortcutManager.createHomescreenShortcutWithToast(this, appId);
            }

            // The null check keeps equals from being called on a missing guid.
            if(currentAppGuid == null || !currentAppGuid.equals(appId)) {
                didChangeApp = true;
                startApp(appId);
            }
        }
        return didChangeApp;

    }

    /**
     * For a start URI the app id is the second path segment; otherwise it comes from the appGuid
     * query parameter. Unlike startApp, currentAppGuid is not updated here.
     */
    private void navigateToDeepLinkUri(Uri uri) {
        String appId = isAppsheetUri(uri) ? uri.getPathSegments().get(1) :
                uri.getQueryParameter("appGuid");

        String url = uri.toString();
        String hash = url.contains("#") ? url.substring(url.indexOf("#")) : "#";
        webView.loadUrl(getStartUrlForApp(appId, hash, false));
    }

    /**
     * True only when the host matches exactly, there are at least two path segments, and the first
     * is "start". For example, /start/abc matches, but /start alone does not.
     */
    private static boolean isAppsheetUri(Uri uri) {
        return "www.appsheet.com".equals(uri.getHost()) && uri.getPathSegments().size() >= 2 &&
                "start".equals(uri.getPathSegments().get(0));
    }

    // whether the url points to the same origin as getAppSheetHost()
    private static boolean isAppSheetHostUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(getAppSheetHost());
        // If the parsed URL has no scheme or host, equalsIgnoreCase gets null and returns false,
        // so relative or malformed URLs are treated as external.
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Shows a URL outside the app origin in ExternalContentActivity instead of this WebView.
     */
    private void openExternalContent(String url) {
        Intent intent = new Intent(this, ExternalContentActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * The version name is read from the package manager once and then cached.
     */
    private String cachedAppVersion;
    private String getAppVersion(){
        if(cachedAppVersion != null){
            return cachedAppVersion;
        }
        // The value is cached even after a failure, so an empty version is reused rather than
        // looked up again.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            cachedAppVersion = info.versionName;
        } catch(Exception exception){
            Logger.logDebugException("failed to get version name", exception);
            cachedAppVersion = DEFAULT_APP_VERSION;
        }
        return cachedAppVersion;
    }

    /**
     * Builds the start URL from the host, query parameters and an optional fragment. A non-empty
     * hash that does not start with '#' is dropped with a toast. For example, appId "abc" with
     * hash "#x" gives
     * host?appver=…&android=true&from=abc&closeAfterSync=false&a=1t&osv=…&wlg=…&whitelabel=true#x.
     */
    private String getStartUrlForApp(String appId, String hash, boolean closeAfterSync) {

        String strHash = hash == null ? "" : hash;
        if (!Util.isNullOrEmpty(strHash) && strHash.charAt(0) != '#') {
            Toaster.displayToast("Invalid deep link.");
            strHash = "";
        }

        // Parameters are joined as given, with no encoding, so an app id containing & or # would
        // change the query.
        String url = getAppSheetHost() + "?appver=" + getAppVersion() +
                "&android=true&from=" + appId +
                "&closeAfterSync=" + closeAfterSync +
                "&a=1t" +
                "&osv=" + Build.VERSION.RELEASE +
                "&wlg=appsheet-YOUR_APP_GUID";

        url = url + "&whitelabel=true";

        // The fragment goes last so it stays the URL fragment rather than becoming part of a query
        // value.
        return url + strHash;
    }

    private String getStartUrlForApp(String appId) {
        return getStartUrlForApp(appId, "", false);
    }


    /**
     * Both loading-view methods post to the UI thread, because the bridge calls hideLoadingView
     * from the WebView's background thread.
     */
    public void hideLoadingView() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadingView.setVisibility(View.INVISIBLE);
            }
        });

    }

    public void showLoadingView() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * MainWebViewClient gets the offline cache and photo storage, which it can use when handling
     * page requests.
     */
    @Override
    protected void setupWebView() {
        super.setupWebView();

        webView.setWebViewClient(new MainWebViewClient(this, offlineCache, photoStorage));
    }

    /**
     * Each startApp overload records the guid before loading, so photos and files picked before
     * setCurrentAppGuid arrives are stored under the right app.
     */
    private void startApp(String appGuid) {
        currentAppGuid = appGuid;
        webView.loadUrl(getStartUrlForApp(appGuid));
    }

    private void startApp(String appGuid, String hash) {
        currentAppGuid = appGuid;
        webView.loadUrl(getStartUrlForApp(appGuid, hash, false));
    }

    /**
     * closeAfterSync=true is used by navigateToAppAndCloseAfterSync and ends up as a query
     * parameter of the start URL.
     */
    private void startApp(String appGuid, String hash, boolean closeAfterSync) {
        currentAppGuid = appGuid;
        webView.loadUrl(getStartUrlForApp(appGuid, hash, closeAfterSync));
    }

    @Override
    protected WebView getWebView() {
        return webView;
    }

    /**
     * Returns a new bridge object on each call; its state, such as locationSettingsHandlerAdded,
     * belongs to that instance.
     */
    @Override
    protected Object getJavascriptInterface() {
        return new JeeneeAndroidJavascriptInterface();
    }

    @Override
    protected String getJavascriptInterfaceName() {
        return JeeneeAndroidJavascriptInterface.NAME;
    }

    public String getCurrentAppLongName() {
        return currentAppLongName;
    }

    /**
     * Analytics are flushed before super.onDestroy. The network manager is stopped and the cache
     * listeners cleared, because the cache is a shared instance that would otherwise keep calling
     * this activity.
     */
    @Override
    protected void onDestroy() {
        MixPanel.getInstance().flush(); // send pending analytics events
        super.onDestroy();
        networkStateChangeManager.stop();

        // clear the cache complete listener
        offlineCache.clearCacheCompletedListener();
        // Both listeners set in onCreate are cleared, not only the completion one.
        offlineCache.clearCacheProgressListener();
    }

    /**
     * The option order in this array must match the switch indexes below. Index 0 is the camera, 1
     * is the gallery and 2 is cancel.
     */
    private void openPhotoSourcePicker() {

        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(getLocalizeStringOrDefault(R.string.select_photo_source_title));
        String[] options = {getLocalizeStringOrDefault(R.string.take_photo_source),
                getLocalizeStringOrDefault(R.string.choose_existing_source),
                getLocalizeStringOrDefault(R.string.cancel)};

        // Cancel needs no action, because selecting an item closes the dialog by itself.
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // take photo
                        getPhotoFromCamera();
                        break;
                    case 1: // choose photo
                        getPhotoFromGallery();
                        break;
                    case 2: // cancel
                        //the dialog will close by itself
                        break;
                }
            }
        });

        AlertDialog selectionDialog = builder.create();
        selectionDialog.show();
    }

    /**
     * Creates the target file before the camera starts and stores its token in currentPhotoToken.
     * handleTakePhotoResult relies on that token to find the photo. The token is set even if no
     * camera app resolves.
     */
    private Intent getTakePhotoIntent() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // the camera writes the photo into a new unique file, tracked by the current photo token
        PhotoStorage.FileTokenPair photoFileTokenPair =
                photoStorage.createUniqueFile(getApplicationContext());
        // The token is the key later used with getFilePathOrUriForToken and getPhotoFile.
        currentPhotoToken = photoFileTokenPair.getToken();
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(photoFileTokenPair.getFile()));
        return takePhotoIntent;
    }

    private Intent getChoosePhotoIntent() {
        return new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The result intent carries back the callback template that scanCode put in, plus the scanned
     * text. escapeEcmaScript escapes quotes and backslashes in the text so it stays inside the
     * template's string literal.
     */
    private void handleScanResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            executeJavascript(data.getStringExtra("callback")
                    .replace("{0}", StringEscapeUtils.escapeEcmaScript(data.getStringExtra("text"))));
        }
    }

    // returns true if the app was launched by an NFC tag holding a deep link
    private boolean handleNFCScanResult(Intent intent) {

           // With no callback extra, the tag launched the app, and its data URI is opened. URIs
           // with the app's own scheme go to navigateToDeepLinkUri. Other URIs load in the WebView
           // if same-origin, or else open externally. Returns true only when a URI was opened.
           if(!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)){
               // app launched with NFC scan intent
               Uri uri = intent.getData();

                 // A tag with no data URI holds no link, so nothing is loaded and false lets
                 // handleIntent report that no app was started.
                 if(uri != null){
                     // app launched with deep-link
                     if (uri.toString().startsWith(getString(R.string.url_scheme))) {
                        // appsheet deep-link, handle
                        navigateToDeepLinkUri(intent.getData());

                     } else {
                         // let the url be loaded. in the available app
                         String tagUrl = uri.toString();
                         if (isAppSheetHostUrl(tagUrl)) {
                             webView.loadUrl(tagUrl);
                         } else {
                             openExternalContent(tagUrl);
                         }
                     }

                     return true;
                 } else {
                     // the tag discovered is not a deep-link, do nothing.
                     return false;
                }


           } else {

               // NFC scan result came from an in-app callback
               if(NFCManager.getInstance().isNdefScanInProgress()){
                   // An in-app scan is stopped and its dialog closed before the records are read,
                   // so one tag answers the request only once.
                   NFCManager.getInstance().stopNdefScan(this);
               }
               dismissNFCDialog();

               if (!intent.hasExtra(NFC_CALLBACK_EXTRA_KEY)) {
                   Logger.logDebug("NFC scan result intent don't have a callback");
                   return false;

               }
               String callback = intent.getStringExtra(NFC_CALLBACK_EXTRA_KEY);
               // NFCManager returns the sentinel strings "no records" and "error" for failures,
               // and these are checked before the text is used as data.
               String nfcRecords = NFCManager.getInstance().getRecordsFromIntent(intent);

               // Each failure shows a toast and does not run the callback, so the web code is not
               // called back.
               if("no records".equals(nfcRecords)){
                   Toaster.displayToast(getString(R.string.nfc_error_no_records));
                   return false;

               } else if("error".equals(nfcRecords)){
                   Toaster.displayToast(getString(R.string.nfc_error_general));
                   return false;
               }

               // The records replace {0} as they are, without escaping, unlike the scan and speech
               // results. The in-app path returns false in every case.
               executeJavascript(callback.replace("{0}", nfcRecords));
               return false;

           }

    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back. Only its Cancel button,
     * which also stops the NDEF scan, closes it before a tag is read.
     */
    private void showNFCDialog(){
        AlertDialog.Builder builder = getAlertDialogBuilder(this);
        builder.setTitle(R.string.nfc_dialog_title);
        builder.setMessage(R.string.nfc_dialog_body);
        // Because it is not cancelable, the scan stays active until a tag is read, Cancel is
        // pressed or onPause stops it.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NFCManager.getInstance().stopNdefScan(MainActivity.this);
                        dialog.dismiss();
                    }
                } );

        mNFCDialog = builder.create();
        mNFCDialog.show();
    }

    /**
     * The field is cleared only when the dialog was showing and is dismissed here.
     */
    private void dismissNFCDialog(){
        if(mNFCDialog != null){
            if(mNFCDialog.isShowing()){
                mNFCDialog.dismiss();
                mNFCDialog = null;
            }
        }
    }

    /**
     * Needs currentPhotoToken from getTakePhotoIntent, possibly restored by
     * onRestoreInstanceState. When the token is missing, the error is logged and the callback is
     * not run.
     */
    private void handleTakePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.logDebug("Image log: handleTakePhotoResult");
            if(currentPhotoToken == null){
                Logger.logDebug("currentPhotoToken is null");
                CrashlyticsHelper.logException(new Exception("Can't find taken photo since token is null"));
                Toaster.displayToast("Failed to find image");
                return;
            }

            // Asks the media scanner to index the new file, then keeps a copy in internal storage
            // under the current app using photoWidth.
            Intent freshImageScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            String path = photoStorage.getFilePathOrUriForToken(
                    getApplicationContext(), currentPhotoToken);
            freshImageScanIntent.setData(Uri.parse(path));
            sendOrderedBroadcast(freshImageScanIntent, null);
            // The upload and the JavaScript callback below both use the same token, so the web
            // code and storage refer to the same photo.
            PhotoStorage.savePhotoToInternalStorage(path, currentAppGuid, photoWidth);

            // The background upload happens only while the firebaseImages rollout is on for the
            // current app, as last reported to getRollOuts.
            if(mRollOuts.inRollOut(RollOuts.RollOutName.firebaseImages)){
                getPhotoAndPassToStorageAsync(currentPhotoToken, currentAppGuid, currentAppHasAutomaticUpdates);
            }
            executeJavascriptPhotoCallback();

        } else {
           Toaster.displayToast("Failed to save image");
            Logger.logDebug("did not successfully take a photo");
        }
    }

    /**
     * A gallery pick has no token yet, so a random UUID is created and mapped to the picked file's
     * path. The token then goes through the same storage, upload and callback steps as a camera
     * photo.
     */
    private void handleChoosePhotoResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Logger.logDebug("Image log: handleChoosePhotoResult");

            String path = PhotoStorage.getFilePath(data);
            PhotoStorage.savePhotoToInternalStorage(path, currentAppGuid, photoWidth);
            // A new random token per pick keeps earlier picks from being overwritten in the
            // token-to-path mapping.
            String token = UUID.randomUUID().toString();
            photoStorage.setFilePathForToken(getApplicationContext(), token, path);
            currentPhotoToken = token;

            if(mRollOuts.inRollOut(RollOuts.RollOutName.firebaseImages)){
                getPhotoAndPassToStorageAsync(currentPhotoToken, currentAppGuid, currentAppHasAutomaticUpdates);
            }

            executeJavascriptPhotoCallback();

        } else {
            Logger.logDebug("did not successfully choose a photo");
        }
    }

    /**
     * The upload runs on the thread pool, off the UI thread. Token, guid and flag are passed as
     * finals, so later changes to the activity fields do not affect an upload already queued.
     */
    private void getPhotoAndPassToStorageAsync(final String token, final String appGuid, final boolean appHasAutoUpdate){
            ThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    File file = photoStorage.getPhotoFile(MainActivity.this, token, appGuid);
                    FireBaseStorageHelper.getInstance().processFile(file, token, appGuid, appHasAutoUpdate);
                }
            });
    }

    /**
     * Any non-OK result or missing data URI ends with a toast, and the file callback is not run.
     */
    private void handleChooseFileResult(int resultCode, Intent data){

        if(!(resultCode == RESULT_OK) || data == null || data.getData() == null){
            Logger.logDebug("did not successfully choose a file");
            Toaster.displayToast("Error while choosing file");
            return;
        }

        Uri dataUri = data.getData();
        // Copies the chosen content into internal storage for the current app; the returned File
        // gives the name sent to the web code.
        File file = FileStorage.saveFileToInternalStorage(dataUri, currentAppGuid);

        // A file token is stored in currentPhotoToken too, so returnPhoto can return it.
        // getBase64Photo resolves it through FileStorage before trying photo storage.
        currentPhotoToken = UUID.randomUUID().toString();
        FileStorage.getInstance().setUriForToken(this, currentPhotoToken, dataUri);

        final String fileName = file.getName();

        if(mRollOuts.inRollOut(RollOuts.RollOutName.firebaseImages)){
            passFileToStorageAsync(file, currentPhotoToken, currentAppGuid, currentAppHasAutomaticUpdates);
        }

        executeJavascriptFileCallback(currentPhotoToken, fileName);

    }

    /**
     * The upload waits on FileStorage.waitForSavingToFinish on a pool thread, so a partly written
     * file is not uploaded.
     */
    private void passFileToStorageAsync(final File file, final String fileToken, final String appGuid, final boolean appHasAutoUpdate){
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                FileStorage.waitForSavingToFinish(); // wait until the file is fully saved
                FireBaseStorageHelper.getInstance().processFile(file, fileToken, appGuid, appHasAutoUpdate);
            }
        });
    }

    /**
     * The token replaces {0} wrapped in single quotes. For example, "onPhoto({0})" becomes
     * "onPhoto('3f2a…')". With no callback set, nothing runs.
     */
    private void executeJavascriptPhotoCallback(){
        if (currentJavascriptPhotoCallback != null) { // if someone is waiting to know when the pending photo is ready
            String javascript = currentJavascriptPhotoCallback
                    .replace("{0}", "'" + currentPhotoToken + "'");
            Logger.logDebug("evaluating following javascript as photo callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for current photo");
        }
    }

    /**
     * The location JSON replaces {0} inside single quotes, so the template gets it as a string to
     * parse.
     */
    private void executeJavascriptLocationCallback(String javascript) {

        if (currentJavascriptLocationCallback != null) { // if someone is waiting for a new location
            String locationCallback = currentJavascriptLocationCallback
                    .replace("{0}", "'" + javascript + "'");
            Logger.logDebug("evaluating following javascript as location callback: " + locationCallback);
            executeJavascript(locationCallback);
        } else {
            // A location that arrives after stopLocationUpdates cleared the callback turns off
            // updates here.
            Logger.logDebug("no javascript callback for location");
            //otherwise we have no reason to continue updating the location
            LocationManager.getInstance().stopLocationUpdates();
        }
    }

    /**
     * {0} gets the file token without quotes, so any quotes must come from the template. {1} gets
     * the escaped file name, so names with quotes still fit inside a literal.
     */
    private void executeJavascriptFileCallback(String fileToken, String fileName){
        if (currentJavascriptFileCallback != null) { // if someone is waiting to know when the pending file is ready
            String javascript = currentJavascriptFileCallback
                    .replace("{0}", fileToken)
                    .replace("{1}", StringEscapeUtils.escapeEcmaScript(fileName));

            Logger.logDebug("evaluating following javascript as file callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("no javascript callback for current file");
        }
    }

    /**
     * {0} is the escaped recognised text. {1} is "true" for partial results and an empty string
     * for final ones; an empty final result also marks failure or cancellation.
     */
    private void executeJavascriptSpeechCallback(String content, boolean isPartial){
        if (currentJavascriptSpeechCallback != null) {
            String javascript = currentJavascriptSpeechCallback
                                    .replace("{0}",StringEscapeUtils.escapeEcmaScript(content))
                                    .replace("{1}", isPartial? "true" : "");

            Logger.logDebug("evaluating following javascript as speech callback: " + javascript);
            executeJavascript(javascript);
        } else {
            Logger.logDebug("No javascript callback for current speech");
        }
    }

    /**
     * Until onJavaScriptLoaded has run, each call is retried every 100 ms on a Handler. Because
     * retriesCounter is shared, 50 deferrals in total across all scripts use up the allowance. For
     * example, one script waiting 1 s uses 10 of them, and later failures show a toast.
     */
    @Override
    protected void executeJavascript(final String javascript, final ValueCallback<String> callback) {
        if (isJavaScriptLoaded) {
            super.executeJavascript(javascript, callback);
        } else if(retriesCounter++ < 50 /*at most 50 retries in total*/) {
            Logger.logDebug("executeJavascript: JavaScript is not ready yet. Will try again later");
            // Each retry calls the overriding method again, so it goes back through the readiness
            // check instead of straight to the base class.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(javascript, callback);
                }
            }, 100); // retry every 100 ms

        } else {
            Logger.logDebug("failed to execute JS: " + javascript);
            Toaster.displayToast("An error has occurred");
        }
    }

    /**
     * The one-argument form always goes through the readiness check and retries, with no result
     * callback.
     */
    @Override
    protected void executeJavascript(String javascript) {
        executeJavascript(javascript, null);
    }

    // when evenBeforeJavaScriptLoaded is set, the script runs without waiting for the web code to be loaded
    private void executeJavascript(String javascript, boolean evenBeforeJavaScriptLoaded) {
        // Skips the readiness check and runs at once through the base class. onBackPressed and
        // GoogleSignIn use this for scripts that must not wait for the web code.
        if (evenBeforeJavaScriptLoaded) {
            super.executeJavascript(javascript, null);
        } else {
            executeJavascript(javascript);
        }
    }

    // asks the web code for the state of each known rollout and stores the results in mRollOuts
    public void getRollOuts() {
        // Sends one inRollout query per RollOutName value. Each answer arrives later in its own
        // ValueCallback, so mRollOuts fills in over time and does not change order with the loop.
        for (final RollOuts.RollOutName rollOut : RollOuts.RollOutName.values()) {
            String javascript = "window.AppModel.inRollout('" + rollOut.name() + "')";
            executeJavascript(javascript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Logger.logDebug("Got rollout: " + String.valueOf(rollOut) + " val: " + value);
                    // Boolean.parseBoolean is true only for "true", ignoring case. A JSON-quoted
                    // or "null" result therefore counts as off.
                    mRollOuts.setRollOut(rollOut , Boolean.parseBoolean(value));
                }

            });
        }
    }

    /**
     * The lookup key is the resource's default text, not its id. For example, if a resource's text
     * is "Cancel" and the map has {"Cancel":"Cancelar"}, the result is "Cancelar". A missing key
     * returns the default.
     */
    public String getLocalizeStringOrDefault(int resourceStringId){
        String defaultString = getString(resourceStringId);
        String out;
        if(localizationStrings != null){
            // optString returns the fallback both when the key is missing and when
            // localizationStrings has no such entry.
            out = localizationStrings.optString(defaultString, defaultString);
        } else {
            out = defaultString;
        }
        return out;
    }

    /**
     * Chooses one of three routes for a link. A path ending in .pdf, ignoring case, goes to
     * PdfViewerActivity. A link starting with "intent:" becomes a parsed intent. Anything else
     * opens in ExternalContentActivity.
     */
    private void resolveAndStartExternalUrl(String url) {


        // The test is on the end of the whole string, so "report.pdf?x=1" does not count as a PDF
        // and takes the last route.
        if (url.toLowerCase().endsWith(".pdf")) {
            Intent intent = new Intent(this, PdfViewerActivity.class);
            intent.putExtra("pdf_url", url);
            intent.putExtra("appLongName", currentCacheContextLongName);
            intent.putExtra("extra_auth_cookie", authCookie);
            startActivity(intent);
        } else if (url.startsWith(URL_INTENT_INDICATOR)) {
        // A null result means parsing failed. An intent that no installed app resolves shows a
        // toast naming its target package.
        Intent externalContentIntent = getBrowsingIntent(url);
            if(externalContentIntent != null) {
                if (externalContentIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(externalContentIntent);
                } else {

                    Toaster.displayToast("No installed app can open " + externalContentIntent.getPackage());
                }
            } else {
                Toaster.displayToast("An error has occurred");
            }
        } else {
            Intent intent = new Intent(this, ExternalContentActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }


    }

    /**
     * Parses an intent: URI and returns null when parsing fails. It adds CATEGORY_BROWSABLE and
     * clears any component, on the intent and on its selector. That way only activities that
     * accept browsable intents can match, and a component named in the URI is ignored.
     */
    private Intent getBrowsingIntent(String url) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if(intent == null){
            Logger.logDebug("failed to parse url: " + url);
            return null;
        }
        // Without clearing the component, the URI could name any exported activity directly.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);

        // Also Parse the selector if we have it
        Intent selector = intent.getSelector();
        if (selector != null) {
            selector.addCategory(Intent.CATEGORY_BROWSABLE);
            selector.setComponent(null);
            Log.e("Bla", "in selector");
        }
        // The browser application id extra is set to this package.
        intent.putExtra("com.android.browser.application_id", getPackageName() );
        return intent;

    }

    /**
     * Opens the URI with whatever app handles ACTION_VIEW for it.
     */
    private void startIntentUri(String url){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The default back handling is replaced. Each press only runs back.js, even before the web
     * code is loaded, and leaves the decision to the page.
     */
    @Override
    public void onBackPressed() {
        executeJavascript(backButtonJavascript, true);
    }

    /**
     * Runs on the UI thread because the bridge calls it from the WebView's background thread.
     * WebView history is used only when requested and available. Otherwise a dialog offers to move
     * the task to the background; the activity is not finished.
     */
    private void goBack(final boolean useWebviewBackStack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // canGoBack is checked together with the flag, so an empty history leads to the
                // dialog even when WebView back was requested.
                if(useWebviewBackStack && webView.canGoBack()){
                    webView.goBack();
                } else {
                    // nowhere to go back to, offer to move the app to the background
                    displayErrorDialog(getString(R.string.close_dialog_title),
                            getString(R.string.close_dialog_subtitle),
                            getString(R.string.close_dialog_ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    moveTaskToBack(true);
                                }
                            });
                }

            }
        });

    }


    /**
     * Asks for both storage permissions and the camera permission together. On failure only an
     * error dialog is shown. On success the callback is stored, and either the source picker or
     * the camera starts, depending on galleryEnabledForPhotoPicker.
     */
    public void getPhotoFromUser(final String callback) {

        //We need storage and camera permissions for the photo picker
        String[] permissionsList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        // explicitlyRequestPermission reports one Status for the whole list, so any denied
        // permission counts as failure.
        explicitlyRequestPermission(Arrays.asList(permissionsList),
                PERMISSION_REQUEST_FOR_CAMERA,
                new PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(int[] permissionResult, Status status) {
                        if (status == Status.Failure) {
                            displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                                    getResources().getString(R.string.permission_not_granted_camera_and_storage_dialog_subtitle),
                                    getResources().getString(R.string.permission_not_granted_ok_text));
                        } else {
                            // The callback is stored only after permission is granted, so a denied
                            // request leaves the previous callback in place.
                            currentJavascriptPhotoCallback = callback;
                            if(galleryEnabledForPhotoPicker){
                                openPhotoSourcePicker();
                            } else {
                                getPhotoFromCamera();
                            }
                        }
                    }
                });


    }

    /**
     * getTakePhotoIntent has already created the target file and token, even if no camera app
     * resolves and the toast is shown.
     */
    private void getPhotoFromCamera(){
        Intent takePhotoIntent = getTakePhotoIntent();
        if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
        } else {
            Toaster.displayToast("Device can't take photos");
        }
    }

    /**
     * Tries ACTION_PICK on the media store first. If it does not resolve, or starting it still
     * throws ActivityNotFoundException, it falls back to an ACTION_GET_CONTENT image picker.
     */
    private void getPhotoFromGallery(){
        Intent choosePhotoIntent = getChoosePhotoIntent();
        if(choosePhotoIntent.resolveActivity(getPackageManager()) != null){
            try {
                startActivityForResult(choosePhotoIntent, CHOOSE_PHOTO_REQUEST_CODE);
            } catch(ActivityNotFoundException e){
                // In this case there is no activity to handle this intent.
                // It's possible to pass the previous if-line but get
                // this exception anyway.
                getPhotoFromGalleryWithFilePicker();
            }
        } else {
            getPhotoFromGalleryWithFilePicker();
        }
    }

    /**
     * Any app that offers image content can answer; its result goes to the same
     * CHOOSE_PHOTO_REQUEST_CODE handler as the gallery.
     */
    private void getPhotoFromGalleryWithFilePicker() {
        Intent chooseFromAnyAppIntent = new Intent();

        chooseFromAnyAppIntent.setType("image/*");
        chooseFromAnyAppIntent.setAction(Intent.ACTION_GET_CONTENT);
        if (chooseFromAnyAppIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(chooseFromAnyAppIntent,
                    CHOOSE_PHOTO_REQUEST_CODE);

        } else {

            Toaster.displayToast("Device can't select photos from gallery");
        }
    }

    /**
     * Unlike getPhotoFromUser, the callback is stored before the permission request, so it is
     * replaced even when the permission is denied.
     */
    private void chooseFile(final String callback){
        currentJavascriptFileCallback = callback;

        explicitlyRequestPermission(Collections.singletonList(Manifest.permission
                        .READ_EXTERNAL_STORAGE),
                PERMISSION_REQUEST_UPLOADING_FILE,
                new PermissionResultCallback() {
                    @Override
                    public void onPermissionResult(int[] permissionResult, Status status) {
                        if(status.isSuccess()){
                            chooseFileAfterPermission();
                        } else {
                            displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                                    getResources().getString(R.string.permission_not_granted_file_upload),
                                    getResources().getString(R.string.permission_not_granted_ok_text));
                        }
                    }
                });

    }

    /**
     * Accepts any MIME type but only openable content, so the returned URI can be read as a stream
     * by saveFileToInternalStorage.
     */
    private void chooseFileAfterPermission(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, CHOOSE_FILE_CODE);
        } else {
            Toaster.displayToast("Device is missing a file picker");
        }
    }

    /**
     * The callback is stored at once. The permission request and recogniser start are posted to
     * the UI thread. Final, partial and failure events each map to
     * executeJavascriptSpeechCallback.
     */
    private void startSpeechRecognition(final String callback){
        currentJavascriptSpeechCallback = callback;

        // The bridge calls this from a background thread, so the permission request and recogniser
        // start are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                explicitlyRequestPermission(Collections.singletonList(Manifest.permission.RECORD_AUDIO),
                        PERMISSION_REQUEST_SPEECH_RECOGNITION,
                        new PermissionResultCallback() {

                            @Override
                            public void onPermissionResult(int[] permissionResult, Status status) {

                                // Only Success starts recognition. Any other status shows a toast
                                // and sends an empty final result so the web code stops waiting.
                                if(status == Status.Success){
                                    SpeechRecognitionManager.getInstance().startSpeechRecognition(new SpeechRecognitionManager.SpeechRecognitionListener(){
                                        @Override
                                        public void onSpeechResult(String result) {

                                            executeJavascriptSpeechCallback(result, false);
                                        }

                                        @Override
                                        public void onPartialResult(String result) {
                                            executeJavascriptSpeechCallback(result, true);
                                        }

                                        @Override
                                        public void onSpeechFailure() {
                                            executeJavascriptSpeechCallback("",false);
                                        }
                                    });
                                } else {
                                    // The empty final result below is what tells the web code that
                                    // recognition will not start.
                                    Toaster.displayToast("Microphone permission is needed");
                                    executeJavascriptSpeechCallback("", false);
                                }

                            }
                        });

            }
        });
    }

    /**
     * Posted to the UI thread like the start call.
     */
    private void stopSpeechRecognition(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SpeechRecognitionManager.getInstance().stopSpeechRecognition();
            }
        });


    }

    /**
     * Returns the flag and resets it to false, so only the first caller after a url-extra load
     * sees true.
     */
    public boolean getAndResetShouldClearHistoryAfterLoad() {
        boolean result = clearHistoryAfterLoad;
        clearHistoryAfterLoad = false;
        return result;
    }

    private void openDiagnosticsActivity() {
        Intent intent = new Intent(this, DiagnosticsActivity.class);
        startActivity(intent);
    }

    /**
     * Synchronized because subscribeToApps starts a new thread for each request. Concurrent
     * requests therefore update the subscription store and topics one at a time. Unparsable input
     * returns with nothing changed.
     */
    private synchronized void handleRequestToSubscribeToApps(String galleryId, String jsonArray) {

        String[] appGuids;

        try {
            // An array that does not parse returns at once. A single element that getString
            // rejects is skipped and the rest are kept.
            JSONArray array = new JSONArray(jsonArray);
            List<String> guids = new ArrayList<>();
            for (int i = 0; i < array.length(); i ++) {
                try {
                   // JSONArray.getString turns non-string values such as numbers into text instead
                   // of skipping them.
                   guids.add(array.getString(i));
                } catch (JSONException e) {
                    continue;
                }
            }
            appGuids = guids.toArray(new String[guids.size()]);
        } catch (JSONException e) {
            return;
        }

        // remove duplicates
        List<String> uniqueApps = Arrays.asList(Util.unique(appGuids));
        // Only the difference reported by updateSubscriptionsInDatabase is applied. Topics for
        // newly listed guids are subscribed, and topics for guids no longer listed are
        // unsubscribed.
        Logger.logDebug("subscribing for notifications - gallery: " + galleryId +
                " items: " + Util.stringifyCollection(uniqueApps));
        // The delta is computed against what the store already holds for this gallery id, so
        // repeating the same list gives an empty delta.
        NotificationSubscriptionPersistenceLayer.SubscriptionDelta delta = subscriptionStore.
                updateSubscriptionsInDatabase(galleryId, uniqueApps);
        // Guids are turned into topic names with FirebaseTopicGenerator before calling the topic
        // subscriber.
        FirebaseTopicSubscriber.getInstance().subscribeToTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToSubscribeTo()));
        FirebaseTopicSubscriber.getInstance().unsubscribeFromTopics(this, FirebaseTopicGenerator.convertAppGuidsToTopics(delta.getToUnsubscribeFrom()));


        // update mix panel event
        if(delta.getToSubscribeTo().size() > 0){
            MixPanel.getInstance().trackAppSubscriptions(delta.getToSubscribeTo().size());
        }
    }

    /**
     * Fixed origin used to build start URLs and by isAppSheetHostUrl to decide what loads in the
     * WebView.
     */
    public static String getAppSheetHost() {
        return "https://www.appsheet.com";
    }

    // exposed to the web code under the name NAME
    private class JeeneeAndroidJavascriptInterface {
        public static final String NAME = "JeeneeAndroid";

        /**
         * Replaces any earlier sync listener. Each event fills the app guid into the js template
         * through JsCallbackBuilder.
         */
        @JavascriptInterface
        public void setOnSyncRequiredListener(final String js){
            Logger.logDebug(NAME + " - setOnSyncRequiredListener");
            SyncRequiredManager.getInstance().setOnSyncRequiredListener(new SyncRequiredManager.OnSyncRequiredListener() {
                @Override
                public void onSyncRequired(String appGuid) {
                    executeJavascript(new JsCallbackBuilder(js).insertStringParameter(appGuid).toString());
                }
            });
        }

        /**
         * Replaces the network listener. Each change fills the boolean into the template and runs
         * it.
         */
        @JavascriptInterface
        public void setOnNetworkConnectivityChangedListener(final String js){
            Logger.logDebug(NAME + " - setOnNetworkConnectivityChangedListener");
            networkStateChangeManager.setListener(new NetworkStateChangeManager.NetworkStateChangeListener() {
                @Override
                public void onChange(boolean hasNetwork) {
                    executeJavascript(new JsCallbackBuilder(js).insertBooleanParameter(hasNetwork).toString());
                }
            });
        }

        @JavascriptInterface
        public void openDiagnosticsActivity(){
            Logger.logDebug(NAME + " - openDiagnosticsActivity");
            MainActivity.this.openDiagnosticsActivity();
        }

        /**
         * Only records the flag; it takes effect on the next getPhotoFromUser call.
         */
        @JavascriptInterface
        public void setGalleryEnabledForImagePicker(boolean enabled){
            Logger.logDebug(NAME + " - setGalleryEnabledForImagePicker");
            galleryEnabledForPhotoPicker = enabled;
        }

        /**
         * Each refresh fills in three string parameters in order: the token, the text "true" and
         * the fixed app guid.
         */
        @JavascriptInterface
        public void setOnTokenRefreshListener(final String js){
            Logger.logDebug(NAME + " - setOnTokenRefreshListener");
            FirebaseTokenContainer.getInstance(MainActivity.this).setOnTokenRefreshListener(new FirebaseTokenContainer.OnTokenRefreshListener() {
                @Override
                public void onTokenChange(String token) {
                    // The parameters fill the template in insertion order, so their order must
                    // match the template.
                    JsCallbackBuilder callbackBuilder = new JsCallbackBuilder(js);
                    callbackBuilder.insertStringParameter(token).
                            insertStringParameter(String.valueOf(true)).
                            insertStringParameter("YOUR_APP_GUID");
                    executeJavascript(callbackBuilder.toString());
                }
            });
        }

        /**
         * Starts login in an external browser and then runs onLogin.js at once. The script skips
         * the readiness check, so it runs even if the page has not reported itself loaded.
         */
        @JavascriptInterface
        public void GoogleSignIn(String returnUrl) {
            Logger.logDebug(NAME + " - GoogleSignIn");
            GoogleNativeLoginHelper.initiateExternalBrowserLogin(MainActivity.this, Uri.parse(returnUrl));
            executeJavascript(AssetHelper.getAsset(MainActivity.this,"onLogin.js"), true);
        }

        @JavascriptInterface
        public void triggerChromeInstall() {
            Logger.logDebug(NAME + " - triggerChromeInstall");
            Intent intent = new Intent(MainActivity.this, MissingBrowserActivity.class);
            startActivity(intent);
        }

        /**
         * Checks that an app resolves the VIEW intent before starting it, so an unhandled URI
         * gives a toast and not an exception.
         */
        @JavascriptInterface
        public void openInNativeBrowser(String uri) {
            Logger.logDebug(NAME + " - openInNativeBrowser");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            boolean canOpen = intent.resolveActivity(getPackageManager()) != null;
            if(canOpen){
                startActivity(intent);
            } else {
                Toaster.displayToast("No app can handle url: " + uri);
            }
        }

        /**
         * WebView.loadUrl must run on the UI thread, so the start is posted there from the bridge
         * thread.
         */
        @JavascriptInterface
        public void navigateToApp(final String appGuid, final String hash) {
            Logger.logDebug(NAME + " - navigateToApp");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appGuid, hash);
                }
            });
        }


        @JavascriptInterface
        public void hideLoadingView(){
            Logger.logDebug(NAME + " - hideLoadingView");
            MainActivity.this.hideLoadingView();
        }

        /**
         * Same as navigateToApp but with closeAfterSync=true in the start URL.
         */
        @JavascriptInterface
        public void navigateToAppAndCloseAfterSync(final String appId, final String hash) {
            Logger.logDebug(NAME + " - navigateToAppAndCloseAfterSync");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startApp(appId, hash, true);
                }
            });
        }

        @JavascriptInterface
        public void pushToWearable() {
            Logger.logDebug(NAME + " - pushToWearable");
            Logger.logDebug("wearable is not yet enabled");
        }

        /**
         * Each request gets its own thread. The synchronized handleRequestToSubscribeToApps keeps
         * overlapping requests from interleaving.
         */
        @JavascriptInterface
        public void subscribeToApps(final String currentAppGalleryOrApp, final String appGuidList) {

            Logger.logDebug(NAME + " - subscribeToApps");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.handleRequestToSubscribeToApps(currentAppGalleryOrApp, appGuidList);
                }
            }).start();
        }

        @JavascriptInterface
        public void createShortcut(String appGuid) {
            Logger.logDebug(NAME + " - createShortcut");
            HomescreenShortcutManager.createHomescreenShortcutWithToast(MainActivity.this, appGuid);
        }

        /**
         * The callback template travels as an extra and comes back in the result intent, where
         * handleScanResult reads it.
         */
        @JavascriptInterface
        public void scanCode(String callback) {
            Logger.logDebug(NAME + " - scanCode");
            Intent intent = new Intent(MainActivity.this, ScanActivity.class);
            intent.putExtra("callback", callback);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }

        @JavascriptInterface
        public void goBack(final boolean preferBrowserBack) {
            Logger.logDebug(NAME + " - goBack");
            MainActivity.this.goBack(preferBrowserBack);
        }

        @JavascriptInterface
        public void takePhoto(final String callback) {
            Logger.logDebug(NAME + " - takePhoto");
            MainActivity.this.getPhotoFromUser(callback);
        }

        @JavascriptInterface
        public void enableWebViewDebugging(){
            Logger.logDebug(NAME + " - enableWebViewDebugging");
            MainActivity.this.makeWebviewDebuggable();
        }

        /**
         * Returns the result to the web code synchronously. The token is looked up as a file in
         * FileStorage first, then as a photo in PhotoStorage at photoWidth. An empty string is
         * returned when neither source gives data.
         */
        @JavascriptInterface
        public String getBase64Photo(String token) {
            Logger.logDebug(NAME + " - getBase64Photo. token: " + token);
            // Tokens made by handleChooseFileResult resolve here. Photo tokens fall through to the
            // bitmap lookup below.
            Uri uri = FileStorage.getInstance().getUriForToken(MainActivity.this, token);
            String out = "";
            if(uri != null){
                String base64 = Util.getFileAsBase64String(uri);
                if(base64 != null){
                    out = base64;
                } else {
                    Toaster.displayToast("error occurred while uploading a file/image");
                }
            } else {
                // Reads the photo for the current app guid, so a token from another app is not
                // found here.
                Bitmap photo = photoStorage.getPhoto(MainActivity.this, currentAppGuid, token, photoWidth);
                if (photo != null) {
                    out = BitmapUtil.bitmapToBase64(photo);
                }
            }
            return out;
        }

        /**
         * On success {0} gets the download URL. On failure it gets "missing_auth_token" for that
         * status and an empty string for any other, so the web code can tell a missing token from
         * other errors.
         */
        @JavascriptInterface
        public void getFileStorageUrl(final String fileId, final String callback){
            Logger.logDebug(NAME + " - getFileStorageUrl");

            FireBaseStorageHelper.getInstance().getFileDownloadUrl(fileId, new FireBaseStorageHelper.GetFileDownloadUrlListener() {
                @Override
                public void onSuccess(String url){
                    Logger.logDebug("getFileStorageUrl success");
                    String javascript = callback.replace("{0}",url);
                    executeJavascript(javascript);
                }

                @Override
                public void onFailure(String status) {
                    Logger.logDebug("getFileStorageUrl failure. Status: " + status);
                    String javascript;
                    // Passing this status through lets the web code supply credentials with
                    // setStorageAuth and try again.
                    if("missing_auth_token".equals(status)){
                        javascript = callback.replace("{0}",status);
                    } else {
                        javascript = callback.replace("{0}", "");
                    }
                    executeJavascript(javascript);

                }
            });

        }

        /**
         * Clears both stored files and upload-session records for the current app only.
         */
        @JavascriptInterface
        public void clearPhotoStorageForCurrentApp() {
            Logger.logDebug(NAME + " - clearPhotoStorageForCurrentApp");
            StorageUtils.clearInternalStorage(currentAppGuid);
            StorageUploadSessionDataBase.clearStorage(currentAppGuid);
        }

        /**
         * The names are escaped before being placed in a single-quoted console.log string.
         */
        @JavascriptInterface
        public void printFiles() {
            Logger.logDebug(NAME + " - printFiles");
            String files = StorageUtils.getExistingFilesNames(currentAppGuid);
            String javascript =  "console.log('" + StringEscapeUtils.escapeEcmaScript(files) + "')";
            executeJavascript(javascript);
        }

        /**
         * Read-once handoff. The first call returns the token and clears it, so a second call
         * returns null until a new photo or file is picked.
         */
        @JavascriptInterface
        public String returnPhoto() {
            Logger.logDebug(NAME + " - returnPhoto");
            String token = currentPhotoToken;
            currentPhotoToken = null;
            return token;
        }

        /**
         * Routes through resolveAndStartExternalUrl, which picks the PDF viewer, a parsed intent
         * or the external content activity.
         */
        @JavascriptInterface
        public void externalLink(final String url){
            Logger.logDebug(NAME + " - externalLink");
            resolveAndStartExternalUrl(url);
        }

        /**
         * Passes the URI straight to an ACTION_VIEW intent, with none of the routing in
         * externalLink.
         */
        @JavascriptInterface
        public void externalIntent(final String uri){
            Logger.logDebug(NAME + " - externalIntent");
            startIntentUri(uri);
        }

        @JavascriptInterface
        public void shareText(String message, String title) {
            Logger.logDebug(NAME + " - shareText");
            ShareManager.shareWithAnyApp(MainActivity.this, title, message);
        }

        /**
         * Targets one activity by package and class name, so the URI opens in that app rather than
         * through a chooser.
         */
        @JavascriptInterface
        public void openMap(String uri) {
            Logger.logDebug(NAME + " - openMap");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(mapIntent);
        }

        /**
         * Clears all files held by the shared offline cache.
         */
        @JavascriptInterface
        public void clearCache(){
            Logger.logDebug(NAME + " - clearCache");
            offlineCache.clearCache(MainActivity.this);
        }

        /**
         * Records the template name on the calling thread, then parses and caches on a new thread.
         * encodedInput must be a JSON array of URLs. Bad JSON stops with nothing cached, and the
         * callback never runs.
         */
        @JavascriptInterface
        public void cacheFiles(final String encodedInput, final String templatename, final String callback){
            Logger.logDebug(NAME + " - cacheFiles");

            // Set before the thread starts, so a PDF opened during caching already sees this
            // template name.
            currentCacheContextLongName = templatename;

            // A new thread keeps the bridge thread free while large lists are parsed and cached.
            new Thread(new Runnable(){
                @Override
                public void run(){
                    Logger.logDebug("parsing encoded url caching list of character length: " + encodedInput.length());
                    JSONArray list;
                    try {
                        list = new JSONArray(encodedInput);
                    } catch (JSONException e) {
                        Logger.logDebugException("failed to parse json array passed into javascriptcache files interface: " + encodedInput, e);
                        return; // nothing to cache
                    }

                    Logger.logDebug("parsed url caching list, it contained this many urls: " + list.length());

                    // Each element is turned into text with toString. If reading fails partway,
                    // the URLs collected so far are still cached.
                    ArrayList<String> urls = new ArrayList<>(list.length());

                    // A failure here stops the loop but not the caching below, which goes ahead
                    // with the URLs gathered so far.
                    try {
                        for (int idx = 0; idx < list.length(); idx++) {
                            urls.add(list.get(idx).toString());
                        }
                    } catch (Exception e){
                        Logger.logDebugException("failed to interpret json array", e);
                    }

                    Logger.logDebug("starting to cache files");

                    // The Runnable runs once caching is done. The callback is then posted to the
                    // UI thread and goes through the readiness-gated executeJavascript.
                    offlineCache.setCachedFilesForAppTemplate(MainActivity.this, templatename, urls.toArray(new String[urls.size()]), new Runnable() {

                        @Override
                        public void run() {
                            Logger.logDebug("finished caching, running callback");

                            // The completion Runnable may run off the UI thread, so the callback
                            // is posted to the UI thread before the script is run.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    executeJavascript(callback);
                                }
                            });

                        }
                    });
                }
            }).start();

        }

        /**
         * Sets the long name used by getCurrentAppLongName and passes it to analytics and crash
         * reporting.
         */
        @JavascriptInterface
        public void setCurrentTemplate(String templateName) {
            Logger.logDebug(NAME + " - setCurrentTemplate:\t" + templateName);
            currentAppLongName = templateName;
            MixPanel.getInstance().setAppName(currentAppLongName);
            CrashlyticsHelper.setAppName(currentAppLongName);
        }

        /**
         * Called when the web code reports its app. It fetches rollouts first, then subscribes the
         * app to notification topics. It records the guid and auto-update flag for later storage
         * calls, tags analytics and crash reports, and adds a dynamic shortcut.
         */
        @JavascriptInterface
        public void setCurrentAppGuid(String appid, boolean hasAutomaticUpdates) {
            Logger.logDebug(NAME + " - setCurrentAppGuid:\t" + appid);

            // Now that we have the app - we check for rolling out features for this app.
            getRollOuts();

            // The subscription is stored locally and its topics are subscribed right after.
            subscriptionStore.subscribeForNotifications(appid);
            FirebaseTopicSubscriber.getInstance().subscribeToTopics(MainActivity.this, FirebaseTopicGenerator.getTopicsForAppGuid(appid));
            currentAppGuid = appid;
            currentAppHasAutomaticUpdates = hasAutomaticUpdates;
            MixPanel.getInstance().setAppGuid(currentAppGuid);
            CrashlyticsHelper.setAppGuid(currentAppGuid);

            // Adds a launcher shortcut for this app guid each time the web code reports it.
            DynanmicShortcutsManager.createDynamicShortcut(MainActivity.this, appid);

        }

        /**
         * Cookies are removed only on Lollipop and later. On older versions the call does nothing,
         * and the completion result is ignored.
         */
        @JavascriptInterface
        public void clearCookies() {
            Logger.logDebug(NAME + " - clearCookies");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {
                        // Do nothing
                    }
                });
            }
        }

        /**
         * The resolution string becomes the new photoWidth for later saves and reads.
         */
        @JavascriptInterface
        public void setMaxImageResolution(String resolutionString) {

            Logger.logDebug(NAME + " - setMaxImageResolution: " + resolutionString);
            // A non-numeric string makes Integer.parseInt throw NumberFormatException, leaving
            // photoWidth unchanged.
            photoWidth = Integer.parseInt(resolutionString);
        }

        @JavascriptInterface
        public void setAuthCookie(String cookie) {
            Logger.logDebug(NAME + " - setAuthCookie");
            authCookie = cookie;
        }

        /**
         * The url argument is ignored; the activity just finishes.
         */
        @JavascriptInterface
        public void closeAppSheet(String url) {
            Logger.logDebug(NAME + " - closeAppSheet");
            finish();
        }

        /**
         * The colour is parsed on the bridge thread and applied on the UI thread. Color.parseColor
         * accepts forms such as "#RRGGBB" or "#AARRGGBB". Unparsable input is logged and leaves
         * the bar unchanged.
         */
        @JavascriptInterface
        public void setStatusBarColor(String color) {
            Logger.logDebug(NAME + " - setStatusBarColor");
            // Ensure a valid color
            final int parsedColor;
            // Parsing before posting means invalid input never reaches the UI thread.
            try {
                parsedColor = Color.parseColor(color);
            } catch (Exception e) {
                Logger.logDebugException("failed to parse requested status bar color: \"" + color + "\"", e);
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.setStatusBarColor(parsedColor);
                }
            });
        }

        /*
         * @param interval - desired interval in milliseconds
         * @param fastestInterval - fastest interval in milliseconds
         * @param priorityMode - defines how accurate the location should be and the battery consumption of the request. Mode 100 - HIGH ACCURACY, 102 - BALANCED_POWER_ACCURACY.
         */
        @JavascriptInterface
        public void startLocationUpdates(String callback, long interval, long fastestInterval, int priorityMode ) {

            // The three numbers are wrapped in LocationConfigurationParams and share the private
            // path with the one-argument form.
            Logger.logDebug(NAME + " - startLocationUpdates with interval");
            startLocationUpdates(callback, new LocationConfigurationParams(interval, fastestInterval, priorityMode));
        }

        /*
         * This method starts higher accuracy location updates.
         */
        @JavascriptInterface
        public void startLocationUpdates(String callback ) {
            // null parameters make startLocationUpdatesAfterPermission register for high-accuracy
            // updates.
            Logger.logDebug(NAME + " - startLocationUpdates");
            startLocationUpdates(callback, null);
        }

        /**
         * Stores the callback and parameters before requesting permission. The permission result,
         * the retry dialog and the settings-resolution handler all read them later, without taking
         * them as arguments.
         */
        private void startLocationUpdates(final String callback, LocationConfigurationParams locationConfigurationParams){

            // Replaces any earlier location callback, so only the latest caller gets updates.
            currentJavascriptLocationCallback = callback;
            currentLocationConfigurationParams = locationConfigurationParams;

            // Only ACCESS_FINE_LOCATION is requested. Denial shows the dialog that offers a second
            // request.
            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FOR_LOCATION, new PermissionResultCallback() {
                @Override
                public void onPermissionResult(int[] permissionResult, Status status) {
                    if(status == Status.Success){
                        startLocationUpdatesAfterPermission();
                    } else {
                        showLocationPermissionMissingDialog();
                    }
                }
            });
        }

        /**
         * Clearing the callback also makes a late update turn updates off again in
         * executeJavascriptLocationCallback.
         */
        @JavascriptInterface
        public void stopLocationUpdates(){
            Logger.logDebug(NAME + " - stopLocationUpdates");
            LocationManager.getInstance().stopLocationUpdates();
            currentJavascriptLocationCallback = null;
        }

        /**
         * One listener is shared by every registration on this bridge instance. Each location
         * becomes JSON for the callback. NO_PERMISSION shows the permission dialog, and
         * LOCATION_SETTINGS starts the settings resolution. Other errors are only logged.
         */
        private LocationManager.OnLocationUpdateListener locationUpdateListener = new LocationManager.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location location) {
                LocationModel locationModel = new LocationModel(location);
                executeJavascriptLocationCallback(locationModel.toJSON());
            }

            @Override
            public void onLocationFailure(LocationManager.LocationError locationError, Exception e) {
                Logger.logDebug("Location failure: " + locationError.name() + "\t" + e.getMessage());

                // The LOCATION_SETTINGS case casts e to ResolvableApiException, so that error must
                // carry that exception type.
                switch (locationError){
                    case NO_PERMISSION:
                        showLocationPermissionMissingDialog();
                        break;
                    case LOCATION_SETTINGS:
                        askForLocationSettingsChange((ResolvableApiException)e);
                        break;
                }
            }

        };


        /**
         * Chooses the registration from the stored parameters: configured updates when present,
         * high accuracy when null.
         */
        private void startLocationUpdatesAfterPermission() {
            if (currentLocationConfigurationParams != null) {
                LocationManager.getInstance().registerForLocation(locationUpdateListener, currentLocationConfigurationParams);
            } else {
                LocationManager.getInstance().registerForHighAccuracyLocation(locationUpdateListener);
            }
        }

        /**
         * The dialog's OK button asks for the permission again. A second denial does nothing more,
         * and no further dialog is shown.
         */
        private void showLocationPermissionMissingDialog() {
            displayErrorDialog(getResources().getString(R.string.permission_not_granted_dialog_title),
                    getResources().getString(R.string.permission_not_granted_location_dialog_subtitle),
                    getResources().getString(R.string.permission_not_granted_ok_text),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requests the same permission and code as startLocationUpdates, then
                            // reuses the stored callback and parameters on success.
                            explicitlyRequestPermission(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FOR_LOCATION, new PermissionResultCallback() {
                                @Override
                                public void onPermissionResult(int[] permissionResult, Status status) {
                                    if(status == Status.Success){
                                        startLocationUpdatesAfterPermission();
                                    }
                                }
                            });
                        }
                    });
        }

        private boolean locationSettingsHandlerAdded; // a second handler for the same code would throw

        /**
         * Registers the result handler for LOCATION_SETTINGS_CODE once per bridge instance, then
         * starts the system resolution each time. An OK result registers for location again. A
         * SendIntentException is only printed.
         */
        private void askForLocationSettingsChange(ResolvableApiException e){
            try {
                // The flag is set before adding the handler, so later calls skip straight to
                // starting the resolution.
                if (!locationSettingsHandlerAdded) {
                    locationSettingsHandlerAdded = true;
                    addOnActivityResultHandler(LOCATION_SETTINGS_CODE, new ActivityResultHandler() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            if(resultCode == RESULT_OK) {
                                startLocationUpdatesAfterPermission(); // settings were changed, request the location again
                            }
                        }
                    });
                }
                // The result comes back under LOCATION_SETTINGS_CODE and reaches the handler
                // registered above.
                e.startResolutionForResult(MainActivity.this,LOCATION_SETTINGS_CODE);

            } catch (IntentSender.SendIntentException sendEx) {
                // Ignore the error.
                sendEx.printStackTrace();
            }
        }


        /**
         * Checks that NFC exists and is enabled, shows the waiting dialog, and starts an NDEF
         * scan. The scan targets this activity with the callback as an extra.
         */
        @JavascriptInterface
        public void startNFCScan(final String callback) {
            Logger.logDebug(NAME + " - startNFCScan");

            // A null adapter means the device has no NFC, which is checked before isEnabled.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(MainActivity.this);
            if (nfcAdapter == null) {
                Toaster.displayToast("Your device does not support NFC");
            } else if (!nfcAdapter.isEnabled()) {
                Toaster.displayToast("NFC is disabled in your device's settings");
            } else {
                showNFCDialog();
                // The callback extra on this intent is what handleNFCScanResult looks for to treat
                // a discovered tag as the answer to this request.
                Intent intent = new Intent(MainActivity.this,MainActivity.this.getClass());
                intent.putExtra(NFC_CALLBACK_EXTRA_KEY, callback);
                NFCManager.getInstance().startNdefScan(MainActivity.this, intent,NFC_SCAN_CODE);
            }
        }

        /**
         * Marks the page ready so executeJavascript runs scripts directly instead of retrying. It
         * then asks the page for the user id to tag crash reports.
         */
        @JavascriptInterface
        public void onJavaScriptLoaded() {
            Logger.logDebug(NAME + " - onJavaScriptLoaded");
            // Set first, so the user-id query below is not deferred.
            isJavaScriptLoaded = true;

            // We execute the following javascript to fetch the current user ID to supply that
            // to our bug reporting system (Crashlytics).
            String appStateUserId = "AppState.UserInformation.Id";
            // evaluateJavascript delivers the result JSON-encoded, so a string id arrives with its
            // quotes. An empty result leaves the user id unset.
            executeJavascript(appStateUserId, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!TextUtils.isEmpty(value)) {
                        CrashlyticsHelper.setUserId(value);
                        Logger.logDebug("Got user ID: " + value);
                    }
                }
            });
        }

        /**
         * Delegates to the activity's chooseFile, which stores the callback and requests storage
         * permission.
         */
        @JavascriptInterface
        public void chooseFile(final String callback) {

            Logger.logDebug(NAME + " - chooseFile");
            MainActivity.this.chooseFile(callback);
        }

        /**
         * Delegates to the activity, which posts the permission request and start to the UI
         * thread.
         */
        @JavascriptInterface
        public void startSpeechRecognition(final String callback){
            Logger.logDebug(NAME + " - startSpeechRecognition");
            MainActivity.this.startSpeechRecognition(callback);
        }
        @JavascriptInterface
        public void stopSpeechRecognition(){
            Logger.logDebug(NAME + " - stopSpeechRecognition");
            MainActivity.this.stopSpeechRecognition();
        }

        /**
         * Prints the upload-session records stored by StorageUploadSessionDataBase.
         */
        @JavascriptInterface
        public void printUrlStorage(){
            Logger.logDebug(NAME + " - printUrlStorage");
            StorageUploadSessionDataBase.printStorage();
        }


        /**
         * Sets the token used for Firebase storage file downloads.
         * @param token Firebase Authorization header value
         */
        @JavascriptInterface
        public void setStorageAuth(String token) {
            // The token is kept in the shared FireBaseStorageHelper, where getFileStorageUrl
            // downloads can use it. revokeStorageAuth removes it.
            Logger.logDebug(NAME + " - setStorageAuth");
            FireBaseStorageHelper.getInstance().setAuthToken(token);
        }

        /**
         * Calls revokeStorageAuth on the shared FireBaseStorageHelper.
         */
        @JavascriptInterface
        public void revokeStorageAuth(){
            Logger.logDebug(NAME + " - revokeStorageAuth");
            FireBaseStorageHelper.getInstance().revokeStorageAuth();
        }

        /**
         * Replaces the localization map. null, empty, the text "undefined" or invalid JSON all set
         * it to null, so getLocalizeStringOrDefault falls back to the resource strings.
         */
        @JavascriptInterface
        public void setNativeLocalizationStrings(String json) {
            Logger.logDebug(NAME + " - setNativeLocalizationString");
            // "undefined" is what a JavaScript undefined value becomes when passed as a string, so
            // it is treated as no data.
            if(Util.isNullOrEmpty(json) || "undefined".equals(json)){
                localizationStrings = null;
                return;
            }

            // A parse failure clears the map instead of keeping the old one, so stale translations
            // are not shown.
            try {
                localizationStrings = new JSONObject(json);
            } catch (JSONException e){
                e.printStackTrace();
                localizationStrings = null;
            }
        }


    }



}
