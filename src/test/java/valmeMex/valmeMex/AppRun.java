package valmeMex.valmeMex;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import valmeMex.valmeMex.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app as the program joins it: MainActivity from an intent, its JeeneeAndroid bridge, the page's scripts. */
public final class AppRun {

    /**
     * Static helpers only; never instantiated.
     */
    private AppRun() {
    }

    /** Launches MainActivity with the launcher intent of the manifest; the page then reports it loaded. */
    public static MainActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static MainActivity launch(Intent intent) {
        // Scripts from earlier launches are dropped, so ranScript only sees what this run's page
        // was given.
        JsRecorder.SCRIPTS.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Plays the page's load report, so later bridge calls find the page loaded.
        call(activity, "onJavaScriptLoaded");
        return activity;
    }

    public static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.appsheet_webview);
    }

    /** Calls a JeeneeAndroid method as the page does (only @JavascriptInterface ones), then runs what it posted to the main thread. */
    public static Object call(MainActivity activity, String name, Object... args) {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("JeeneeAndroid");
        try {
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                // Matched by name and argument count only; with two overloads of equal arity,
                // whichever getDeclaredMethods lists first is used.
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    // Refuses methods the page itself could not reach.
                    if (method.getAnnotation(JavascriptInterface.class) == null) {
                        throw new AssertionError(name + " is not callable from the page");
                    }
                    // The bridge class need not be public; without this, invoke can throw
                    // IllegalAccessException.
                    method.setAccessible(true);
                    Object result = method.invoke(bridge, args);
                    // Runs the main-thread work the call posted before returning, so asserts see
                    // its effects.
                    idle();
                    return result;
                }
            }
        } catch (Exception e) {
            // An exception thrown inside the bridge method arrives here wrapped in
            // InvocationTargetException, with the original as its cause.
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Calls a bridge method that starts its own thread, and waits for the threads it started. */
    public static void callAndJoin(MainActivity activity, String name, Object... args) throws InterruptedException {
        // Snapshot taken first, so only threads that appear during the call are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call(activity, name, args);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Waits up to 5 s per thread and returns quietly if one is still running.
                thread.join(5000);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (main looper running) until the condition holds, as background threads finish. */
    public static void waitFor(Callable<Boolean> condition) {
        // 10 s deadline. The condition is polled every 20 ms, and the main looper runs between
        // polls so posted callbacks can make it true.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                Thread.sleep(20);
                idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether any script the WebView was given contains the text. */
    public static boolean ranScript(String text) {
        // Substring match over every script recorded since the last clear, not just the latest
        // one.
        for (String script : JsRecorder.SCRIPTS) {
            if (script.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
