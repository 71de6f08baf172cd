/*
 * Opens an authorization URL in an installed browser, preferring one whose package name contains
 * chrome and otherwise taking any browser the selector returns. If no browser is found or any step
 * throws, MissingBrowserActivity is shown instead; exceptions are also passed to
 * CrashlyticsHelper.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.BrowserSelector;

import valmeMex.valmeMex.activities.MissingBrowserActivity;

public class GoogleNativeLoginHelper {


    public static void initiateExternalBrowserLogin(Context context, Uri authorizationRequestUrl) {
        try {
            // check if chrome is available first and use that
            BrowserDescriptor browser = BrowserSelector.select(context, new BrowserMatcher() {
                @Override
                public boolean matches(BrowserDescriptor descriptor) {
                    // Substring match, so any package whose name contains chrome qualifies.
                    return descriptor.packageName.contains("chrome");
                }
            });

            if (browser == null) {
                // chrome not found, try to use other browser
                browser = BrowserSelector.select(context, new BrowserMatcher() {
                    @Override
                    public boolean matches(BrowserDescriptor descriptor) {
                        // Accepts every candidate, so this pass returns null only when no browser
                        // is installed.
                        return true;
                    }
                });
            }

            if (browser == null) {
                // can't find any web browsers
                handleNoSuitableBrowser(context);
                return;
            }
            // setPackage sends the URL to the chosen browser rather than letting the system pick a
            // handler.
            Intent launchBrowserIntent = new Intent(Intent.ACTION_VIEW);
            launchBrowserIntent.setPackage(browser.packageName);
            launchBrowserIntent.setData(authorizationRequestUrl);
            Logger.logDebug("logging in to google using external webview. Browser package: " + browser.packageName);
            launchBrowserIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0); // hide title in url bar
            context.startActivity(launchBrowserIntent);

        } catch (Exception e) {
            // This also catches failures from startActivity, such as the chosen browser not
            // handling the intent.
            CrashlyticsHelper.logException(e);
            handleNoSuitableBrowser(context);
        }
    }

    private static void handleNoSuitableBrowser(Context context) {
        context.startActivity(new Intent(context, MissingBrowserActivity.class));
    }
}
