/*
 * Pins a home-screen shortcut that reopens the app for a given app id. The public entry point
 * queues the work on a background thread. That thread checks connectivity and fetches the
 * shortcut's name and icon URL from the service. It then downloads and decodes the icon, scales it
 * to 192 by 192, and hands it to either a pre-Oreo broadcast or an Oreo pin request, chosen by API
 * level. Any exception on that path is logged and reported, runs the failure callback, and is
 * rethrown to the background thread.
 */
package valmeMex.valmeMex.helpers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.data.AppSheetShortcutInfo;
import valmeMex.valmeMex.services.Services;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class HomescreenShortcutManager {

    /**
     * Edge length in pixels of the square icon that the downloaded image is scaled to before it is
     * attached to the shortcut.
     */
    private static final int DEFAULT_ICON_SIZE = 192;

    private HomescreenShortcutManager() {
    }

    public static void createHomescreenShortcutWithToast(final Context context, final String appId) {
        createHomescreenShortcut(context, appId, new Runnable() {
            @Override
            public void run() {
                // Only shown before Oreo; later versions use a pin request instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Toaster.displayToast("Successfully created shortcut");
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toaster.displayToast("Failed to create shortcut.\nMake sure device has internet connectivity.");
            }
        });
    }

    /**
     * Only queues the work and returns at once; the callbacks run later on the background thread,
     * not on the caller's thread.
     */
    private static void createHomescreenShortcut(final Context context, final String appId, final Runnable onSuccess, final Runnable onFailure) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() throws Exception {
                createHomeScreenShortcut(appId, context, onSuccess, onFailure);
            }
        });
    }

    private static void createHomescreenShortcut(Context context, String appName, String appId, Bitmap appIcon) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createHomescreenShortcutOreoVersion(context, appName, appId, appIcon);
        } else {
            createHomescreenShortcutPreOreo(context, appName, appId, appIcon);
        }
    }

    private static void createHomescreenShortcutPreOreo(Context context, String appName, String appId, Bitmap appIcon) {

        // The launch intent carries just the app URI, with no action, and is wrapped as
        // EXTRA_SHORTCUT_INTENT inside the launcher's install-shortcut broadcast.
        Intent startApp = new Intent();
        startApp.setData(createAppSheetUriToStartApp(appId));

        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startApp);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, appIcon);
        resultIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(resultIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createHomescreenShortcutOreoVersion(Context context, String appName, String appId, Bitmap appIcon) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // Uses appId as the shortcut id, so each app maps to one shortcut id, and opens the same
        // app URI as the pre-Oreo path with ACTION_VIEW.
        Intent startApp = new Intent(Intent.ACTION_VIEW, createAppSheetUriToStartApp(appId));

        ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(context, appId)
                .setShortLabel(appName)
                .setLongLabel(appName)
                .setIcon(Icon.createWithBitmap(appIcon))
                .setIntent(startApp);

        ShortcutInfo shortcutInfo = shortcutInfoBuilder.build();

        // Supplies the IntentSender that requestPinShortcut takes as its completion callback,
        // built from an empty Intent with request code 0.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, new Intent(), 0);

        // The RuntimeException thrown here is caught by the Exception handler in
        // createHomeScreenShortcut, so the user sees this toast and then the failure toast, and
        // onSuccess does not run.
        if (!shortcutManager.isRequestPinShortcutSupported()) {
            Toaster.displayToast("Your launcher does not support pinned shortcuts");
            throw new RuntimeException("cannot pin shortcuts");
        }

        // Recreates an existing shortcut whose name differs, so the new name is shown.
        DynanmicShortcutsManager.recreateShortcutIfExistsWithWrongName(context, shortcutInfo);

        shortcutManager.requestPinShortcut(shortcutInfo, callback.getIntentSender());
    }

    static Uri createAppSheetUriToStartApp(String appId) {
        // For appId abc this yields the url_scheme string followed by
        // "://?appId=abc&createShortcut=false"; the appId is appended as given.
        return Uri.parse(AppSheetApplication.getContext().getString(R.string.url_scheme) + "://" + "?appId=" + appId + "&createShortcut=false");
    }

    private static void createHomeScreenShortcut(final String AppGuid, Context context, Runnable onSuccess, Runnable onFailure) throws Exception {
        try {
            // Fails fast when offline, so the failure callback, whose toast mentions connectivity,
            // runs without a network call.
            if (!Util.isConnectedToInternet(AppSheetApplication.getContext())) {
                throw new Exception("offline. can't get shortcut info.");
            }

            // get shortcut info from services
            AppSheetShortcutInfo shortcutInfo = Services.APPSHEET.getShortcutInfo(AppGuid).execute().body();

            if (shortcutInfo == null || Util.isNullOrEmpty(shortcutInfo.IconUrl)) {
                throw new Exception("no IconUrl, can't create shortcut for " + AppGuid);
            }

            // download icon
            Response response = FileDownloader.downloadFileSync(shortcutInfo.IconUrl, null);
            // inScaled false decodes at the image's own pixel size with no density scaling, so the
            // later resize starts from the source dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap appIcon = BitmapFactory.decodeStream(response.body().byteStream(), new Rect(0, 0, 0, 0), options);
            response.close();

            // save app shortcut to home screen
            createHomescreenShortcut(context,
                    shortcutInfo.HomescreenAppName, AppGuid,
                    BitmapUtil.resizeBitmap(appIcon, DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE));

            Logger.logDebug("successfully installed homescreen shortcut for app: " + shortcutInfo.HomescreenAppName);
            // Success is reported once the shortcut call returns without throwing; on Oreo that
            // means the pin request was sent, not that the user accepted it.
            Util.run(onSuccess);
        } catch (Exception ex) {
            Logger.logDebug("failed to create homeScreen shortcut. AppGuid: " + AppGuid);
            CrashlyticsHelper.logException(ex);
            Util.run(onFailure);
            // Rethrown after the callback, so the RunnableEx wrapper in createHomescreenShortcut
            // also sees the failure.
            throw ex;
        }
    }
}
