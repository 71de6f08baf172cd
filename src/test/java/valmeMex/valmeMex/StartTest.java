/*
 * A single launcher start checks that the application and default uncaught-exception handler are
 * this app's own classes. It also checks that the WebView's start URL begins with the launch query
 * and ends with the fixed wlg and whitelabel pair, and that a JeeneeAndroid JavaScript interface
 * is attached. Only the ends of the URL are compared, since its middle holds closeAfterSync and
 * the runtime OS version.
 */
package valmeMex.valmeMex;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.activities.MainActivity;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheAppWithItsStartUrlAndBridge() {
        MainActivity activity = AppRun.launch();
        WebView webView = AppRun.webView(activity);

        assertTrue(RuntimeEnvironment.getApplication() instanceof AppSheetApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof TopLevelExceptionHandler);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.appsheet.com?appver=13.8.1&android=true&from=YOUR_APP_GUID&"));
        assertTrue(url, url.endsWith("&wlg=appsheet-YOUR_APP_GUID&whitelabel=true"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("JeeneeAndroid"));
    }
}
