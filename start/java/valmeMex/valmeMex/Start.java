package valmeMex.valmeMex;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.ReplacementServer;
import valmeMex.valmeMex.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host here: launches the app as the Android
 * launcher does (MAIN/LAUNCHER intent, the application class of the manifest) and prints
 * what the app shows: the URL its WebView loads and the bridge it registers. The replacement server
 * knows the started app, so the page's createShortcut makes its home-screen shortcut.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // the host's shortcut-info API and Firebase Storage are the loopback replacement of stubs/
        // (valmeMex.apiBaseUrl, valmeMex.storageBaseUrl point at it); it knows the started app
        ReplacementServer server = TestServer.server();
        ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB), "png", new File(TestServer.folder(), "icon.png"));
        server.addApp("YOUR_APP_GUID", RuntimeEnvironment.getApplication().getString(R.string.app_name), "icon.png");
        System.out.println("replacement server: " + TestServer.url());
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = activity.findViewById(R.id.appsheet_webview);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launched: " + activity.getClass().getName());
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge: JeeneeAndroid = " + shadowOf(webView).getJavascriptInterface("JeeneeAndroid"));
    }
}
