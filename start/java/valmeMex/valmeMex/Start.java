package valmeMex.valmeMex;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host here: launches the app as the Android
 * launcher does (MAIN/LAUNCHER intent, the application class of the manifest) and prints
 * what the app shows: the URL its WebView loads and the bridge it registers.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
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
